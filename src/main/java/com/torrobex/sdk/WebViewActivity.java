package com.torrobex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** An in-app browser for the URL in the extra "mUrlPath". */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("mUrlPath") != null) {
            webView.loadUrl(extras.getString("mUrlPath"));
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
