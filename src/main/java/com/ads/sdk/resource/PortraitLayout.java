/*
 * Gives pixel sizes for portrait full-screen layouts by scaling each key's base size through
 * LayoutConfig, whose width and height already come as the short and the long side.
 */
package com.ads.sdk.resource;

import android.content.Context;

/** Layout sizes in px for full-screen portrait layouts (splash, interstitial). */
public class PortraitLayout {
    public enum LayoutParamKey {
        CONTENT_WIDTH(720), CONTENT_HEIGHT(1080), G_SKIP_WIDTH(120), G_SKIP_HEIGHT(56),
        AD_SPONSOR_ICON_W(60), AD_SPONSOR_ICON_H(24), AD_SPONSOR_ICON_MG(8),
        PANORAMIC_ACTION_BUTTOM_WIDTH(240), PANORAMIC_ACTION_BUTTOM_HEIGHT(64), PANORAMIC_CLOSE_SIZE(56);

        final int base;

        LayoutParamKey(int base) {
            this.base = base;
        }
    }

    private final LayoutConfig screen;

    private PortraitLayout(Context context) {
        screen = LayoutConfig.getInstance(context);
    }

    public static PortraitLayout getInstance(Context context) {
        return new PortraitLayout(context);
    }

    /**
     * Every key scales with the short side, the heights too: CONTENT_HEIGHT 1080 on a 1080 px
     * short side comes out as 1620 px.
     */
    public int getDimension(LayoutParamKey key) {
        return screen.scale(key.base);
    }

    /** The full screen's width in portrait: the short side. */
    public int getWidth() {
        return screen.getScreenWidth();
    }

    /**
     * The long side.
     */
    public int getHeight() {
        return screen.getScreenHeight();
    }
}
