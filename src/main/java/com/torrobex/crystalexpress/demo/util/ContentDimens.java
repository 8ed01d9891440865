/*
 * Turns each DimenKey's design size into pixels once, on the first getInstance call, and keeps the
 * results in an EnumMap for lookup. Later calls return that same instance whatever context they
 * pass, so a later change of screen size is not picked up.
 */
package com.torrobex.crystalexpress.demo.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.EnumMap;
import java.util.Map;

/**
 * The demo's layout sizes in pixels, drawn for a 720-pixel-wide portrait screen and scaled to the
 * width of this one.
 */
public class ContentDimens {
    public enum DimenKey {
        CONTENT_TITLE_HEIGHT(96),
        CONTENT_TITLE_BACK_SIZE(72),
        SIDE_WIDTH(360),
        LOGO_HEIGHT(120),
        LOGO_MARGIN_TOP(160),
        CONTENT_IMAGE_HEIGHT(400),
        CONTENT_TEXT_AREA_MARGIN_TOP(32),
        CONTENT_TEXT_MARGIN_LEFT_RIGHT(36),
        CONTENT_TEXT_SIZE(34),
        CONTENT_TEXT_LINE_SPACING(12),
        CONTENT_RELATIVE_IMAGE_HEIGHT(300);

        private final int designSize;

        DimenKey(int designSize) {
            this.designSize = designSize;
        }
    }

    private static final int DESIGN_WIDTH = 720;
    private static ContentDimens instance;

    private final Map<DimenKey, Integer> sizes = new EnumMap<DimenKey, Integer>(DimenKey.class);

    private ContentDimens(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is used, so starting in landscape gives the same sizes as portrait.
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        for (DimenKey key : DimenKey.values()) {
            // Example: on a 1080-pixel side, CONTENT_TITLE_HEIGHT 96 becomes 96*1080/720 = 144; on
            // a 480-pixel side, CONTENT_TEXT_SIZE 34 gives 22.67, rounded to 23.
            sizes.put(key, Math.round((float) key.designSize * width / DESIGN_WIDTH));
        }
    }

    public static synchronized ContentDimens getInstance(Context context) {
        if (instance == null) {
            instance = new ContentDimens(context);
        }
        return instance;
    }

    public int get(DimenKey key) {
        // The constructor fills every key, so the unboxing here never meets null.
        return sizes.get(key);
    }
}
