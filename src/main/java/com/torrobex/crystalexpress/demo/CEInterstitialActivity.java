/*
 * Shows a cover screen and, one second after each start, requests the "OPEN_SPLASH" interstitial,
 * which it shows as soon as it loads. Pausing cancels a request that has not started yet, and the
 * next start posts it again. A load error or a dismissal destroys the ad and moves on to
 * CEStreamActivity, as does the back key. Each of these paths finishes this activity. The
 * application class excludes this activity from its own foreground splash ad, so only this ad
 * appears here.
 */
package com.torrobex.crystalexpress.demo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.crystalexpress.demo.util.ContentDimens;
import com.torrobex.sdk.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InterstitialAd;

public class CEInterstitialActivity extends AdDemoActivity {

    /**
     * Shows a cover screen, loads an interstitial ad and shows it as soon as
     * it is loaded, then opens the stream activity
     */

    private Handler handler = null;
    private Class<CEStreamActivity> streamActivityClass = CEStreamActivity.class;
    /**
     * Read from preferences in applyAdSettings and passed to the ad before it loads.
     */
    private boolean autoCloseWhenEngaged = false;

    private Runnable showAdTask = new Runnable() {
        @Override
        public void run() {
            // Skips the request when the inherited isInterstitialShown() reports that the ad is
            // already on screen, such as when the task is posted again on a later start.
            if (!isInterstitialShown()) {
                interstitialAd = new InterstitialAd(CEInterstitialActivity.this, // Hint: use this interstitial placement ID to get interstitial AD
                        "OPEN_SPLASH");
                // If no ad object is available, the user goes straight to the stream screen
                // instead of waiting on the cover.
                if (interstitialAd != null) {
                    interstitialAd.setAutoCloseWhenEngaged(autoCloseWhenEngaged);
                    interstitialAd.setAdListener(new InterstitialAd.InterstitialAdListener() {
                        @Override
                        public void onAdClicked(Ad ad) {
                            // Ad click callback
                        }

                        @Override
                        public void onAdImpression(Ad ad) {
                            // Ad impressed callback
                        }

                        // No check is made here; show() is called for whichever ad has just
                        // loaded.
                        @Override
                        public void onAdLoaded(Ad ad) {
                            // interstitial AD will be shown instantly after Ad loaded
                            interstitialAd.show(R.anim.slide_in_from_bottom,
                                    R.anim.no_animation);
                        }

                        @Override
                        public void onAdMute(Ad ad) {
                            // Ad mute callback
                        }

                        @Override
                        public void onAdUnmute(Ad ad) {
                            // Ad unmute callback
                        }

                        // Whether the request failed or the user dismissed the ad, the ad is torn
                        // down first and then the stream screen replaces this one.
                        @Override
                        public void onError(Ad ad, AdError arg1) {
                            // Ad loading error callback
                            requestAdDestroy();
                            openStreamActivity();
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            // Interstitial Ad dismissed callback
                            requestAdDestroy();
                            openStreamActivity();
                        }

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            // Interstitial Ad displayed callback
                        }

                        @Override
                        public void onVideoEnd(Ad ad) {
                            // video end callback
                        }

                        @Override
                        public void onVideoProgress(Ad ad, int currentMs, int durationMs) {
                            // video progress callback
                        }

                        @Override
                        public void onVideoStart(Ad ad) {
                            // video start callback
                        }
                    });

                    interstitialAd.loadAd();
                } else {
                    openStreamActivity();
                }
            }
        }
    };

    /**
     * Reached from the error, dismissal and back-key paths. Because it is synchronized on the
     * activity, two of these calls cannot run its body at the same moment.
     */
    private synchronized void openStreamActivity() {
        Intent i = new Intent();
        i.setClass(CEInterstitialActivity.this, streamActivityClass);
        startActivity(i);
        finish();
    }

    @Override
    protected void applyAdSettings() {
        super.applyAdSettings();
        autoCloseWhenEngaged = preferences.getBoolean("INTERSTITIAL_AUTO_CLOSE_WHEN_ENGAGE", false);
    }

    /**
     * The root shows the cover drawable; the logo view is an empty, sized placeholder placed at
     * the top center with id 400.
     */
    public RelativeLayout buildLayout() {
        RelativeLayout.LayoutParams rly = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ContentDimens dimens = ContentDimens.getInstance(this);

        RelativeLayout rootView = new RelativeLayout(this);
        rootView.setLayoutParams(rly);
        rootView.setBackgroundResource(R.drawable.ce_cover);
        rootView.setFocusableInTouchMode(true);

        RelativeLayout.LayoutParams lyLogo = new RelativeLayout.LayoutParams(dimens.get(ContentDimens.DimenKey.SIDE_WIDTH),
                dimens.get(ContentDimens.DimenKey.LOGO_HEIGHT));
        lyLogo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lyLogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lyLogo.topMargin = dimens.get(ContentDimens.DimenKey.LOGO_MARGIN_TOP);
        View viewLogo = new View(this);
        viewLogo.setLayoutParams(lyLogo);
        viewLogo.setId(400);
        rootView.addView(viewLogo);

        return rootView;
    }

    @Override
    public void onBackPressed() {
        openStreamActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the task can be posted in onStart, so autoCloseWhenEngaged holds the
        // preference value when the ad is created.
        applyAdSettings();

        setContentView(buildLayout());

        // Created here, before onStart and onPause use it.
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a delayed request that has not run yet, so no ad is created while the screen is
        // in the background.
        handler.removeCallbacks(showAdTask);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted on every start, so returning to this screen retries the request after 1000 ms.
        handler.postDelayed(showAdTask, 1000);
    }
}
