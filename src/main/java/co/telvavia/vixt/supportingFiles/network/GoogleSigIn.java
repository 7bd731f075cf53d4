package co.telvavia.vixt.supportingFiles.network;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.views.FirstPageView;
import co.telvavia.vixt.views.TextInput;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs in with a Google account, then logs in to the server with its ID token and email. A
 * cancelled sign-in closes this screen, back to the login choices.
 */
public class GoogleSigIn extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    static final int RC_SIGN_IN = 9001;
    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = buildClient(this, this);
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
    }

    /**
     * The Google client that signs in here and out in Info: the user's email and an ID token for
     * the server, managed with the activity's life.
     */
    public static GoogleApiClient buildClient(AppCompatActivity activity,
                                              GoogleApiClient.OnConnectionFailedListener listener) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(activity.getString(R.string.server_client_id))
                .build();
        return new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, listener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                KeyDataPair keyDataPair = new KeyDataPair();
                keyDataPair.add("email", account.getEmail());
                keyDataPair.add("googleToken", account.getIdToken());
                keyDataPair.add("UUID", Build.SERIAL);
                sendPostProviderLogin(this, keyDataPair, "loginGoogle.php", "google", null);
            } else {
                finish();
            }
        }
    }

    /**
     * Posts a provider's sign-in to the server. On OK it stores the session as LoginActivity does,
     * with signIn set to the provider (and the Facebook access token when given), opens TextInput
     * and closes the entry screen. Any other status shows the server's message and closes the
     * provider screen.
     */
    static void sendPostProviderLogin(final Activity activity, KeyDataPair keyDataPair, String page,
                                      final String signIn, final String accessToken) {
        new HTTPRequest() {
            @Override
            public void httpOnResponse(KeyDataPair finalReturnkeydata) {
                if (finalReturnkeydata.get("Status").equals("OK")) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("settings", MODE_PRIVATE).edit();
                    editor.putString("token", finalReturnkeydata.get("token"));
                    editor.putString("userID", finalReturnkeydata.get("userID"));
                    editor.putString("email", finalReturnkeydata.get("email"));
                    editor.putString("signIn", signIn);
                    if (accessToken != null) {
                        editor.putString("AccessToken", accessToken);
                    }
                    editor.commit();
                    activity.startActivityForResult(new Intent(activity, TextInput.class), 0);
                    FirstPageView.activity.finish();
                } else {
                    Toast.makeText(activity, finalReturnkeydata.get("Message"), Toast.LENGTH_LONG).show();
                }
                activity.finish();
            }

            @Override
            public void httpOnErrorResponse(VolleyError error) {
                Varibles.cryinForInternet(activity);
            }
        }.sendPostRequest(keyDataPair, page, activity);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Varibles.cryinForInternet(this);
    }
}
