/*
 * Robolectric tests of the account screens against the test server and helpers that AppTestBase
 * provides. Each test sets up activities, taps their views, waits for the asynchronous server
 * answer, and then checks the started activity, the stored settings, the latest dialog or the
 * latest toast. Several tests run a flow twice, first with a cancelled or failing case and then
 * with a successful one, so the order of steps inside a test matters.
 */
package co.telvavia.vixt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.supportingFiles.network.FBLogin;
import co.telvavia.vixt.supportingFiles.network.GoogleSigIn;
import co.telvavia.vixt.views.FirstPageView;
import co.telvavia.vixt.views.Info;
import co.telvavia.vixt.views.LoginActivity;
import co.telvavia.vixt.views.Terms;
import co.telvavia.vixt.views.TextInput;
import co.telvavia.vixt.views.Videocamera;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The entry screen, email and provider logins, registration, Info and logout. */
public class AccountTest extends AppTestBase {

    /**
     * getNextStartedActivity takes the intent off Robolectric's list, so each call returns the
     * next started screen, or null when none is left.
     */
    private static String startedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The entry screen is set up first so that FirstPageView.activity exists when a successful
     * login finishes it.
     */
    private LoginActivity loginScreen(String email, String password) {
        Robolectric.setupActivity(FirstPageView.class);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPass)).setText(password);
        return login;
    }

    @Test
    public void loggedOutEntryWipesLocalDataAndShowsTheChoices() throws Exception {
        // A clip file and a database row are made beforehand, so the asserts below show the
        // logged-out entry screen removing them.
        File clip = new File(Varibles.vixtPrivatePath, "1trim.mp4");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        new DatabasePrivate(RuntimeEnvironment.getApplication()).addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, 0, "hi", "x.jpg", 0));

        FirstPageView entry = Robolectric.setupActivity(FirstPageView.class);

        // The whole VixT folder must be gone, not only the clip inside it.
        assertFalse(new File(Varibles.vixtPath).exists());
        assertTrue(Varibles.vixtPath.endsWith(File.separator + "VixT"));
        assertEquals(0, new DatabasePrivate(entry).getDatabasePrivateAdaptersCount());
        assertEquals("Login with email", text(entry.findViewById(R.id.textViewLoginE)));
        tap(entry.findViewById(R.id.btnemail));
        assertEquals(LoginActivity.class.getName(), startedActivity(entry));
        tap(entry.findViewById(R.id.back));
        assertEquals(TextInput.class.getName(), startedActivity(entry));
    }

    @Test
    public void loggedInEntryLogsInAgainAndOpensTheMainScreen() throws Exception {
        // logIn gives a session whose token is kept, so the test can show that the entry screen's
        // automatic login issues a new one.
        String oldToken = logIn("ann@example.com").getString("token");

        FirstPageView entry = Robolectric.setupActivity(FirstPageView.class);
        // The server's answer arrives asynchronously, so the test waits for the entry screen to
        // finish itself.
        waitFor(entry::isFinishing);

        assertEquals(TextInput.class.getName(), startedActivity(entry));
        assertNotEquals(oldToken, settings().getString("token", ""));
        // The token the entry screen stored must still be accepted by the server.
        assertEquals("OK", new JSONObject(postAsUser("ranked.php", "UUID", "x")).getString("Status"));
    }

    @Test
    public void refusedAutoLoginShowsTheChoices() throws Exception {
        logIn("ann@example.com");
        // A userID that does not belong to the stored token makes the server refuse the automatic
        // login.
        settings().edit().putString("userID", "999").commit();

        FirstPageView entry = Robolectric.setupActivity(FirstPageView.class);
        // Waits until the login choices are on screen, the sign that the refusal was handled.
        waitFor(() -> entry.findViewById(R.id.btnemail) != null);

        assertFalse(entry.isFinishing());
        assertNull(startedActivity(entry));
    }

    @Test
    public void entryWithoutServerOffersOfflineRecording() throws Exception {
        logIn("ann@example.com");
        // The server is stopped after logging in, so the automatic login cannot connect at all.
        server.stop();

        FirstPageView entry = Robolectric.setupActivity(FirstPageView.class);
        waitFor(() -> dialogMessage() != null);

        assertEquals("VixT is crying for internet.\nOnly recording works offline.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work that the button click posted to the main looper before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Videocamera.class.getName(), startedActivity(entry));
    }

    @Test
    public void emailLoginStoresTheSessionAndOpensTheMainScreen() throws Exception {
        // The account is registered straight on the server, so only the login form is exercised
        // here.
        post("registerUser.php", "email", "bob@example.com", "password", "secret1");
        LoginActivity login = loginScreen("bob@example.com", "secret1");

        tap(login.findViewById(R.id.buttonLogin));
        waitFor(login::isFinishing);

        assertEquals(TextInput.class.getName(), startedActivity(login));
        // A successful email login finishes the entry screen as well as the login screen.
        assertTrue(FirstPageView.activity.isFinishing());
        assertEquals("bob@example.com", settings().getString("email", ""));
        assertEquals("email", settings().getString("signIn", ""));
        assertEquals("OK", new JSONObject(postAsUser("ranked.php", "UUID", "x")).getString("Status"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndNoServerTheDialog() throws Exception {
        post("registerUser.php", "email", "bob@example.com", "password", "secret1");
        LoginActivity login = loginScreen("bob@example.com", "wrong12");

        tap(login.findViewById(R.id.buttonLogin));
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused login stores no token; the empty string is the default passed to getString.
        assertEquals("", settings().getString("token", ""));

        // Stopping the server on the same screen shows that a failed connection gives a dialog
        // with an OK button rather than a toast.
        server.stop();
        tap(login.findViewById(R.id.buttonLogin));
        waitFor(() -> dialogMessage() != null);
        assertEquals("VixT crying for the internet", dialogMessage());
        assertEquals("OK", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void registerShowsTheDialogOfEachAnswer() throws Exception {
        String[][] cases = {
                {"new@example.com", "secret1", "We sent activiation email. Please check the mailbox, and activate yor profile"},
                {"new@example.com", "secret1", "This email address already used."},
                {"not-an-email", "secret1", "Email address not valid."},
                {"other@example.com", "123", "Password not valid."}};
        for (String[] each : cases) {
            LoginActivity login = loginScreen(each[0], each[1]);
            tap(login.findViewById(R.id.buttonRegister));
            // Each case waits for its own message and dismisses that dialog before the next case
            // starts.
            waitFor(() -> each[2].equals(dialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The account registered by the first case can log in afterwards.
        assertEquals("OK", post("loginUser.php", "userName", "new@example.com", "password", "secret1").getString("Status"));
    }

    @Test
    public void forgotPasswordOpensTheResetPageWithTheEmailEncoded() {
        // The + and @ of the address must reach the reset page percent-encoded, as %2B and %40.
        LoginActivity login = loginScreen("a+b@example.com", "");

        tap(login.findViewById(R.id.forgotPass));

        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://web.appsite.example/forgotPass.php?email=a%2Bb%40example.com", page.getDataString());
    }

    @Test
    public void googleSignInLogsInOrGoesBackWhenCancelled() throws Exception {
        Robolectric.setupActivity(FirstPageView.class);
        // With no account set, the sign-in result is not a success, so the screen finishes without
        // storing a session.
        Auth.GoogleSignInApi.setAccount(null);
        GoogleSigIn cancelled = Robolectric.setupActivity(GoogleSigIn.class);
        // The sign-in intent captured from the cancelled screen is reused to deliver the second
        // screen's result.
        Intent signIn = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        shadowOf(cancelled).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        assertTrue(cancelled.isFinishing());
        assertEquals("", settings().getString("token", ""));

        Auth.GoogleSignInApi.setAccount(new GoogleSignInAccount("gina@example.com", "google-id-token"));
        GoogleSigIn google = Robolectric.setupActivity(GoogleSigIn.class);
        shadowOf(google).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        waitFor(google::isFinishing);

        assertEquals(TextInput.class.getName(), startedActivity(google));
        assertEquals("google", settings().getString("signIn", ""));
        assertEquals("gina@example.com", settings().getString("email", ""));
        assertFalse(settings().getString("token", "").isEmpty());
    }

    @Test
    public void facebookLoginLogsInOrGoesBackWhenCancelled() throws Exception {
        Robolectric.setupActivity(FirstPageView.class);
        // With no current access token the login is cancelled and the screen finishes.
        AccessToken.setCurrentAccessToken(null);
        FBLogin cancelled = Robolectric.setupActivity(FBLogin.class);
        Intent login = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        shadowOf(cancelled).receiveResult(login, Activity.RESULT_CANCELED, new Intent());
        assertTrue(cancelled.isFinishing());

        // This token must end up stored under AccessToken after the server login.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "app", "fb-user-1"));
        FBLogin facebook = Robolectric.setupActivity(FBLogin.class);
        shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitFor(facebook::isFinishing);

        assertEquals(TextInput.class.getName(), startedActivity(facebook));
        assertEquals("fb", settings().getString("signIn", ""));
        assertEquals("fb-token", settings().getString("AccessToken", ""));
        // The email comes from the server's answer, since the Facebook login sends none.
        assertFalse(settings().getString("email", "").isEmpty());
    }

    @Test
    public void mainScreenSendsAChangedFacebookTokenAndStoresItOnOk() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "app", "fb-user-1"));
        JSONObject session = post("loginFB.php", "fbToken", "fb-token", "fbUserID", "fb-user-1");
        settings().edit().putString("token", session.getString("token")).putString("userID", session.getString("userID"))
                .putString("email", session.getString("email")).putString("signIn", "fb").putString("AccessToken", "fb-token").commit();
        // The session above is stored with the old token; the token is then changed, so TextInput
        // must notice the difference when it starts.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-2", "app", "fb-user-1"));

        Robolectric.setupActivity(TextInput.class);
        // Passes only after the main screen has sent fb-token-2 and stored it on the server's OK.
        waitFor(() -> settings().getString("AccessToken", "").equals("fb-token-2"));
    }

    @Test
    public void infoOpensHelpTermsAndPolicyAndGoesBack() {
        Info info = Robolectric.setupActivity(Info.class);

        tap(info.findViewById(R.id.textViewHelp));
        // Help opens its page directly, while terms and policy open the Terms screen, whose loaded
        // URL lastUrl reads.
        assertEquals("http://appsite.example/faq.html", shadowOf(info).getNextStartedActivity().getDataString());
        tap(info.findViewById(R.id.textViewTerm));
        Intent terms = shadowOf(info).getNextStartedActivity();
        tap(info.findViewById(R.id.textViewPolicy));
        Intent policy = shadowOf(info).getNextStartedActivity();
        assertEquals(Varibles.urlbaseWEB + "terms.html", lastUrl(terms));
        assertEquals(Varibles.urlbaseWEB + "policy.html", lastUrl(policy));
        tap(info.findViewById(R.id.imageViewBack));
        assertTrue(info.isFinishing());
    }

    private static String lastUrl(Intent intent) {
        // Builds Terms with the captured intent so its switcher extra picks the page; the WebView
        // is the only child of the content view because Terms sets it as the whole layout.
        Terms terms = Robolectric.buildActivity(Terms.class, intent).setup().get();
        ViewGroup content = terms.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void logoutClearsTheSessionClosesScreensAndSignsOut() throws Exception {
        // A Google account is set so that logout has a Google session to sign out of.
        Auth.GoogleSignInApi.setAccount(new GoogleSignInAccount("gina@example.com", "google-id-token"));
        logIn("gina@example.com");
        settings().edit().putString("signIn", "google").commit();
        TextInput main = Robolectric.setupActivity(TextInput.class);
        Info info = Robolectric.setupActivity(Info.class);

        tap(info.findViewById(R.id.imageViewLogout));

        // Logout must clear every stored setting, not only the token.
        assertTrue(settings().getAll().isEmpty());
        assertTrue(main.isFinishing());
        assertTrue(info.isFinishing());
        // After signing out, no account is left, so a sign-in result is no longer a success.
        assertFalse(Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent()).isSuccess());
        Intent fresh = shadowOf(info).getNextStartedActivity();
        // The intent Info started after logout is built into an entry screen, which must show the
        // login choices again.
        FirstPageView entry = Robolectric.buildActivity(FirstPageView.class, fresh).setup().get();
        assertEquals("Login with Google", text(entry.findViewById(R.id.textViewLoginG)));
    }
}
