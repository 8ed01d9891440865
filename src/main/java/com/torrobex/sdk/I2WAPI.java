package com.torrobex.sdk;

import android.content.Context;

import com.a.d.engine.AdManager;

/** The SDK's entry point for the host app. */
public class I2WAPI {
    /** The periodic background fetch that the SDK's alarm starts. */
    public static void triggerBackgroundFetch(Context appCtx) {
        AdManager.getInstance(appCtx).triggerBackgroundFetch();
    }
}
