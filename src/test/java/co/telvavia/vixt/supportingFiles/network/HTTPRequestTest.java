/*
 * Tests HTTPRequest: its static parse, and which callback its POST answers reach. parse must keep
 * object members in order and flatten an array into pairs, object after object. send wraps one
 * sendPostRequest in an anonymous subclass that stores whichever callback fires in a one-slot
 * array, then waits for that slot, so the test thread can check the result.
 */
package co.telvavia.vixt.supportingFiles.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.telvavia.vixt.AppTestBase;
import co.telvavia.vixt.supportingFiles.KeyDataPair;

import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.robolectric.Robolectric;

/** How answers become KeyDataPairs, and which answers are errors. */
public class HTTPRequestTest extends AppTestBase {

    private static Object send(String page) {
        // An array, because the anonymous class can only capture effectively final locals.
        Object[] result = {null};
        new HTTPRequest() {
            @Override
            public void httpOnResponse(KeyDataPair returnkeydata) {
                result[0] = returnkeydata;
            }

            @Override
            public void httpOnErrorResponse(VolleyError error) {
                result[0] = error;
            }
        }.sendPostRequest(new KeyDataPair(), page, Robolectric.buildActivity(Activity.class).get());
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void objectMembersComeInOrderAndArraysObjectAfterObject() throws Exception {
        KeyDataPair object = HTTPRequest.parse("{\"b\":\"1\",\"a\":2,\"c\":\"x y\"}");
        // Keys keep the order they have in the text, and the number 2 comes back as the string
        // "2".
        assertEquals("b", object.getKey(0));
        assertEquals("2", object.getData(1));
        assertEquals("x y", object.get("c"));

        KeyDataPair array = HTTPRequest.parse("[{\"id\":\"3\",\"tag\":\"hi\"},{\"id\":\"7\",\"tag\":\"yo\"}]");
        // Two objects of two members each give four pairs in order. get("id") returns "7", the
        // second object's value, and an unknown key returns "".
        assertEquals(4, (int) array.getSize());
        assertEquals("3", array.getData(0));
        assertEquals("7", array.get("id"));
        assertEquals("", array.get("none"));
    }

    @Test
    public void anHttpErrorOrAnUnreadableBodyReachesTheErrorCallback() throws Exception {
        // clip99.mp4 gets an HTTP error status, which arrives as ServerError. After serveClips,
        // the clip1.jpg body is not JSON and arrives as ParseError.
        assertTrue(send("files/clip99.mp4") instanceof ServerError);
        serveClips("hello");
        assertTrue(send("files/clip1.jpg") instanceof ParseError);
    }
}
