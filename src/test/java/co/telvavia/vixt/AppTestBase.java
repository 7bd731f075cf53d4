package co.telvavia.vixt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServer;

/** Starts a fresh stand-in server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    private static final File EXTERNAL_STORAGE = new File("target/external-storage").getAbsoluteFile();
    protected ApiServer server;

    @Before
    public void startServer() throws IOException {
        // One external storage for all tests, emptied before each: the app's folders and the
        // FileProvider's roots are fixed once per process, as on a device. As there, the public
        // folders (Downloads) lie in it.
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(EXTERNAL_STORAGE.toPath());
        Varibles.deleteDirectory(EXTERNAL_STORAGE);
        EXTERNAL_STORAGE.mkdirs();
        server = new ApiServer(0, null);
        System.setProperty("vixt.api", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("vixt.api");
    }

    /** Runs the main looper until the condition holds, as the device would while waiting for the network. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    protected static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Posts a form to the stand-in server as another device would, and returns its JSON answer. */
    protected JSONObject post(String page, String... fields) throws Exception {
        return new JSONObject(postRaw(page, fields));
    }

    /** Posts as the user whose session the app stored. */
    protected String postAsUser(String page, String... fields) throws Exception {
        String[] all = Arrays.copyOf(fields, fields.length + 4);
        System.arraycopy(new String[]{"userID", settings().getString("userID", ""), "token", settings().getString("token", "")},
                0, all, fields.length, 4);
        return postRaw(page, all);
    }

    protected String postRaw(String page, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + page).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers and logs in a user on the server, and stores the session as an email login does. */
    protected JSONObject logIn(String email) throws Exception {
        post("registerUser.php", "email", email, "password", "secret1");
        JSONObject session = post("loginUser.php", "userName", email, "password", "secret1");
        settings().edit().putString("token", session.getString("token")).putString("userID", session.getString("userID"))
                .putString("email", email).putString("signIn", "email").commit();
        return session;
    }

    /** A finger tap: the parent hands the view the lift only when the view took the touch down. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        if (view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view as a device of this API level would. */
    protected static void clickOnApi(int sdk, View view) {
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            view.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Uploads a clip for the logged-in user through the app's own request, and returns the server's id for it. */
    protected static long upload(String tag, File clip) {
        KeyDataPair pairs = new KeyDataPair();
        pairs.add("tag", tag);
        pairs.add("userID", settings().getString("userID", ""));
        pairs.add("token", settings().getString("token", ""));
        pairs.add("UploadFileSrc", clip.getPath());
        String[] id = {null};
        new HTTPRequest() {
            @Override
            public void httpOnResponse(KeyDataPair answer) {
                id[0] = answer.get("globalLibraryID");
            }

            @Override
            public void httpOnErrorResponse(VolleyError error) {
                id[0] = error.toString();
            }
        }.sendPostRequest(pairs, "syncVideo.php", Robolectric.buildActivity(Activity.class).get());
        waitFor(() -> id[0] != null);
        return Long.parseLong(id[0]);
    }

    /** Restarts the stand-in server with a published clip for each tag. */
    protected void serveClips(String... tags) throws Exception {
        File folder = Files.createTempDirectory("clips").toFile();
        File clip = makeClip(new File(folder, "clip"), 1);
        for (String tag : tags) {
            Files.copy(clip.toPath(), new File(folder, tag + ".mp4").toPath());
        }
        server.stop();
        server = new ApiServer(0, folder);
        System.setProperty("vixt.api", server.url());
    }

    /** Answers the activity's next started intent, a permission request, as the user would: granted or not. */
    protected static void answerPermissionRequest(Activity activity, boolean granted) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** A short clip of video and sound, made with the machine's ffmpeg. */
    protected static File makeClip(File file, double seconds) throws Exception {
        file.getParentFile().mkdirs();
        Process process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=320x180:rate=25", "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds),
                "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", "-f", "mp4", file.getPath()).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("ffmpeg could not make " + file);
        return file;
    }

    protected static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
