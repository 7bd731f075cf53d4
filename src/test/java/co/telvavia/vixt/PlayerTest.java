/*
 * Drives the Player activity under Robolectric and checks what its video view plays, what it
 * saves, and which requests reach index.php and ranked.php. The activity is launched with the
 * words to mash up in the "tags" extra. Before each test, serveHello prepares the server and a
 * logged-in user, clears themeId and grants storage. play waits for progressBar2 to go GONE, which
 * each test treats as the end of a fetch. playing and downloaded read back the video URI and the
 * temp-folder file so the two can be compared. Server hit counts show that each refresh, swipe or
 * mode click adds one fetch.
 */
package co.telvavia.vixt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.views.Player;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player: fetch, download and play a mashup; refresh, mode, share, save, rotation and the storage permission. */
public class PlayerTest extends AppTestBase {

    /**
     * Kept in a field so a test can recreate the same activity after play has built it.
     */
    private ActivityController<Player> controller;

    @Before
    public void serveHello() throws Exception {
        serveClips("hello");
        logIn("ann@example.com");
        // An empty themeId is the starting point the mode-button test needs in order to see it
        // become "0".
        settings().edit().putString("themeId", "").commit();
        // Granted for every test by default; the permission test denies it again before building
        // the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Player play(String words) {
        // setup runs the activity through create, start and resume, so the fetch starts before
        // this returns.
        controller = Robolectric.buildActivity(Player.class, new Intent().putExtra("tags", words)).setup();
        Player player = controller.get();
        // Blocks until the progress bar hides; a fetch that never ends would leave the test stuck
        // here.
        waitFor(() -> player.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        return player;
    }

    private static String playing(Player player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoViewPlayer)).getVideoURIString();
    }

    private static File downloaded() {
        // Takes the first entry of the temp folder, so the tests rely on one downloaded file being
        // there; an empty folder throws here, and so does a missing one, since listFiles then
        // gives null.
        return new File(Varibles.vixtTmpPath).listFiles()[0];
    }

    @Test
    public void storagePermissionIsAskedBeforeTheMashupIsFetchedAndPlayed() throws Exception {
        // Denied first so that setup stops at the permission request instead of fetching.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(Player.class, new Intent().putExtra("tags", "say hello")).setup();
        // Nothing has been fetched while the request is unanswered.
        assertEquals(0, server.count("index.php"));
        // Refusing the request brings up a dialog whose message asks for the permission.
        answerPermissionRequest(controller.get(), false);
        assertTrue(dialogMessage().startsWith("Please allow VixT"));
        // Its neutral button (button3) is pressed, and the looper is idled so the click's work
        // runs before the second answer.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Granting on the second request lets the fetch and download go ahead.
        answerPermissionRequest(controller.get(), true);
        Player player = controller.get();
        waitFor(() -> player.findViewById(R.id.progressBar2).getVisibility() == View.GONE);

        // The clip is played through the app's content provider URI, which ends with the
        // downloaded file's name rather than its path.
        assertTrue(playing(player).startsWith("content://co.telvavia.vixt.provider/"));
        assertTrue(playing(player).endsWith(downloaded().getName()));
        // The bytes of clip1.mp4, read straight from the server, must match the downloaded file.
        try (InputStream served = new URL(server.url() + "files/clip1.mp4").openStream()) {
            assertArrayEquals(served.readAllBytes(), bytes(downloaded()));
        }
    }

    @Test
    public void refreshASwipeAndTheModeButtonFetchAgain() throws Exception {
        Player player = play("hello");

        player.findViewById(R.id.imageViewRefresh).performClick();
        // The refresh click must send a second request to index.php.
        waitFor(() -> server.count("index.php") == 2 && player.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        View video = player.findViewById(R.id.videoViewPlayer);
        long now = SystemClock.uptimeMillis();
        // The finger goes down at x 300, moves to 150 and lifts at 10 on the same y. This is a 290
        // px leftward swipe over 40 ms, and it must bring the third request.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 100, 0));
        waitFor(() -> server.count("index.php") == 3 && player.findViewById(R.id.progressBar2).getVisibility() == View.GONE);

        player.findViewById(R.id.imageViewPublicPrivate).performClick();
        // The mode click stores "0" as themeId, swaps in the profile drawable and then fetches a
        // fourth time.
        assertEquals("0", settings().getString("themeId", ""));
        assertEquals(R.drawable.profile, shadowOf(((ImageView) player.findViewById(R.id.imageViewPublicPrivate))
                .getDrawable()).getCreatedFromResId());
        waitFor(() -> server.count("index.php") == 4);
    }

    @Test
    public void wordsWithNoClipEndTheFetchSoRefreshCanFetchAgain() {
        // play only returns once the progress bar hides, so a fetch for words with no clip must
        // still end; the refresh must then be free to send a second request.
        Player player = play("goodbye");

        player.findViewById(R.id.imageViewRefresh).performClick();
        waitFor(() -> server.count("index.php") == 2);
    }

    @Test
    public void shareOpensTheChooserFromApi24AndLongPressSavesToDownloads() throws Exception {
        Player player = play("hello");

        // The share click is made as on API level 24, the level the test name ties to the chooser.
        clickOnApi(24, player.findViewById(R.id.imageViewShare));
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the same content URI that the video view plays.
        assertEquals(Uri.parse(playing(player)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing also sends one request to ranked.php.
        waitFor(() -> server.count("ranked.php") == 1);

        player.findViewById(R.id.imageViewShare).performLongClick();
        // A long press copies the downloaded clip into the public Downloads folder, keeping its
        // file name, and shows a toast.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloaded().getName());
        assertArrayEquals(bytes(downloaded()), bytes(saved));
        assertEquals("VixT mashup saved in your gallery!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedPlayerReplaysTheSavedFileWithoutANewRequest() throws Exception {
        play("hello");

        // The looper is idled after recreate so that the restored activity finishes setting up its
        // video before it is checked.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        VideoView video = controller.get().findViewById(R.id.videoViewPlayer);
        // The recreated player sets the saved file's plain path, not a content URI, and sends no
        // second index.php request. Sharing still opens the chooser.
        assertEquals(downloaded().getPath(), shadowOf(video).getVideoPath());
        assertEquals(1, server.count("index.php"));
        controller.get().findViewById(R.id.imageViewShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
