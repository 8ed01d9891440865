/*
 * Stand-in for the viewability SDK, which is absent from this build. It is not part of the SDK;
 * stubs/moat is added as a main source root in pom.xml.
 */
package com.lannetro.cache;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.ads.sdk.model.AdSlot;

/**
 * Stand-in for the bridge to a third-party viewability SDK that is absent from this build: it
 * reports itself unavailable, so AdPlaybackTracker never builds one, and every call does nothing.
 */
public class MoatTracker implements AdPlaybackTracker.VideoTrackerListener {

    public MoatTracker(Activity activity, Handler handler, AdSlot adSlot, Object activityInfo, Object deviceInfo,
                       AdPlaybackTracker.AdType adType) {
    }

    public static boolean isAvailable() {
        return false;
    }

    public void setPlayerVolume(int position, double volume) {
    }

    public boolean isTracking() {
        return false;
    }

    public void setPlacement(String placement) {
    }

    public void setSourceUrl(String sourceUrl) {
    }

    public void attachView(View view) {
    }

    @Override
    public void onPause() {
    }

    public void startImageTracking() {
    }

    public void attachWebView(WebView webView) {
    }

    public void startWebViewTracking() {
    }

    public void flush() {
    }

    public void destroy() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int position) {
    }

    @Override
    public void onEnd(int position) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onVolume(int volume) {
    }

    @Override
    public void onSkip(int position) {
    }

    @Override
    public void onFullscreen(int position) {
    }

    @Override
    public void onExit(int position) {
    }
}
