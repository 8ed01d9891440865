/*
 * Nine callbacks follow one ad: load, impression, click, mute and unmute, errors, and video start,
 * progress (current of total) and end.
 */
package com.torrobex.sdk;

/**
 * The callbacks the ad controllers give the public ad wrappers, which add the ad and move them to
 * the main thread.
 */
public interface __AdListener {
    void onAdLoaded();

    void onAdImpression();

    void onAdClicked();

    void onAdMute();

    void onAdUnmute();

    void onError(AdError error);

    void onVideoStart();

    void onVideoProgress(int current, int total);

    void onVideoEnd();
}
