/*
 * Portrait image ad layout that adds a skip button and a sponsor corner icon to the container
 * after ImageAdView builds its own views. Its banner size comes from the portrait size config and
 * depends on the ad format, and a nested factory lets the ad framework create it.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.widget.RelativeLayout;

import com.ads.sdk.resource.PortraitLayout;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ad.stream.model.format.AdFormat;

public class SkipAdLayout extends ImageAdView {
    public SkipAdLayout(Context context, AdType adType, AdSlot info, AdFactory.AdEventListener listener) {
        super(context, adType, info, listener);
    }

    @Override
    protected int getBannerWidth() {
        // Splash-2 general image formats fill the full portrait screen. Every other format uses
        // the configured content width.
        return AdFormat.isSplash2GeneralImage(adData.getFormat())?
                portraitSizes.getWidth() :
                portraitSizes.getDimension(PortraitLayout.LayoutParamKey.CONTENT_WIDTH);
    }

    /**
     * Height follows the same format rule as the width: the full portrait screen height for
     * splash-2 general images, the configured content height otherwise.
     */
    @Override
    protected int getBannerHeight() {
        return AdFormat.isSplash2GeneralImage(adData.getFormat())?
                portraitSizes.getHeight() :
                portraitSizes.getDimension(PortraitLayout.LayoutParamKey.CONTENT_HEIGHT);
    }

    @Override
    public void attachToLayout(RelativeLayout layout) {
        super.attachToLayout(layout);

        // The skip size comes from the portrait config and the two image names are handed to
        // createButton; added after the base views, the button draws over them.
        skipButton = createButton(portraitSizes.getDimension(PortraitLayout.LayoutParamKey.G_SKIP_WIDTH), portraitSizes.getDimension(PortraitLayout.LayoutParamKey.G_SKIP_HEIGHT), "btn_skip_nm.png", "btn_skip_at.png");
        if(skipButton != null) {
            layout.addView(skipButton);
        }

        // Added last, so it draws above the skip button; -1 is passed as the id argument here.
        cornerIcon = createCornerIcon(
                portraitSizes.getDimension(PortraitLayout.LayoutParamKey.AD_SPONSOR_ICON_W),
                portraitSizes.getDimension(PortraitLayout.LayoutParamKey.AD_SPONSOR_ICON_H),
                portraitSizes.getDimension(PortraitLayout.LayoutParamKey.AD_SPONSOR_ICON_MG),
                false, -1, false, true);
        if(cornerIcon != null) {
            layout.addView(cornerIcon);
        }
    }


    /**
     * Lets the ad framework create this layout for a given ad type and slot.
     */
    public static class SkipAdLayoutFactory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot info, AdFactory.AdEventListener listener) {
            return new SkipAdLayout(context, adType, info, listener);
        }
    }
}
