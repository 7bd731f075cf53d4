/*
 * Covers the ways a clip reaches the Trimmer activity, and the save from there. Videocamera
 * records one, VideoAdapter copies one shared through ACTION_SEND, and each hands its file on in
 * the "file" extra. Trimmer cuts the span between its markers into the private folder with a
 * thumbnail and a private-table row. The save is checked by reading that row back and measuring
 * the output with ffprobe, so ffmpeg and ffprobe must be on the PATH of the machine running the
 * tests.
 */
package co.telvavia.vixt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.views.Trimmer;
import co.telvavia.vixt.views.VideoAdapter;
import co.telvavia.vixt.views.Videocamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Recording, sharing a video into the app, and trimming and saving a clip with the machine's ffmpeg. */
public class VideoTest extends AppTestBase {

    @Test
    public void recordingForThreeSecondsOpensTheTrimmerOnTheTempFile() {
        Videocamera camera = Robolectric.setupActivity(Videocamera.class);

        camera.findViewById(R.id.imageViewRecord).performClick();
        // Idling 2900 ms opens nothing; the next 100 ms reaches 3000 ms, where recording stops and
        // the Trimmer opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(camera).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent trimmer = shadowOf(camera).getNextStartedActivity();
        assertEquals(Trimmer.class.getName(), trimmer.getComponent().getClassName());
        File recorded = new File(trimmer.getStringExtra("file"));
        assertEquals(Varibles.vixtTmpPath, recorded.getParent());
        // The temp file is named VixT, twelve digits, then rec.mp4.
        assertTrue(recorded.getName().matches("VixT\\d{12}rec\\.mp4"));
    }

    @Test
    public void sharedVideoIsCopiedAndOpenedInTheTrimmer() throws Exception {
        // The source sits in the cache folder, outside the app's own folders, so the bytes must be
        // copied.
        File shared = makeClip(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.mp4"), 1);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

        VideoAdapter adapter = Robolectric.buildActivity(VideoAdapter.class, send).setup().get();

        Intent trimmer = shadowOf(adapter).getNextStartedActivity();
        assertEquals(Trimmer.class.getName(), trimmer.getComponent().getClassName());
        assertArrayEquals(bytes(shared), bytes(new File(trimmer.getStringExtra("file"))));
        // VideoAdapter finishes itself once it has handed the copy to the Trimmer.
        assertTrue(adapter.isFinishing());
    }

    @Test
    public void theSpanBetweenTheMarkersIsSavedWithAThumbnailUnderTheTypedName() throws Exception {
        File recorded = makeClip(new File(Varibles.vixtTmpPath, "VixT1rec.mp4"), 40);
        Trimmer trimmer = Robolectric.buildActivity(Trimmer.class, new Intent().putExtra("file", recorded.getPath())).setup().get();
        // The play button reaching full alpha is taken as the sign that the preview has been made.
        // The preview is named after the recording, with prev before .mp4.
        waitFor(() -> ((ImageView) trimmer.findViewById(R.id.imageViewPlayTrimer)).getImageAlpha() == 255);
        File preview = new File(Varibles.vixtTmpPath, "VixT1recprev.mp4");
        assertTrue(preview.length() > 0);
        // The device's player would report the clip's length once prepared.
        VideoView video = trimmer.findViewById(R.id.videoViewPlayerTrimmer);
        shadowOf(video).setDuration(40000);
        // The prepared callback is fired by hand with a 40000 ms duration, and focus is given to
        // the window, so that the trimmer's own prepared and focus handling runs.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        trimmer.onWindowFocusChanged(true);

        tap(trimmer.findViewById(R.id.imageViewSaveVideo));
        // Saving with no name typed only shows a dialog.
        assertEquals("Please enter the Video name!", dialogMessage());

        // The saved clip's name is the save time as yyMMddHHmmss plus trim.mp4, which is not known
        // ahead. A 320×180 frame is registered for each of the next 20 seconds' possible names, so
        // a frame exists whichever second the save falls in.
        long now = System.currentTimeMillis();
        for (int second = 0; second < 20; second++) {
            String name = new SimpleDateFormat("yyMMddHHmmss").format(new Date(now + second * 1000L)) + "trim.mp4";
            ShadowMediaMetadataRetriever.addFrame(new File(Varibles.vixtPrivatePath, name).getPath(), 1L,
                    Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        }
        ((EditText) trimmer.findViewById(R.id.editTextVideiTag)).setText("hello");
        tap(trimmer.findViewById(R.id.imageViewSaveVideo));
        // The trimmer finishes itself once the save is done.
        waitFor(trimmer::isFinishing);

        List<DatabasePrivateAdapter> rows = new DatabasePrivate(trimmer).getAllDatabasePrivateAdapters();
        assertEquals(1, rows.size());
        assertEquals("hello", rows.get(0).getTitle());
        Bitmap thumb = BitmapFactory.decodeFile(rows.get(0).getSrc());
        assertEquals(160, thumb.getWidth());
        // The 160×90 thumbnail is half the registered 320×180 frame in each direction.
        assertEquals(90, thumb.getHeight());
        // The clip path is recovered from the thumbnail path by swapping .jpg back to .mp4.
        File saved = new File(rows.get(0).getSrc().replace(".jpg", ".mp4"));
        // Start and end markers sit at 53 and 250 px of 320, a 16 px marker: the span between their
        // centres, 61 to 258 px of 40000 ms, is what the preview plays.
        assertEquals(24.625, seconds(saved), 0.15);
        // The temp folder ends empty: the recording and its preview are both removed.
        assertEquals(0, new File(Varibles.vixtTmpPath).list().length);
    }

    private static double seconds(File clip) throws Exception {
        // ffprobe prints only the container's duration, in seconds, as a bare number.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                clip.getPath()).start();
        // The output is read before waitFor so a full pipe cannot block the process; stderr is
        // never read.
        String out = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        return Double.parseDouble(out);
    }
}
