/*
 * Keeps a running count of live activities through lifecycle callbacks and requests a foreground
 * splash interstitial on the activity that resumes after a cold start. onActivityStarted and
 * onActivityResumed each add one to activityCount, and paused and stopped each subtract one, so
 * the count reaches zero only when no activity is started. When it hits zero, backgroundCheck runs
 * 2000 ms later; if nothing has resumed by then, it sets coldStart and drops any pending ad that
 * is not being shown. The ad is requested 1000 ms after the resume and is shown only if the same
 * activity is still current and not finishing.
 */
package com.torrobex.crystalexpress.demo;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.torrobex.sdk.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.WebViewActivity;

public class BaseApplication extends Application {

    /**
     * Assigned in onCreate and used there to register the lifecycle callbacks.
     */
    private static BaseApplication instance = null;
    /**
     * Activity lifecycle callbacks exist from API level 14, so on older devices nothing is tracked
     * and no splash ad is ever requested.
     */
    private static final boolean lifecycleCallbacksSupported = Build.VERSION.SDK_INT >= 14;

    /**
     * Activities on which the splash ad is never requested: the demo's own interstitial screen and
     * the SDK's web view screen.
     */
    private static final String[] excludedActivityNames = {
        CEInterstitialActivity.class.getName(),
        WebViewActivity.class.getName()
    };

    /**
     * Started plus resumed activities, so one activity in the foreground counts as 2 and zero
     * means no activity is started.
     */
    private int activityCount = 0;
    private String currentActivityName = null;
    private Handler handler = null;
    /**
     * True at launch and after backgroundCheck finds no activity; the next resume consumes it and
     * clears it before requesting the ad.
     */
    private boolean coldStart = true;
    /**
     * Set just before show() and cleared in onInterstitialDisplayed; while it is true,
     * backgroundCheck does not destroy the ad.
     */
    private boolean adDisplaying = false;
    private InterstitialAd interstitialAd = null;

    protected SharedPreferences preferences = null;

    /**
     * Only a drop to zero schedules the check. Removing the callback first keeps a single pending
     * check, and the 2000 ms restarts from the latest pause or stop.
     */
    private void scheduleBackgroundCheck() {
        if (handler != null) {
            if (activityCount == 0) {
                handler.removeCallbacks(backgroundCheck);
                handler.postDelayed(backgroundCheck, 2000);
            }
        }
    }

    private Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            // Example: the user leaves the app, so pause brings the count from 2 to 1, stop brings
            // it to 0, and the check is posted. If no activity resumes within 2000 ms, coldStart
            // becomes true and the next resume requests a splash ad. A resume in that window
            // removes this callback.
            coldStart = (activityCount == 0);
            if (!adDisplaying) {
                // no activity is showing the splash ad, so drop any pending one
                releaseAd();
            }
        }
    };

    /**
     * Does nothing while an ad object already exists, or when the activity is an excluded one.
     */
    private void showSplashAd(final Activity activity) {
        if (null == interstitialAd) {
            for (String excludedName : excludedActivityNames) {
                if (excludedName.equals(activity.getClass().getName())) {
                    return;
                }
            }
            // The ad is created 1000 ms later against the activity captured here, which may have
            // changed by then.
            if (null != handler) {
                // request the ad after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd = new InterstitialAd(activity,
                                "OPEN_SPLASH_FOREGROUND");
                        if (interstitialAd != null) {
                            interstitialAd.setAdListener(new InterstitialAd.InterstitialAdListener() {
                                @Override
                                public void onAdClicked(Ad ad) {
                                    // Ad click callback
                                }

                                @Override
                                public void onAdImpression(Ad ad) {
                                    // Ad impressed callback
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    // Ignores callbacks from an ad that has since been released or
                                    // replaced by a newer request.
                                    if (interstitialAd == null) {
                                        return;
                                    }
                                    if ((interstitialAd != ad)) {
                                        return;
                                    }
                                    // Drops the ad instead of showing it when no activity is
                                    // started, when the requesting activity is finishing, or when
                                    // another activity has become current since the request.
                                    if (activityCount == 0) {
                                        releaseAd();
                                    } else if (activity == null || activity.isFinishing()) {
                                        releaseAd();
                                    } else if (!currentActivityName.equals(activity.getClass()
                                            .getName())) {
                                        releaseAd();
                                    } else if (interstitialAd != null) {
                                        adDisplaying = true;
                                        interstitialAd.show(R.anim.slide_in_from_bottom,
                                                R.anim.no_animation);
                                    }
                                }

                                @Override
                                public void onAdMute(Ad ad) {
                                    // Ad mute callback
                                }

                                @Override
                                public void onAdUnmute(Ad ad) {
                                    // Ad unmute callback
                                }

                                @Override
                                public void onError(Ad ad, AdError arg1) {
                                    // Releasing on error clears interstitialAd, so the next cold
                                    // start can request a new ad.
                                    releaseAd();
                                }

                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    // Interstitial Ad dismissed callback
                                }

                                @Override
                                public void onInterstitialDisplayed(Ad ad) {
                                    // Once the ad has displayed, the flag is cleared and the ad
                                    // object is released, so interstitialAd is null again.
                                    adDisplaying = false;
                                    releaseAd();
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
                        }
                    }
                }, 1000);
            }
        }
    }

    private void releaseAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so every delayed runnable above runs on the main
        // looper; the other code checks it against null.
        handler = new Handler();
        instance = this;
        preferences = getSharedPreferences("appdemo_preferences", MODE_PRIVATE);
        if (lifecycleCallbacksSupported) {
            instance.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Call this method in ActivityLifeCycle callback to initialize an
                    // CrystalExpressAD SDK instance
                    I2WAPI.init(activity, preferences.getBoolean("IS_TEST_MODE", false), false);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // no-op
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Call this method in ActivityLifeCycle callback to tell AD SDK an user's
                    // activity lifecycle
                    I2WAPI.onActivityPause(activity);
                    // Paired with the increment in onActivityResumed.
                    activityCount--;
                    scheduleBackgroundCheck();
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Call this method in ActivityLifeCycle callback to tell AD SDK an user's
                    // activity lifecycle
                    I2WAPI.onActivityResume(activity);
                    activityCount++;
                    // Recorded before showSplashAd, so onAdLoaded can compare it with the activity
                    // that requested the ad.
                    currentActivityName = activity.getClass().getName();
                    if (null != handler) {
                        // A resume cancels any pending background check, so a quick switch between
                        // activities, or a return within 2000 ms, does not count as a cold start.
                        handler.removeCallbacks(backgroundCheck);
                    }
                    if (coldStart) {
                        coldStart = false;
                        showSplashAd(activity);
                    }

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity,
                        Bundle outState) {
                    // no-op
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Paired with the decrement in onActivityStopped.
                    activityCount++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activityCount--;
                    scheduleBackgroundCheck();
                }
            });
        }
    }
}
