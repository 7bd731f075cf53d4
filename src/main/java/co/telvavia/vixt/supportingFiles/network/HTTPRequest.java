/*
 * sendPostRequest builds a Volley POST to urlbase() plus the page and chooses its body by whether
 * the pairs contain FILE_FIELD: URL-encoded form fields without it, a multipart body with the
 * file's bytes otherwise. Every request goes through one shared RequestQueue. The server's answer
 * is read as UTF-8 text, turned into a KeyDataPair by parse, and given to httpOnResponse. Network
 * failures, unreadable files and unparseable answers reach httpOnErrorResponse instead.
 */
package co.telvavia.vixt.supportingFiles.network;

import android.app.Activity;

import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Posts a KeyDataPair as form fields to a page of the API and hands the JSON answer back as a
 * KeyDataPair on the main thread. Callers subclass it with the two callbacks.
 */
public abstract class HTTPRequest {

    /** The field whose value is a local file path; its file is sent in a multipart body. */
    static final String FILE_FIELD = "UploadFileSrc";
    /**
     * Marks every part boundary in the multipart body, so it must not appear inside any field
     * value or file content.
     */
    private static final String BOUNDARY = "VixTBoundary7MA4YWxkTrZu0gW";
    /**
     * Created on first use by queue and shared by every request.
     */
    private static RequestQueue queue;

    public abstract void httpOnResponse(KeyDataPair returnkeydata);

    public abstract void httpOnErrorResponse(VolleyError error);

    /** The API's base address: the system property vixt.api when set, Varibles.urlbaseAPI otherwise. */
    static String urlbase() {
        // With the property unset, a page such as loginUser.php is posted to Varibles.urlbaseAPI
        // followed by loginUser.php.
        return System.getProperty("vixt.api", Varibles.urlbaseAPI);
    }

    public void sendPostRequest(final KeyDataPair data, String page, Activity activity) {
        Request<KeyDataPair> request = new Request<KeyDataPair>(Request.Method.POST, urlbase() + page,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        httpOnErrorResponse(error);
                    }
                }) {
            @Override
            public String getBodyContentType() {
                // Uses the same isMultipart test as getBody, so the declared type always matches
                // the body that is sent.
                return isMultipart(data) ? "multipart/form-data; boundary=" + BOUNDARY
                        : "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return isMultipart(data) ? multipartBody(data) : formBody(data);
                } catch (IOException e) {
                    // getBody may only throw AuthFailureError, so a failed file read is wrapped in
                    // one, and Volley hands it to the error listener.
                    throw new AuthFailureError(e.getMessage());
                }
            }

            @Override
            protected Response<KeyDataPair> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The cache entry is null because caching is turned off below.
                    return Response.success(parse(new String(response.data, "UTF-8")), null);
                } catch (IOException | JSONException e) {
                    // An answer that is not a JSON object or array becomes a ParseError and
                    // reaches httpOnErrorResponse, not httpOnResponse.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(KeyDataPair response) {
                httpOnResponse(response);
            }
        };
        // An upload can take longer than Volley's default timeout, and a retry would send it twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        // Each post goes to the server; no cached answer is reused.
        request.setShouldCache(false);
        queue(activity).add(request);
    }

    /**
     * Synchronized so two threads cannot each create a queue; the application context keeps the
     * queue from holding on to an activity.
     */
    private static synchronized RequestQueue queue(Activity activity) {
        if (queue == null) {
            queue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        return queue;
    }

    private static boolean isMultipart(KeyDataPair data) {
        for (int i = 0; i < data.getSize(); i++) {
            if (data.getKey(i).equals(FILE_FIELD)) return true;
        }
        return false;
    }

    private static byte[] formBody(KeyDataPair data) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < data.getSize(); i++) {
            // Both key and value are encoded: key a b with value x&y gives a+b=x%26y&. Every pair
            // ends with &, so two pairs give k1=v1&k2=v2&.
            body.append(URLEncoder.encode(data.getKey(i), "UTF-8")).append('=')
                    .append(URLEncoder.encode(data.getData(i), "UTF-8")).append('&');
        }
        return body.toString().getBytes("UTF-8");
    }

    private static byte[] multipartBody(KeyDataPair data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < data.getSize(); i++) {
            String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + data.getKey(i) + "\"";
            if (data.getKey(i).equals(FILE_FIELD)) {
                File file = new File(data.getData(i));
                // Only the file name, not its folder, goes in the filename attribute.
                head += "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream";
                body.write((head + "\r\n\r\n").getBytes("UTF-8"));
                // The file is copied in 8 KB chunks into memory, so the whole body is held in
                // memory before it is sent.
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
            } else {
                // Plain field values are written as raw UTF-8 text, not URL-encoded.
                body.write((head + "\r\n\r\n" + data.getData(i)).getBytes("UTF-8"));
            }
            // CRLF ends each part before the next boundary line.
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The last boundary carries a trailing double dash, which ends the body.
        body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }

    /**
     * An object's members become pairs in order; an array of objects gives each object's members
     * in turn.
     */
    static KeyDataPair parse(String json) throws JSONException {
        KeyDataPair pairs = new KeyDataPair();
        // Reads the first JSON value of the text; {"Status":"OK"} gives one pair, Status with
        // value OK.
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an array element is not an object, which fails the
                // whole parse.
                addMembers(array.getJSONObject(i), pairs);
            }
        } else if (value instanceof JSONObject) {
            addMembers((JSONObject) value, pairs);
        } else {
            // A bare string, number or boolean at the top level is refused.
            throw new JSONException("Not a JSON object or array: " + json);
        }
        return pairs;
    }

    private static void addMembers(JSONObject object, KeyDataPair pairs) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers and booleans into text, so {"userID":5} adds userID with
            // value 5 as a string.
            pairs.add(key, object.optString(key));
        }
    }
}
