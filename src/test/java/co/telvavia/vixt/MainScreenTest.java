/*
 * Tests the main TextInput screen: the play button's words, switching between global and private
 * mode with their button colours, the register prompt for logged-out users, the camera's
 * permission chain, a library tag appended on resume, and the upload of saved private clips. Each
 * test builds the activity fresh, and most first log in through the base class so settings hold a
 * session. The upload test seeds the private database with two clips, starts with a stale token so
 * the first pass is refused, and then resumes the screen until every row is uploaded.
 */
package co.telvavia.vixt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.views.FirstPageView;
import co.telvavia.vixt.views.Player;
import co.telvavia.vixt.views.TextInput;
import co.telvavia.vixt.views.Videocamera;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: words, play, modes, sign-in prompts, camera permissions, and the background upload. */
public class MainScreenTest extends AppTestBase {

    /**
     * Casts to ColorDrawable, so the button must have a plain colour background or the cast
     * throws.
     */
    private static int background(TextInput main, int id) {
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void playOpensThePlayerWithTheWordsOrTheFixedPhrase() {
        TextInput main = Robolectric.setupActivity(TextInput.class);

        main.findViewById(R.id.imageViewPlay).performClick();
        // With the words field empty, play passes a fixed phrase under "tags".
        assertEquals("This is VixT tap here to text", shadowOf(main).getNextStartedActivity().getStringExtra("tags"));

        ((EditText) main.findViewById(R.id.editTextInutWords)).setText("hello world");
        // Typed words are passed unchanged instead of the phrase.
        main.findViewById(R.id.imageViewPlay).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        assertEquals("hello world", play.getStringExtra("tags"));
    }

    @Test
    public void globalAndPrivateButtonsSwitchTheModeAndColours() throws Exception {
        logIn("ann@example.com");
        TextInput main = Robolectric.setupActivity(TextInput.class);
        assertEquals(Color.parseColor("#ce82b4"), background(main, R.id.imageViewGlobal));

        main.findViewById(R.id.imageViewPrivate).performClick();
        // Private mode stores themeId "0" and swaps the highlight: private #f08683, global grey
        // #c5c6c6.
        assertEquals("0", settings().getString("themeId", ""));
        assertEquals(Color.parseColor("#f08683"), background(main, R.id.imageViewPrivate));
        assertEquals(Color.parseColor("#c5c6c6"), background(main, R.id.imageViewGlobal));

        main.findViewById(R.id.imageViewGlobal).performClick();
        // The default "0" would come back if the key were missing, so an empty result shows global
        // mode stored an empty themeId.
        assertEquals("", settings().getString("themeId", "0"));
        assertEquals(Color.parseColor("#c5c6c6"), background(main, R.id.imageViewPrivate));
    }

    @Test
    public void loggedOutUserIsAskedToRegisterForOwnClips() {
        TextInput main = Robolectric.setupActivity(TextInput.class);
        for (int id : new int[]{R.id.imageViewPrivateList, R.id.imageViewCamera, R.id.imageViewPrivate}) {
            main.findViewById(id).performClick();
            assertTrue(dialogMessage().contains("You need to register and log in."));
            // Takes any started activity off the queue, so the later check sees only the one
            // started by the dialog's button.
            shadowOf(main).getNextStartedActivity();
        }
        // With default "x", this shows themeId holds an empty string, not "0", after the refused
        // private button.
        assertEquals("", settings().getString("themeId", "x"));
        // button3 is the dialog's neutral button; idling the looper lets its click run and start
        // FirstPageView.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirstPageView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraAsksCameraAudioAndStorageInTurnThenRecords() throws Exception {
        logIn("ann@example.com");
        TextInput main = Robolectric.setupActivity(TextInput.class);
        String[] chain = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        main.findViewById(R.id.imageViewCamera).performClick();
        for (String permission : chain) {
            // Each permission is requested alone and in order; answering one as granted leads to
            // the request for the next.
            assertArrayEquals(new String[]{permission}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
            answerPermissionRequest(main, true);
        }
        // Only after all three grants does the camera screen start.
        assertEquals(Videocamera.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tagPickedInTheLibraryIsAppendedOnResume() {
        ActivityController<TextInput> controller = Robolectric.buildActivity(TextInput.class).setup();
        EditText words = controller.get().findViewById(R.id.editTextInutWords);
        words.setText("good");
        // Pausing before setting the tag means the value is picked up on resume, not at creation.
        controller.pause();

        Varibles.stickers = "morning";
        controller.resume();

        assertEquals("good morning", words.getText().toString());
        // The tag is appended after a space and the static is emptied, so a later resume does not
        // add it again.
        assertEquals("", Varibles.stickers);
    }

    @Test
    public void savedClipsAreUploadedOneAtATimeAndTakeTheServersIdAfterAFailedPass() throws Exception {
        String token = logIn("ann@example.com").getString("token");
        // The real token is kept, and a stale one is stored so the first upload pass is refused.
        settings().edit().putString("token", "stale").commit();
        DatabasePrivate db = new DatabasePrivate(RuntimeEnvironment.getApplication());
        // Clips of 1 and 2 seconds differ in bytes, so each served file can be matched to its own
        // row.
        File[] clips = {makeClip(new File(Varibles.vixtPrivatePath, "1trim.mp4"), 1),
                makeClip(new File(Varibles.vixtPrivatePath, "2trim.mp4"), 2)};
        db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, 0, "hello", clips[0].getPath().replace(".mp4", ".jpg"), 0));
        // The non-ASCII tag checks that accented text survives the upload and the server's answer.
        db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, 0, "szép", clips[1].getPath().replace(".mp4", ".jpg"), 0));

        ActivityController<TextInput> main = Robolectric.buildActivity(TextInput.class).setup();
        // The refused pass reaches syncVideo.php once before the real token is put back.
        waitFor(() -> server.count("syncVideo.php") == 1);
        settings().edit().putString("token", token).commit();
        // The refused pass ends, and a later resume uploads.
        waitFor(() -> {
            main.pause().resume();
            // Polling ends when no row in the database is left without an upload.
            return db.getNotUploadedDatabasePrivateAdapters().isEmpty();
        });

        for (DatabasePrivateAdapter row : db.getAllDatabasePrivateAdapters()) {
            File local = new File(row.getSrc().replace(".jpg", ".mp4"));
            // Each row's server id names the served file, which must match the local clip byte for
            // byte.
            try (InputStream served = new URL(server.url() + "files/clip" + row.getServerId() + ".mp4").openStream()) {
                assertArrayEquals(bytes(local), served.readAllBytes());
            }
        }
        // postAsUser adds the stored userID and token; the answer lists both clips with their
        // tags, hello before szép.
        JSONArray missing = new JSONArray(postAsUser("getMissingVideos.php", "userlibraryids", "", "limit", "20"));
        assertEquals("hello", missing.getJSONObject(0).getString("tag"));
        assertEquals("szép", missing.getJSONObject(1).getString("tag"));
    }
}
