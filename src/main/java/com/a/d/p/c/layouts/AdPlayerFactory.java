/*
 * Maps each AdFormat to the factory that builds its view, filling the map once in a static
 * initializer. register records each format both in an EnumMap of factories and in a
 * SparseBooleanArray keyed by ordinal, so lookups and support checks agree. forFormat never
 * returns null: an unmapped format gets a factory whose createAd returns null. Callers must
 * therefore check the view they create, not the factory.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.ad.stream.model.format.AdFormat;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The layout class that draws each AdFormat, through its nested factory. A format that no class
 * draws gets a factory whose createAd returns null.
 */
public final class AdPlayerFactory {
    /**
     * An EnumMap, so lookups go by ordinal and iteration follows the enum order; it is filled only
     * in the static block.
     */
    private static final Map<AdFormat, AdFactory> factories = new EnumMap<AdFormat, AdFactory>(AdFormat.class);

    /** Formats that a layout class draws, by AdFormat ordinal. */
    private static final SparseBooleanArray formatSupport = new SparseBooleanArray();

    /**
     * A shared fallback, so forFormat has a non-null result for every format.
     */
    private static final AdFactory unsupported = new AdFactory() {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adSlot, AdEventListener listener) {
            return null;
        }
    };

    static {
        // A later register call for a format would replace its earlier factory.
        register(new ImageAdView.ImageAdViewFactory(), AdFormat.SPLASH_IMAGE, AdFormat.SPLASH_IMAGE_GENERAL);
        register(new SkipAdLayout.SkipAdLayoutFactory(), AdFormat.SPLASH2_IMAGE_GENERAL_L,
                AdFormat.SPLASH2_IMAGE_GENERAL_P, AdFormat.SPLASH2_IMAGE_APPINSTALL_L, AdFormat.SPLASH2_IMAGE_APPINSTALL_P);
        register(new AppCardAdView.AppCardAdViewFactory(), AdFormat.SPLASH_VIDEO_APPCARD);
        register(new SingleImageAd.SingleImageAdFactory(), AdFormat.BANNER_IMAGE, AdFormat.NATIVE_IMAGE);
        register(new SlideshowCardView.SlideshowFactory(), AdFormat.CARD_IMAGE_GENERAL, AdFormat.CARD_ANIMATION_GENERAL);
        register(new AppDownloadCardView.AppDownloadFactory(), AdFormat.CARD_IMAGE_APPCARD, AdFormat.CARD_ANIMATION_APPCARD);
        register(new ExpandableBrandCard.Factory(), AdFormat.CARD_IMAGE_BRANDCARD, AdFormat.CARD_ANIMATION_BRANDCARD,
                AdFormat.CARD_ANIMATION_VBRANDCARD);
        register(new CustomCard.Factory(), AdFormat.CARD_ANIMATION_CUSTOMCARD);
        register(new CardPosterAdView.CardPosterAdFactory(), AdFormat.CARD_IMAGE_POSTER);
        register(new PosterCard.Factory(), AdFormat.CARD_ANIMATION_POSTER);
        register(new BrandCardAd.Factory(), AdFormat.CARD_ANIMATION_SWIPE, AdFormat.CARD_ANIMATION_SWIPE_BRANDCARD);
        register(new WideScrollingCardAd.Factory(), AdFormat.CARD_ANIMATION_SLIDER);
        register(new SkipButtonAdView.SkipButtonAdViewFactory(), AdFormat.SPLASH_WEBVIEW, AdFormat.SPLASH2_WEBVIEW);
        register(new RotatingImageAd.RotatingImageAdFactory(), AdFormat.BANNER_ANIMATION, AdFormat.NATIVE_ANIMATION);
        register(new CardVideoView.CardVideoViewFactory(), AdFormat.CARD_VIDEO_GENERAL, AdFormat.CARD_VIDEO_PULLDOWN,
                AdFormat.CARD_VIDEO_APPCARD, AdFormat.CARD_VIDEO_BRANDCARD, AdFormat.CARD_VIDEO_SYNCHCARD,
                AdFormat.CARD_VIDEO_CUSTOMCARD, AdFormat.CARD_VIDEO_POSTER, AdFormat.CARD_VIDEO_VAST, AdFormat.NATIVE_VIDEO);
        register(new BannerVideoView.Factory(), AdFormat.BANNER_VIDEO_SYNCHCARD);
        register(new InstallVideoAdView.Factory(), AdFormat.SPLASH2_VIDEO_APPINSTALL_L);
        register(new VpaidAdView.VpaidAdViewFactory(), AdFormat.CARD_VIDEO_VPAID, AdFormat.NATIVE_VIDEO_VPAID);
        register(new PanoramicAdView.PanoramicAdFactory(), AdFormat.CARD_IMAGE_PANORAMIC);
        register(new SplashVpaidAdView.SplashVpaidAdViewFactory(), AdFormat.SPLASH2_VIDEO_VAST_P);
    }

    /**
     * Never instantiated; every member is static.
     */
    private AdPlayerFactory() {
    }

    private static void register(AdFactory factory, AdFormat... formats) {
        for (AdFormat format : formats) {
            factories.put(format, factory);
            // Only true is stored, so the ordinal of an unregistered format reads as false through
            // the array's default.
            formatSupport.put(format.ordinal(), true);
        }
    }

    public static AdFactory forFormat(AdFormat format) {
        AdFactory factory = factories.get(format);
        // Example: a format absent from the static block yields the fallback factory, and its
        // createAd then gives null.
        return factory != null ? factory : unsupported;
    }

    public static SparseBooleanArray getFormatSupport() {
        // Returns the live array, not a copy, so a change made by any caller alters the support
        // that everyone sees.
        return formatSupport;
    }
}
