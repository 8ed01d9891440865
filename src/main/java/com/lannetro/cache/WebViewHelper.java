/*
 * Wraps WebView setup and teardown for ad views. invokeLifecycle runs onResume, onPause or
 * onDestroy directly from API level 11 upward and by reflection below that. destroyWebView hides
 * the view, runs the onDestroy path and then calls back. The two settings methods turn on
 * scripting, storage and page fitting, and file and content access with limits that depend on the
 * API level.
 */
package com.lannetro.cache;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewHelper {

    /**
     * Set once per instance from the running API level; it gates the direct WebView calls as well
     * as the zoom-control setting.
     */
    private boolean supportsZoomControl = Build.VERSION.SDK_INT >= 11;

    public interface DestroyCallback {
        void onDestroyed();
    }

    /**
     * Calls a public no-argument WebView method by name; any Error or Exception, such as one for a
     * missing method, is ignored.
     */
    private void invokeWebViewMethod(WebView webView, String method) {
        try {
            Class<?> webViewClass = Class.forName("android.webkit.WebView");
            webViewClass.getMethod(method, (Class[])null).invoke(webView, (Object[])null);
        } catch(Error e) {
            // do nothing
        } catch(Exception e) {
            // do nothing
        }
    }

    public void destroyWebView(Handler handler, WebView webView, DestroyCallback callback) {
        // Returns without calling back when there is no WebView or it has no settings.
        if (webView == null || webView.getSettings() == null) {
            return;
        }

        if (supportsZoomControl) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        // hide webview first
        webView.setVisibility(View.GONE);

        // invoke onDestroy() method
        invokeLifecycle(webView, "onDestroy");

        // closed callback
        if (callback != null) {
            callback.onDestroyed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applyDefaultSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    public void invokeLifecycle(WebView webView, String method) {
        if (webView == null) {
            return;
        }

        // From API 11 upward, method names other than these three are ignored.
        if (supportsZoomControl) {
            if (method.equals("onResume")) {
                webView.onResume();
            } else if (method.equals("onPause")) {
                webView.onPause();
            } else if (method.equals("onDestroy")) {
                // The cache and history are cleared and the view is detached from its parent
                // before destroy, since a destroyed WebView cannot be used.
                webView.clearCache(true);
                ViewGroup superView = (ViewGroup)webView.getParent();
                if (superView != null) {
                    superView.removeView(webView);
                }
                webView.clearHistory();
                webView.destroy();
            }
        } else {
            invokeWebViewMethod(webView, method);
        }
    }

    public void allowFileAccess(WebSettings mSettings) {
        mSettings.setAllowFileAccess(true);
        mSettings.setAllowContentAccess(true);
        // From API 16, scripts in file URLs get no access to other files or origins; from API 17,
        // media may play without a user gesture.
        if(Build.VERSION.SDK_INT >= 16) {
            mSettings.setAllowFileAccessFromFileURLs(false);
            mSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= 17) {
            mSettings.setMediaPlaybackRequiresUserGesture(false);
        }
    }
}
