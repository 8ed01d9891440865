/*
 * Sends SDK messages to Android's Log, gated by a global debug flag or a local switch.
 */
package com.torrobex.sdk.log;

import android.util.Log;

public class SdkLogger {
    private static String logTag = "<tag unset>";
    private static boolean enabled = false;

    /**
     * Skips String.format when there are no arguments, so a bare percent sign can't throw.
     */
    private static final String format(String base, Object... args) {
        return args == null || args.length <= 0 ? base : String.format(base, args);
    }

    public static void logVerbose(String tag, String baseString, Object... args) {
        // The global flag wins; the local switch is checked only when it is off.
        if (com.ads.sdk.config.AdConfig.debugEnabled) {
            Log.v(logTag, format(baseString, args));
        } else {
            if (SdkLogger.enabled) {
                Log.v(tag, "[AdSdk]" + tag + "@" + format(baseString, args));
            }
        }
    }

    /**
     * setEnabled does not affect error logging.
     */
    public static void logError(Throwable tr) {
        if (com.ads.sdk.config.AdConfig.debugEnabled) {
            Log.e(logTag, tr.toString(), tr);
        }
    }

    public static void setEnabled(boolean enabled) {
        SdkLogger.enabled = enabled;
    }
}
