package com.ads.util;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/** Screen facts read from the system resources, so that no Context is needed. */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Video campaigns are kept for devices with more than one core. */
    public static boolean isHighEndDevice() {
        return Runtime.getRuntime().availableProcessors() > 1;
    }

    /** Below Android 4.0 there is no TextureView for the SDK's players. */
    public static boolean isUnsupportedDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static JSONObject getScreenInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("width", getScreenWidth());
            info.put("height", getScreenHeight());
            info.put("density", metrics().density);
        } catch (JSONException e) {
            AdLogger.error(e);
        }
        return info;
    }
}
