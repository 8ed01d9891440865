/*
 * Gives the host app static calls, each of which fetches the engine through AdManager.getInstance
 * with the given context and passes the work on; this class keeps no state of its own. Ad loading
 * goes through the engine's PreloadManager, either right away or with a listener. Calls about ad
 * views inside a list go to the StreamViewHelper cache, grouped by the helper key that a
 * StreamHelper owns. The stream range getters fall back to fixed values when the engine has no
 * info for a placement.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ad.stream.StreamViewHelper;
import com.ads.sdk.config.AppConfig;
import com.ads.sdk.model.AdInfo;

import java.util.List;

/** The SDK's entry point for the host app. */
public class I2WAPI {
    /** Starts the SDK once; later calls do nothing. The last flag is false at every caller. */
    public static void init(Context context, boolean testMode, boolean unused) {
        // Only the context and testMode reach the engine; the third flag is dropped.
        AdManager.init(context, testMode);
    }

    public static void onActivityResume(Activity activity) {
        AdManager.getInstance(activity).onActivityResume(activity);
    }

    public static void onActivityPause(Activity activity) {
        AdManager.getInstance(activity).onActivityPause(activity);
    }

    /** The periodic background fetch that the SDK's alarm starts. */
    public static void triggerBackgroundFetch(Context appCtx) {
        AdManager.getInstance(appCtx).triggerBackgroundFetch();
    }

    public static void setAudienceTargetingTags(Context context, List<String> tags) {
        AdManager.getInstance(context).setAudienceTargetingTags(tags);
    }

    /** With a listener, the app takes the ad's landing page URLs; null gives them back to the SDK. */
    public static void setAdUrlLoadingListener(Context appCtx, AdUrlLoadingListener listener) {
        AdManager.getInstance(appCtx).setAdUrlLoadingListener(listener);
    }

    /** Whether the SDK serves ads now: it is not shut down, nor has the serving config turned serving off. */
    public static boolean isAdServing(Context context) {
        AppConfig app = AdManager.getInstance(context).getAppConfig();
        // A missing config counts as enabled, so before any config arrives this is true unless the
        // engine is shut down. A config with enabled set to false makes it false.
        return !AdManager.getInstance(context).isShutDown() && (app == null || app.isEnabled());
    }

    public static boolean isRequestInGuardTime(Context context, String placement) {
        return AdManager.getInstance(context).isInGuardTime(placement);
    }

    /** The least number of rows between two ads of a stream placement; 7 by default. */
    public static int getServingFreq(Context context, String placement) {
        AdInfo info = AdManager.getInstance(context).getAdInfo(placement);
        // The default covers any placement the engine has no AdInfo for.
        return info != null ? info.getServingFreq() : 7;
    }

    /** The first 1-based row a stream placement may put an ad at; 2 by default. */
    public static int getMinStreamPos(Context context, String placement) {
        AdInfo info = AdManager.getInstance(context).getAdInfo(placement);
        return info != null ? info.getMinStreamPos() : 2;
    }

    /** The last 1-based row a stream placement may put an ad at; 1000000 by default. */
    public static int getMaxStreamPos(Context context, String placement) {
        AdInfo info = AdManager.getInstance(context).getAdInfo(placement);
        return info != null ? info.getMaxStreamPos() : 1000000;
    }

    /** The placement's ad (an AdSlot) now, or null. */
    public static Object requestADProfile(Context context, String helperKey, String placement, int adPlace) {
        // Passes no listener and a fresh ResultHolder that is never read afterwards, so only the
        // return value carries the outcome.
        return AdManager.getInstance(context).getPreloadManager().loadAdSync(helperKey, placement, adPlace, null, new PreloadManager.ResultHolder());
    }

    /** The placement's ad, given later to the listener under helperKey. */
    public static void requestADProfile(Context context, String helperKey, String placement, int adPlace,
                                        ADHelperListener listener, long timeout, RequestInfo info) {
        // The timeout and RequestInfo go straight to the engine; the argument between the listener
        // and the timeout is always null here.
        AdManager.getInstance(context).getPreloadManager().loadAdWithListener(helperKey, placement, adPlace, listener, null, timeout, info);
    }

    public static List<InstreamADView> getVisibleStreamView(Context context, String helperKey, int first, int last) {
        // first and last give the visible range of the list that the helper key names.
        return StreamViewHelper.getCache(context).collectVisible(helperKey, first, last);
    }

    public static void stopInvisibleStreamViews(Context context, String helperKey, int first, int last) {
        // Takes the same range arguments as getVisibleStreamView.
        StreamViewHelper.getCache(context).hideNonVisible(helperKey, first, last);
    }

    public static void registerStreamHelper(Context context, StreamHelper helper) {
        StreamViewHelper.getCache(context).registerHelper(helper);
    }

    /** -2 for a row holding one of the helper's ad views, -1 otherwise. */
    public static int getItemViewType(Context context, String helperKey, int position) {
        return StreamViewHelper.getCache(context).lookupStatus(helperKey, position);
    }

    public static void resetStreamAd(Context context, String helperKey) {
        StreamViewHelper.getCache(context).releaseKey(helperKey);
    }
}
