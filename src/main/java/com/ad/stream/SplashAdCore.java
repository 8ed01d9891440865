/*
 * Loads one splash ad and shows it in SplashAdActivity. setup resolves a placement, and load
 * requests its slot from PreloadManager. Every result goes to the SplashAdListener through post,
 * which runs it on the main looper and drops it if the listener is gone by then. show registers
 * closeWatcher with AdManager before starting the activity, and the activity's dismissed event
 * clears showing and triggers onClosed. release unregisters the watcher and clears the listener,
 * slot and context.
 */
package com.ad.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.util.AdLogger;
import com.torrobex.sdk.ActivityType;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.SplashAdActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The splash ad: setup loads the ad of the placement its content names, show puts it in
 * SplashAdActivity, and the listener hears onLoaded or onLoadFailed, then onClosed when the
 * activity ends. Listener calls come on the main thread.
 */
public class SplashAdCore extends AdBase {
    private final ActivityType activityType;
    private final Handler mainHandler;
    private SplashAD.SplashAdListener listener = null;
    /**
     * True from show until the activity is dismissed; it blocks a second show and gates close and
     * the watcher.
     */
    private boolean showing = false;

    public SplashAdCore(Context context, ActivityType activityType) {
        this.context = context;
        this.tracker = AdManager.getInstance(context);
        this.activityType = activityType;
        // Bound to the context's main looper, so every listener call posted through it runs there.
        this.mainHandler = new Handler(context.getMainLooper());
        this.place = 1;
        this.sessionKey = this.tracker.getSessionKey();
        this.testMode = this.tracker.isTestMode();
    }

    public void setListener(SplashAD.SplashAdListener listener) {
        this.listener = listener;
    }

    public void setLoadFailed() {
        // Posted, so it may be called from any thread; nothing happens if no listener is set when
        // it runs.
        post(new Runnable() {
            public void run() {
                listener.onLoadFailed();
            }
        });
    }

    /**
     * content is the splash's placement id. The other arguments describe a host's own content and
     * are not needed to show an ad.
     */
    public void setup(Object content, String rcType, String flickrSize, boolean hasBackground, String serverType) {
        load(String.valueOf(content));
    }

    /**
     * A single-offer splash shows one ad: that of the first placement in content.
     */
    public void setup(ArrayList<Object> content, List<String> orderedImageSizes, String[] villeOfferUrls, String[] villeClickUrls) {
        // A null or empty list fails at once without a request.
        if (content == null || content.isEmpty()) {
            setLoadFailed();
        } else {
            setup(content.get(0), null, null, false, null);
        }
    }

    private void load(String placement) {
        // After release the context is null, so loads stop here without any callback.
        if (context == null) {
            return;
        }
        placementId = placement;
        AdInfo info = tracker.getAdInfo(placementId);
        // An empty group is stored when the placement has no info, so show never sends a null
        // PLACEMENT_GROUP.
        placementGroup = (info != null) ? info.getGroupKey() : "";
        tracker.registerPlacement(placementId);
        // Cleared first, so a failed load leaves nothing for show to use.
        adPackage = null;
        token = tracker.getSessionKey();
        final long startTime = SystemClock.elapsedRealtime();
        // These two cases fail without calling reportRequest.
        if (tracker.isShutDown() || tracker.isInGuardTime(placementId)) {
            AdLogger.verbose("SPLASH_AD", this + "SDK hibernate or request in guard time");
            setLoadFailed();
            return;
        }
        // Example: session key "s1" and placement "p9" give "s1_p9_1".
        String key = sessionKey + "_" + placementId + "_" + place;
        // The request always uses a 60000 ms timeout.
        tracker.getPreloadManager().loadAd(key, placementId, place, new PreloadManager.AdCallback() {
            public void onReady(AdSlot slot) {
                adPackage = slot;
                // The serial number is taken when the result arrives, not when the request is
                // made.
                reportRequest(1, startTime, tracker.nextSerialNumber(placementId), tracker.getAppSessionId());
                post(new Runnable() {
                    public void run() {
                        listener.onLoaded();
                    }
                });
            }

            public void onFailed(int result) {
                reportRequest(result, startTime, tracker.nextSerialNumber(placementId), tracker.getAppSessionId());
                setLoadFailed();
            }
        }, null, 60000L);
    }

    private void post(final Runnable call) {
        mainHandler.post(new Runnable() {
            public void run() {
                // The check runs on the main thread at delivery time, so a release between posting
                // and running silences the call.
                if (listener != null) {
                    call.run();
                }
            }
        });
    }

    public void show() {
        show(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, 0);
    }

    /**
     * rotation is an ActivityInfo.SCREEN_ORIENTATION_* value; the splash closes after seconds
     * (never when 0), on back, on a click, or on close. Does nothing until the ad has loaded.
     */
    public void show(int rotation, int seconds) {
        // A second show while one is on screen is ignored.
        if (adPackage == null || context == null || showing) {
            return;
        }
        showing = true;
        // Registered right before startActivity, so it is the last listener, the one the activity
        // delegate keeps in onCreate.
        tracker.registerListener(closeWatcher);
        Intent intent = new Intent(context, SplashAdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle b = new Bundle();
        b.putInt("ACTIVITY_TYPE", activityType.ordinal());
        b.putString("PROFILE", adPackage.toString());
        b.putString("PLACEMENT", placementId);
        b.putString("TOKEN", token);
        // Always 1, so a click on a splash closes it.
        b.putInt("IS_AUTO_CLOSE_WHEN_ENGAGED", 1);
        b.putString("PLACEMENT_GROUP", placementGroup);
        // ROTATION and SECONDS are read by SplashAdHelper for the orientation and the timed close.
        b.putInt("ROTATION", rotation);
        b.putInt("SECONDS", seconds);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    public void close(Context context) {
        Object activity = AdManager.getInstance(context).getActivity();
        // Finishes only while this splash is showing; the context argument is used only to reach
        // AdManager.
        if (showing && activity != null) {
            ((AdActivity.Controller) activity).finish();
        }
    }

    public void release() {
        if (context != null) {
            // Guarded on context, so a repeated release skips the unregister.
            tracker.unregisterListener(closeWatcher);
        }
        listener = null;
        adPackage = null;
        context = null;
    }

    /** Hears the end of the full-screen ad activity. */
    private final InterstitialAd.__InterstitialAdListener closeWatcher = new InterstitialAd.__InterstitialAdListener() {
        public void onInterstitialDismissed() {
            // The showing check makes onClosed fire once, and the watcher unregisters itself so
            // later dismissals don't reach it.
            if (showing) {
                showing = false;
                tracker.unregisterListener(this);
                post(new Runnable() {
                    public void run() {
                        listener.onClosed();
                    }
                });
            }
        }

        // Only the dismissal matters here; the other callbacks are left empty.
        public void onError(AdError error) {
        }

        public void onAdLoaded() {
        }

        public void onAdClicked() {
        }

        public void onAdImpression() {
        }

        public void onAdMute() {
        }

        public void onAdUnmute() {
        }

        public void onInterstitialDisplayed() {
        }

        public void onVideoStart() {
        }

        public void onVideoProgress(int curSec, int totalSec) {
        }

        public void onVideoEnd() {
        }
    };
}
