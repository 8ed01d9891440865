/*
 * Runs a full-screen ad inside a host activity that forwards its lifecycle calls here. onCreate
 * rebuilds the slot from the intent extras and asks the player factory for a view wired to
 * eventListener. It then mounts that view in a new RelativeLayout and registers this delegate with
 * AdManager as the current activity; the activity finishes at once if no view results. The view's
 * events flow back through eventListener into AdBase tracking and then to the captured listener.
 * onDestroy tears the view down, clears AdManager's activity only while it still points here, and
 * sends onInterstitialDismissed once.
 */
package com.ad.stream;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.ad.stream.model.format.CreativeType;
import com.ad.stream.model.option.AdOption;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.util.AdLogger;
import com.adsdk.core.config.dismiss.DismissSettingProvider;
import com.adsdk.core.config.dismiss.DismissRecord;
import com.torrobex.sdk.InterstitialAd;

import org.json.JSONObject;

import java.util.List;

/**
 * The full-screen ad activity's work: it builds the view of the slot it was started with, tracks
 * the view's events and tells the listener of its ad of them, and finishes the activity on a
 * dismissal (the slot's dismiss time), a click when asked to close on engagement, or back.
 */
public class InterstitialActivityDelegate implements AdActivity.Controller, DismissSettingProvider {
    /**
     * The host activity: onCreate reads its intent, and every close path ends in its finish().
     */
    protected final Activity activity;
    /** The slot's tracking, as the other ad controllers do it. */
    private final AdBase ad = new AdBase() {
    };
    /**
     * Read from the 1/0 extra; when true, any click finishes the activity.
     */
    private boolean autoCloseWhenEngaged;
    /**
     * Guards onDestroy so the dismissed callback is sent at most once per delegate.
     */
    private boolean closed;
    /** The listener registered by the show() that started this activity: the last one registered. */
    private List<InterstitialAd.__InterstitialAdListener> listeners;

    public InterstitialActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        ad.context = activity;
        ad.tracker = AdManager.getInstance(activity);
        listeners = ad.tracker.getListeners();
        // Keeps only the final element, as a view of the tracker's list. For example, size 3 gives
        // subList(2, 3). An empty list gives subList(0, 0), so no listener is ever notified.
        listeners = listeners.subList(Math.max(0, listeners.size() - 1), listeners.size());
        Bundle extras = activity.getIntent().getExtras();
        // A missing or unparsable PROFILE is only logged and leaves adPackage null, which sends
        // the activity to finish below.
        try {
            ad.adPackage = AdSlot.parse(new JSONObject(extras.getString("PROFILE")));
        } catch (Exception e) {
            AdLogger.error(e);
        }
        ad.placementId = extras.getString("PLACEMENT");
        ad.token = extras.getString("TOKEN");
        ad.placementGroup = extras.getString("PLACEMENT_GROUP");
        // Any value other than 1, including an absent key read as 0, turns auto close off.
        autoCloseWhenEngaged = extras.getInt("IS_AUTO_CLOSE_WHEN_ENGAGED") == 1;
        // The view gets eventListener at creation, so even its first events reach this delegate.
        ad.adView = ad.adPackage == null ? null
                : AdPlayerFactory.forFormat(ad.adPackage.getFormat()).createAd(activity, AdType.SPLASH, ad.adPackage, eventListener);
        // The early return comes before setActivity, so onDestroy later leaves the tracker's
        // activity alone, though it still sends the dismissed callback.
        if (ad.adView == null) {
            finish();
            return;
        }
        // Lets close() on the ad objects find this delegate through AdManager.getActivity() and
        // finish it.
        ad.tracker.setActivity(this);
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        ad.adView.setActivity(activity);
        ad.adView.setPlacementId(ad.placementId);
        // A panorama opened full screen gets back the tracker its card registered under the token.
        ad.adView.setAdUnitId(ad.token);
        ad.adView.setAdCallback(this);
        ad.adView.attachToLayout(container);
        // Displayed is sent only after the view is attached, and never on the early finish path.
        for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
            listener.onInterstitialDisplayed();
        }
    }

    /**
     * show and hide follow the activity's visibility; both are skipped when onCreate ended without
     * a view.
     */
    public void onResume() {
        if (ad.adView != null) {
            ad.adView.show();
        }
    }

    public void onPause() {
        if (ad.adView != null) {
            ad.adView.hide();
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (ad.adView != null) {
            ad.adView.destroy();
        }
        // The identity check keeps a newer ad activity, registered in the meantime, from being
        // cleared.
        if (ad.tracker != null && ad.tracker.getActivity() == this) {
            ad.tracker.setActivity(null);
        }
        if (!closed) {
            closed = true;
            for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                listener.onInterstitialDismissed();
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Back only finishes; the dismissed callback then comes from onDestroy.
     */
    public void onBackPressed() {
        finish();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (ad.adView != null) {
            ad.adView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void finish() {
        activity.finish();
    }

    /**
     * Every notification goes through here, so all of them use the single-listener view taken in
     * onCreate.
     */
    private List<InterstitialAd.__InterstitialAdListener> listeners() {
        return listeners;
    }

    /** The view's dismiss setting is the slot's dismiss time, whatever the creative type; -1 when none. */
    public DismissRecord find(CreativeType creativeType) {
        DismissRecord record = new DismissRecord();
        record.action = AdSlot.Action.DISMISS;
        // The option value is cast to long; without the option, the record's value keeps whatever
        // DismissRecord starts with. Example: a DISMISS_TIME of 5 gives action DISMISS, value 5.
        if (ad.adPackage.hasOption(AdOption.DISMISS_TIME)) {
            record.value = (long) ad.adPackage.getOption(AdOption.DISMISS_TIME);
        }
        return record;
    }

    /**
     * Tracking calls go to the AdBase instance. For impression, click, mute and unmute, the
     * listener is told only when the matching AdBase method returns true.
     */
    private final AdFactory.AdEventListener eventListener = new AdFactory.AdEventListener() {
        public void onImpression(String url) {
            if (ad.onImpression(url)) {
                for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                    listener.onAdImpression();
                }
            }
        }

        public void onClick(String creativeId) {
            if (ad.onClick(creativeId)) {
                for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                    listener.onAdClicked();
                }
            }
            // The close follows tracking and notification, and it happens even when onClick
            // returned false.
            if (autoCloseWhenEngaged) {
                finish();
            }
        }

        public void onHide() {
        }

        public void onShow() {
        }

        // A dismissal from the view ends the activity the same way back does, and onDestroy then
        // reports it.
        public void onDismiss() {
            finish();
        }

        // onStart and onStop map to AdBase's prepare and release tracking, not to the activity
        // lifecycle.
        public void onStart() {
            ad.onPrepare();
        }

        public void onStop() {
            ad.onRelease();
        }

        public void onAdError(String message) {
            ad.onError(message);
        }

        // Video start, progress and end go to the listener as they are, with no AdBase tracking.
        public void onVideoStart() {
            for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                listener.onVideoStart();
            }
        }

        public void onVideoProgress(int current, int duration) {
            for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                listener.onVideoProgress(current, duration);
            }
        }

        public void onVideoEnd() {
            for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                listener.onVideoEnd();
            }
        }

        // The VAST quartile, progress, pause, resume, rewind and replay events reach only AdBase
        // tracking; the listener is not told.
        public void onVastVideoStart() {
            ad.onStart();
        }

        public void onVastVideoFirstQuartile() {
            ad.onFirstQuartile();
        }

        public void onVastVideoMidpoint() {
            ad.onMidpoint();
        }

        public void onVastVideoThirdQuartile() {
            ad.onThirdQuartile();
        }

        public void onVastVideoComplete() {
            ad.onComplete();
        }

        public void onVastVideoProgress(List<String> keys) {
            ad.onProgress(keys);
        }

        public void onVastVideoPause() {
            ad.onPause();
        }

        public void onVastVideoResume() {
            ad.onResume();
        }

        public void onUnmute(String creativeId) {
            if (ad.onUnmute(creativeId)) {
                for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                    listener.onAdUnmute();
                }
            }
        }

        public void onReplay(String creativeId) {
            ad.onReplay(creativeId);
        }

        public void onVastRewind() {
            ad.onRewind();
        }

        public void onMute(String creativeId) {
            if (ad.onMute(creativeId)) {
                for (InterstitialAd.__InterstitialAdListener listener : listeners()) {
                    listener.onAdMute();
                }
            }
        }

        // Render failures go down the same onError path as other errors, with a fixed message.
        public void onRenderError() {
            ad.onError("render error");
        }
    };
}
