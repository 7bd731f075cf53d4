/*
 * Tests the global library against a server restarted with thirty-five published clips, tagged
 * word01 to word35, with a user logged in and storage writing granted. The grid test checks a
 * first page of 30 clips in 15 two-cell rows, a scroll touch loading the last 5 into 3 more rows,
 * and a tap opening the clip view with url, tag and count extras. Another test makes the first
 * load fail against a closed port, then searches again. The last drives the clip view through
 * play, share, save and handing its tag back.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;

import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.views.ImageViewS;
import co.telvavia.vixt.views.VideoPrev;
import co.telvavia.vixt.views.VideoPrevPlay;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The global library: the search grid and the clip view. */
public class LibraryTest extends AppTestBase {

    /**
     * Runs after the base class's setup, so serveClips replaces the server that setup started;
     * tags are zero-padded, so i=0 gives word01 and i=34 gives word35.
     */
    @Before
    public void serveThirtyFiveClips() throws Exception {
        String[] tags = new String[35];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = String.format("word%02d", i + 1);
        }
        serveClips(tags);
        logIn("ann@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The grid's cell: two a row, left first. */
    private static ImageViewS cell(VideoPrev grid, int index) {
        // The row is index/2 and the column index%2, so index 29 is the right cell of row 14; each
        // column is a wrapper whose first child is the image view.
        ViewGroup row = (ViewGroup) ((ViewGroup) grid.findViewById(R.id.t1Adatlap)).getChildAt(index / 2);
        return (ImageViewS) ((ViewGroup) row.getChildAt(index % 2)).getChildAt(0);
    }

    private static int rows(VideoPrev grid) {
        // 35 clips fill 18 rows, the last holding only index 34.
        return ((ViewGroup) grid.findViewById(R.id.t1Adatlap)).getChildCount();
    }

    @Test
    public void gridShowsAPageLoadsTheNextOnScrollDropsEmptyRowsAndOpensAClip() {
        VideoPrev grid = Robolectric.setupActivity(VideoPrev.class);
        // Cell 29 is the last of the first page, so its URL shows that page is filled.
        waitFor(() -> cell(grid, 29).getUrl() != null);
        assertEquals(15, rows(grid));
        assertEquals(server.url() + "files/clip1.mp4", cell(grid, 0).getUrl());
        // A positive intrinsic width shows a thumbnail was drawn, not just a URL stored.
        assertTrue(cell(grid, 0).getDrawable().getIntrinsicWidth() > 0);

        // A touch near the bottom loads the next page once this one has been handled.
        waitFor(() -> {
            // The touch is sent again on every poll because it only loads the next page once the
            // current one has been handled.
            long now = SystemClock.uptimeMillis();
            grid.findViewById(R.id.videoprevScrol).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            return rows(grid) == 18 && cell(grid, 34).getUrl() != null;
        });
        assertEquals("word35", cell(grid, 34).getTagUrl());

        cell(grid, 34).performClick();
        Intent play = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoPrevPlay.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url() + "files/clip35.mp4", play.getStringExtra("url"));
        assertEquals("word35", play.getStringExtra("tag"));
        // The count extra is 35, the same number as in the clip35.mp4 file name.
        assertEquals("35", play.getStringExtra("sum"));
    }

    @Test
    public void theSearchKeyStartsANewSearchAfterAFailedLoad() throws Exception {
        // Binding port 0 and closing the socket yields a port that nothing listens on, so the
        // first load is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("vixt.api", "http://127.0.0.1:" + closed + "/");
        VideoPrev grid = Robolectric.setupActivity(VideoPrev.class);
        waitFor(() -> dialogMessage() != null);
        // Restored only after the failure dialog, so the failed load ran against the closed port
        // and the next search reaches the server.
        System.setProperty("vixt.api", server.url());

        EditText search = grid.findViewById(R.id.videoprevtext);
        search.setText("word3");
        shadowOf(grid).setCurrentFocus(search);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "word03" does not contain "word3", so only word30 to word35 match: six cells in 3 rows,
        // replacing the earlier grid.
        waitFor(() -> rows(grid) == 3 && cell(grid, 5).getUrl() != null);

        assertEquals("word30", cell(grid, 0).getTagUrl());
        assertEquals("word35", cell(grid, 5).getTagUrl());
    }

    @Test
    public void clipViewPlaysSharesSavesAndHandsItsTagToTheMainScreen() throws Exception {
        // A grid is opened first so that tapping the tag can be checked to finish it as well.
        VideoPrev grid = Robolectric.setupActivity(VideoPrev.class);
        Intent open = new Intent().putExtra("url", server.url() + "files/clip7.mp4").putExtra("tag", "word07").putExtra("sum", "7");
        VideoPrevPlay clip = Robolectric.buildActivity(VideoPrevPlay.class, open).setup().get();
        VideoView video = clip.findViewById(R.id.videoprevplay);
        waitFor(() -> shadowOf(video).getVideoPath() != null && server.count("openSticker") == 1);
        File played = new File(shadowOf(video).getVideoPath());
        // The clip plays from a local copy in the temp folder, not from its URL.
        assertEquals(Varibles.vixtTmpPath, played.getParent());

        // Runs the share as if SDK_INT were 24; the shared stream must then be a content URI.
        clickOnApi(24, clip.findViewById(R.id.videoprevshare));
        Intent chooser = shadowOf(clip).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        clip.findViewById(R.id.videoprevshare).performLongClick();
        // A long press saves the played file under the same name in Downloads, byte for byte.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), played.getName());
        assertArrayEquals(bytes(played), bytes(saved));
        assertEquals("Videosticker saved to gallery!", ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.count("sendSticker") == 2);

        tap(clip.findViewById(R.id.videoprevtagtextView));
        assertEquals("word07", Varibles.stickers);
        assertTrue(clip.isFinishing());
        assertTrue(grid.isFinishing());
        // Varibles.stickers is static and outlives the test, so it is emptied for later tests.
        Varibles.stickers = "";
    }
}
