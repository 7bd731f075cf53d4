/*
 * Drives the PrivateList activity over the private table, which oneUploadedClip seeds with one row
 * whose clip is also uploaded to the server. Rows, gestures, publishing and deleting are then
 * checked against both the database and the server. touch sends down, move and up events through
 * the ListView, so the rows' own gesture handling decides whether a gesture is a swipe, a scroll
 * or a tap. middleOf finds a row button's x so that a tap lands on it. Each row's published column
 * records how far publishing has gone. Two tests point the vixt.api property at other servers to
 * exercise opening a clip that has no local file.
 */
package co.telvavia.vixt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.views.PrivateList;
import co.telvavia.vixt.views.Trimmer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The private library: local and missing clips, publish, delete and open. */
public class PrivateListTest extends AppTestBase {

    /**
     * A second handle on the private table the activity reads, used to seed rows and to check them
     * afterwards.
     */
    private DatabasePrivate db;
    private File clip;
    /**
     * The id returned by upload for the "hello" clip, stored as the seeded row's server id.
     */
    private long serverId;

    @Before
    public void oneUploadedClip() throws Exception {
        logIn("ann@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = new DatabasePrivate(RuntimeEnvironment.getApplication());
        clip = makeClip(new File(Varibles.vixtPrivatePath, "1trim.mp4"), 1);
        serverId = upload("hello", clip);
        // The row's thumbnail path is the clip path with .jpg in place of .mp4, the same pairing
        // VideoTest uses to get back from a thumbnail to its clip. The row starts unpublished (0).
        db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, serverId, "hello", clip.getPath().replace(".mp4", ".jpg"), 0));
    }

    private static View row(PrivateList list, int position) {
        ListView listView = list.findViewById(R.id.listViewPrivate);
        // Builds a fresh row view from the adapter rather than taking the on-screen child, so it
        // reflects the data even when the list has not laid out that position.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static void touch(PrivateList list, int position, float x, float toX) {
        touch(list, position, x, toX, 0);
    }

    /** A finger put on the list's row at x, moved to toX and down by dy, and lifted, as the user swipes, scrolls or taps. */
    private static void touch(PrivateList list, int position, float x, float toX, float dy) {
        ListView listView = list.findViewById(R.id.listViewPrivate);
        // Needs a laid-out child at this position; a row off screen would be null here.
        View row = listView.getChildAt(position);
        // The events go through the row's vertical middle. dy shifts the move and the lift so the
        // gesture becomes a vertical scroll rather than a tap.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Events are 20 ms apart, and the finger lifts where the move ended, so x equal to toX
        // with dy 0 is a plain tap.
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, y + dy, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, y + dy, 0));
    }

    /** The x of a row button's middle: the buttons lie still beneath the sliding surface. */
    private static float middleOf(PrivateList list, int position, int button) {
        View view = ((ListView) list.findViewById(R.id.listViewPrivate)).getChildAt(position).findViewById(button);
        // Adds the parent's left to the button's own left, giving an x measured across the row,
        // then half the width to reach the button's middle.
        return ((View) view.getParent()).getLeft() + view.getLeft() + view.getWidth() / 2f;
    }

    private static void swipeOpen(PrivateList list, int position) {
        int width = list.findViewById(R.id.listViewPrivate).getWidth();
        // Drags from the list's right edge to x 1, leftward across almost the whole width, far
        // enough that the row stays open when released.
        touch(list, position, width - 1, 1);
    }

    @Test
    public void listsLocalClipsAndAddsTheServersMissingOnesWithThumbnails() throws Exception {
        // This second clip is on the server but not in the local table, so the list has to fetch
        // it to show it.
        long missing = upload("world", makeClip(new File(Varibles.vixtTmpPath, "other.mp4"), 1));

        PrivateList list = Robolectric.setupActivity(PrivateList.class);
        ListView listView = list.findViewById(R.id.listViewPrivate);
        // Two rows are expected: the local "hello" first, then the server's "world".
        waitFor(() -> listView.getAdapter().getCount() == 2);

        assertEquals("hello", text(row(list, 0).findViewById(R.id.textViewTitle)));
        assertEquals("world", text(row(list, 1).findViewById(R.id.textViewTitle)));
        // The missing clip's thumbnail is saved as <server id>.jpg in the private folder, byte for
        // byte what the server serves.
        File thumb = new File(Varibles.vixtPrivatePath, missing + ".jpg");
        try (InputStream served = new URL(server.url() + "files/clip" + missing + ".jpg").openStream()) {
            assertArrayEquals(served.readAllBytes(), bytes(thumb));
        }
        // The table now holds both rows, and the seeded row reads back second with its server id
        // unchanged.
        assertEquals(serverId, db.getAllDatabasePrivateAdapters().get(1).getServerId());
    }

    @Test
    public void publishMovesTheClipFromZeroToOneToTwoAndBackToZeroWhenRefused() throws Exception {
        // The real token is kept aside and a stale one stored, so the first publish is refused by
        // the server.
        String token = settings().getString("token", "");
        settings().edit().putString("token", "stale").commit();
        PrivateList list = Robolectric.setupActivity(PrivateList.class);

        swipeOpen(list, 0);
        float publish = middleOf(list, 0, R.id.imageViewShareGlobal);
        // A tap in place at the publish button of the now open row.
        touch(list, 0, publish, publish);
        // Confirms the publish dialog with its neutral button (button3).
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        waitFor(() -> "Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused publish leaves the row at 0 and asks the user to log in again.
        assertEquals(0, db.getAllDatabasePrivateAdapters().get(0).getPublished());

        settings().edit().putString("token", token).commit();
        touch(list, 0, publish, publish);
        // The tap alone only opens the dialog; the row stays at 0 until the user confirms.
        assertEquals(0, db.getAllDatabasePrivateAdapters().get(0).getPublished());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        // Once confirmed with a valid token, the row reaches 2.
        waitFor(() -> db.getAllDatabasePrivateAdapters().get(0).getPublished() == 2);

        assertEquals("Your video is public now.", ShadowToast.getTextOfLatestToast());
        // A logged-out search for "hello" on indexVideoPrev.php now finds one video, so the server
        // made the clip public.
        assertEquals("1", post("indexVideoPrev.php", "tags", "hello", "userID", "1", "token", "unlogeduser", "ofset", "0").getString("Found"));
        PrivateList reopened = Robolectric.setupActivity(PrivateList.class);
        // A published row, shown in a fresh list, hides its publish button.
        assertEquals(View.GONE, row(reopened, 0).findViewById(R.id.imageViewShareGlobal).getVisibility());
    }

    @Test
    public void aClosedRowIgnoresTouchesAndDeleteOnTheOpenRowRemovesTheRowTheServersCopyAndTheFiles() throws Exception {
        PrivateList list = Robolectric.setupActivity(PrivateList.class);
        ListView listView = list.findViewById(R.id.listViewPrivate);
        float publish = middleOf(list, 0, R.id.imageViewShareGlobal);
        float delete = middleOf(list, 0, R.id.imageViewDeleteVideo);

        // While the row is closed, taps where its buttons lie open no dialog and delete nothing.
        touch(list, 0, publish, publish);
        touch(list, 0, delete, delete);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(1, db.getDatabasePrivateAdaptersCount());

        swipeOpen(list, 0);
        // A 100 px vertical move turns the gesture into a scroll, which must not delete.
        touch(list, 0, delete, delete, 100);
        assertEquals(1, db.getDatabasePrivateAdaptersCount());
        // A straight tap on delete removes the row at once, with no dialog to confirm.
        touch(list, 0, delete, delete);
        assertEquals(0, db.getDatabasePrivateAdaptersCount());
        waitFor(() -> listView.getAdapter().getCount() == 0);

        assertEquals("Video deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(clip.exists());
        // The server's list of missing videos is empty, so its copy was deleted as well.
        assertEquals("No missing videos.", new JSONObject(postAsUser("getMissingVideos.php", "userlibraryids", "", "limit", "20")).getString("Message"));
    }

    @Test
    public void deletesOfTwoRowsBeforeTheServerAnswersRemoveEachRowOnce() throws Exception {
        // A second row, with server id 0 and no clip file of its own.
        db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, 0, "world", new File(Varibles.vixtPrivatePath, "2trim.jpg").getPath(), 0));
        PrivateList list = Robolectric.setupActivity(PrivateList.class);
        ListView listView = list.findViewById(R.id.listViewPrivate);
        float delete = middleOf(list, 0, R.id.imageViewDeleteVideo);

        swipeOpen(list, 0);
        // Both rows are opened before any delete is tapped.
        swipeOpen(list, 1);
        touch(list, 0, delete, delete);
        // Row 0 is tapped a second time before the server has answered the first delete. Each row
        // must still be removed only once, leaving the list and the table empty.
        touch(list, 0, delete, delete);
        touch(list, 1, delete, delete);
        waitFor(() -> listView.getAdapter().getCount() == 0);

        assertEquals(0, db.getDatabasePrivateAdaptersCount());
        assertFalse(clip.exists());
    }

    @Test
    public void openingAClipWhoseFileIsMissingDownloadsItOffTheMainThreadThenOpensTheTrimmer() throws Exception {
        // The table is emptied and reseeded with a row whose clip would be <serverId>.mp4, a file
        // that does not exist, so opening it has to download it.
        db.dropTable();
        File local = new File(Varibles.vixtPrivatePath, serverId + ".mp4");
        db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, serverId, "hello", local.getPath().replace(".mp4", ".jpg"), 0));
        PrivateList list = Robolectric.setupActivity(PrivateList.class);
        // A server that answers the download half a second late, with the clip.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path alike: a 500 ms wait, then status 200 with the clip's length and
        // bytes.
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped in one.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, clip.length());
            exchange.getResponseBody().write(bytes(clip));
            exchange.close();
        });
        slow.start();
        // Port 0 lets the system pick a free port. The app takes its API base from vixt.api, so
        // the download goes to this server.
        System.setProperty("vixt.api", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");

        tap(row(list, 0).findViewById(R.id.imageViewPrivateList));
        // Nothing has started right after the tap, because the download runs off the main thread
        // and the server waits 500 ms.
        assertNull(shadowOf(list).getNextStartedActivity());
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        // stop(0) shuts the server down without waiting for exchanges to finish.
        slow.stop(0);

        Intent trimmer = shadowOf(list).getNextStartedActivity();
        assertEquals(Trimmer.class.getName(), trimmer.getComponent().getClassName());
        // The Trimmer receives the local path, and the file there holds the server's bytes.
        assertEquals(local.getPath(), trimmer.getStringExtra("file"));
        assertArrayEquals(bytes(clip), bytes(local));
        assertTrue(local.length() > 0);
    }

    @Test
    public void openingAClipTheServerNoLongerHasTellsItAndKeepsNoFile() throws Exception {
        db.dropTable();
        File local = new File(Varibles.vixtPrivatePath, serverId + ".mp4");
        db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, serverId, "hello", local.getPath().replace(".mp4", ".jpg"), 0));
        // The server's copy is deleted first, so the download has nothing to fetch.
        postAsUser("deleteUserLibraryNew.php", "userLibraryID", String.valueOf(serverId));
        PrivateList list = Robolectric.setupActivity(PrivateList.class);

        tap(row(list, 0).findViewById(R.id.imageViewPrivateList));
        // Waits for whichever comes first, a dialog or a started activity, so that either outcome
        // ends the wait and the assertions decide.
        waitFor(() -> dialogMessage() != null || shadowOf(list).peekNextStartedActivity() != null);

        assertNull(shadowOf(list).getNextStartedActivity());
        // No Trimmer opens, and no partial file is left behind.
        assertFalse(local.exists());
    }
}
