/*
 * Gives pixel sizes for landscape full-screen layouts by scaling each key's base size through
 * LayoutConfig. It swaps that config's portrait width and height, so the width here is the long
 * side.
 */
package com.ads.sdk.resource;

import android.content.Context;

/** Layout sizes in px for full-screen landscape layouts. */
public class LandscapeLayout {
    public enum LandscapeParamKey {
        PANORAMIC_ACTION_BUTTOM_WIDTH(240), PANORAMIC_ACTION_BUTTOM_HEIGHT(64), PANORAMIC_CLOSE_SIZE(56),
        APP_VIDEO_INSTALL_WIDTH(240), APP_VIDEO_INSTALL_HEIGHT(72), APP_VIDEO_INSTALL_MARGIN(24);

        final int base;

        LandscapeParamKey(int base) {
            this.base = base;
        }
    }

    private final LayoutConfig screen;

    private LandscapeLayout(Context context) {
        screen = LayoutConfig.getInstance(context);
    }

    public static LandscapeLayout getInstance(Context context) {
        return new LandscapeLayout(context);
    }

    /**
     * Scales by the short side over 720: on a 1080 px short side, PANORAMIC_CLOSE_SIZE 56 becomes
     * 84.
     */
    public int getDimension(LandscapeParamKey key) {
        return screen.scale(key.base);
    }

    /** The full screen's width in landscape: the long side. */
    public int getWidth() {
        return screen.getScreenHeight();
    }

    /**
     * The short side, because LayoutConfig stores its height as the long side.
     */
    public int getHeight() {
        return screen.getScreenWidth();
    }
}
