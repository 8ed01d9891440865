/*
 * Converts design sizes drawn for a 720 px wide portrait screen into device pixels, using the
 * display's shorter side as the scaling width. Each ConfigKey carries its base size, and
 * getDimension and the package-level scale multiply that base by screenWidth / 720 and round.
 * PortraitLayout and LandscapeLayout reuse scale with their own keys. The two screen sides are
 * read once, when an instance is built.
 */
package com.ads.sdk.resource;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Layout sizes in px: each key's size is drawn for a 720 px wide portrait screen and scaled to the
 * device's. The screen size is taken as portrait: the width is the short side, the height the long.
 */
public class LayoutConfig {
    /** The design width the keys' sizes are drawn for. */
    static final int BASE_WIDTH = 720;

    /**
     * Each constant's number is a size on the 720 px design width, not a device pixel count;
     * getDimension converts it.
     */
    public enum ConfigKey {
        AD_ICON_SIZE(30), AD_SPONSOR_ICON_W(60), AD_SPONSOR_ICON_H(24), AD_SPONSOR_ICON_MG(8),
        SO_BD_W(616), SO_BD_H(340), MO_BD_W(560), MO_BD_H(310), FLIP_BD_W(660), FLIP_BD_H(1000),
        FLIP_VERTICAL_MG(40), FLIP_SIDE_MG(30), MO_PAGE_IDX_ICON_MG(8), MO_PAGE_IDX_ICON_SZ(12),
        CLICK_RANGE(20),
        SO_VIDEO_APPCARD_CARD_HEIGHT(120), FLIP_VIDEO_APPCARD_CARD_HEIGHT(130),
        MO_VIDEO_APPCARD_CARD_HEIGHT(110), SO_VIDEO_APPCARD_BODY_HEIGHT(346),
        FLIP_VIDEO_APPCARD_BODY_HEIGHT(371), MO_VIDEO_APPCARD_BODY_HEIGHT(315),
        SPLASH_APPCARD_APPNAME_LEFT_MARGIN(20), SPLASH_APPCARD_TEXT_AREA_WIDTH(400),
        SPLASH_APPCARD_APPNAME_TEXT_SIZE(32), SPLASH_APPCARD_APPDESC_TEXT_SIZE(24),
        BANNER_WIDTH(720), BANNER_HEIGHT(112), BANNER_VIDEO_WIDTH(200), BANNER_VIDEO_HEIGHT(112),
        BANNER_VIDEO_MARGIN(8),
        CARD_BD_W(600), CARD_BORDER_SZ(8), CARD_L_R_PD(12), CARD_T_BTM_PD(12),
        CARD_EC_PICTURE_INTERVAL(6), CARD_EC_BODY_HEIGHT(340),
        CARD_ANIMATION_SWIPE_BRANDCARD_IMAGE_BODY_HEIGHT(300),
        CARD_ANIMATION_SWIPE_BRANDCARD_HEIGHT(420), CARD_POSTER_BD_W(600),
        EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE(28), EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE(22),
        EXPANDABLE_APPCARD_CARD_HEIGHT(110), EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN(16),
        EXPANDABLE_APPCARD_TEXT_AREA_WIDTH(360),
        EXPANDABLE_BRANDCARD_TEXT_SIZE(26), EXPANDABLE_BRANDCARD_CARD_HEIGHT(100),
        EXPANDABLE_BRANDCARD_ICON_SIZE(64), EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN(16),
        EXPANDABLE_BRANDCARD_TEXT_WIDTH(420), EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN(12),
        WATCH_AGAIN_WIDTH(160), WATCH_AGAIN_HEIGHT(48),
        STREAM_AUDIO_WAVE_HEIGHT(40), STREAM_AUDIO_WAVE_MARGIN_LEFT(12), STREAM_AUDIO_WAVE_MARGIN_TOP(12),
        STREAM_AUDIO_LONG_BAR_MIN_HEIGHT(6), STREAM_AUDIO_LONG_BAR_MAX_HEIGHT(30),
        STREAM_AUDIO_LONG_BAR_WIDTH(4), STREAM_AUDIO_LONG_BAR_SHADOW_SIZE(2),
        STREAM_AUDIO_LONG_BAR_INNER_MARGIN(3),
        EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH(60), EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE(24),
        EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN(12), CARD_V_COUNTDOWN_T_MG(12),
        M_TAG_W(56), MQ_TAG_H(24),
        CARD_VIDEO_HORN_SIZE(40), NATIVE_VIDEO_SPEAKER_COUNDOWN_HEIGHT(40),
        NATIVE_VIDEO_SPEAKER_COUNDOWN_LEFT_MARGIN(12),
        PANORAMIC_ACTION_BUTTOM_WIDTH(240), PANORAMIC_ACTION_BUTTOM_HEIGHT(64),
        PANORAMIC_INDICATOR_WIDTH(96), PANORAMIC_INDICATOR_HEIGHT(96), PANORAMIC_INDICATOR_TEXT_SIZE(22),
        PANORAMIC_INDICATOR_TEXT_STROKE_WIDTH(2), PANORAMIC_INDICATOR_CIRCLE_STROKE_WIDTH(3),
        PANORAMIC_INDICATOR_SHADOW_SIZE(4), PANORAMIC_AUTO_ROTATE_X_DISTANCE(60),
        PANORAMIC_COMPASS_SIZE(72), PANORAMIC_COMPASS_RIGHT_MARGIN(16);

        final int base;

        ConfigKey(int base) {
            this.base = base;
        }
    }

    private final int screenWidth;
    private final int screenHeight;

    LayoutConfig(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the min and max makes both fields independent of the current orientation:
        // 1920x1080 and 1080x1920 both give width 1080 and height 1920.
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /** Reads the screen afresh on each call; the sizes do not change with the orientation. */
    public static LayoutConfig getInstance(Context context) {
        return new LayoutConfig(context);
    }

    public int getDimension(ConfigKey key) {
        return scale(key.base);
    }

    /**
     * The division is done in float so small bases keep their fraction until rounding. Base 30 on
     * a 1080 px side gives 30 * 1.5 = 45, and base 8 on a 480 px side gives 5.33, which rounds to
     * 5.
     */
    int scale(int base) {
        return Math.round(base * (float) screenWidth / BASE_WIDTH);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Returns RATIO_178 always, whatever the measured shape of the screen.
     */
    public AspectRatio.Ratio getRatio() {
        return AspectRatio.Ratio.RATIO_178;
    }
}
