package co.telvavia.vixt.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import co.telvavia.vixt.supportingFiles.Varibles;

/**
 * Shows the terms of use or, with the "switcher" extra "Policy", the privacy policy, from the web
 * site.
 */
public class Terms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String page = "Policy".equals(getIntent().getStringExtra("switcher")) ? "policy.html" : "terms.html";
        webView.loadUrl(Varibles.urlbaseWEB + page);
    }
}
