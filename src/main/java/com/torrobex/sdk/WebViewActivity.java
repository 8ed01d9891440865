/*
 * Opens a full-screen WebView on the given URL and keeps back presses inside the page history.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The in-app browser for an ad's links: it shows the URL of the extra "mUrlPath". */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // A plain WebViewClient keeps followed links in this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getExtras().getString("mUrlPath"));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through earlier pages; the activity closes only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
