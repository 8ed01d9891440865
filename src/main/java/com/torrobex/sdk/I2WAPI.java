package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;

import com.a.d.engine.AdManager;

import java.util.List;

/** The SDK's entry point for the host app. */
public class I2WAPI {
    /** Starts the SDK once; later calls do nothing. The last flag is false at every caller. */
    public static void init(Context context, boolean testMode, boolean unused) {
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
}
