/*
 * Extends the full-screen ad delegate with an orientation, applied before the view is built, and a
 * main-thread timer that finishes the activity.
 */
package com.ad.stream;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torrobex.sdk.I2WAdEventDelegate;

/**
 * The splash activity's work: the full-screen ad's, in the orientation it was started with
 * ("ROTATION"), finishing the activity when its time ("SECONDS", none when 0) runs out.
 */
public class SplashAdHelper extends InterstitialActivityDelegate {
    private final Handler handler;
    private final Runnable timeUp = new Runnable() {
        public void run() {
            finish();
        }
    };

    public SplashAdHelper(android.app.Activity activity) {
        super(activity);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = activity.getIntent().getExtras();
        // Set before super.onCreate, so it applies before the ad view is built; a missing key
        // gives unspecified.
        activity.setRequestedOrientation(extras.getInt("ROTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        super.onCreate(savedInstanceState);
        int seconds = extras.getInt("SECONDS");
        if (seconds > 0) {
            // Example: SECONDS of 5 schedules finish after 5000 ms; the long multiply keeps large
            // values from overflowing int.
            handler.postDelayed(timeUp, seconds * 1000L);
        }
    }

    @Override
    public void onDestroy() {
        // Removing the pending close first keeps timeUp from calling finish after destruction.
        handler.removeCallbacks(timeUp);
        super.onDestroy();
    }

    /** A single-offer splash has no multi-offer events. */
    public I2WAdEventDelegate getMultiOfferDelegate() {
        return null;
    }
}
