package co.telvavia.vixt.supportingFiles.network;

import android.app.Activity;

import co.telvavia.vixt.supportingFiles.KeyDataPair;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts the pairs as form fields and waits for the answer, whose entity is the requested file.
 * It blocks, so callers run it off the main thread or with StrictMode relaxed.
 */
public class DownloadRequest {

    public HttpResponse downloadFromServer(KeyDataPair data, String page, Activity activity) throws IOException {
        List<NameValuePair> fields = new ArrayList<>();
        for (int i = 0; i < data.getSize(); i++) {
            fields.add(new BasicNameValuePair(data.getKey(i), data.getData(i)));
        }
        HttpPost post = new HttpPost(HTTPRequest.urlbase() + page);
        post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        return new DefaultHttpClient().execute(post);
    }
}
