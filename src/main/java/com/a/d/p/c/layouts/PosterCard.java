package com.a.d.p.c.layouts;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;

public class PosterCard extends SlideshowCardView {
    /** The image's distance from the top of the card. */
    protected int topMargin = 0;

    public static class Factory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener eventListener) {
            return new PosterCard(context, adType, adSlot, eventListener);
        }
    }

    public PosterCard(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener eventListener) {
        super(context, adType, adSlot, eventListener);
        // Width is taken straight from CARD_POSTER_BD_W, without going through scaleToWidth.
        this.cardWidth = this.sizeProvider.getDimension(ConfigKey.CARD_POSTER_BD_W);
        this.topMargin = computeTopMargin();
    }

    /** Below the border plus the top padding, as for the slideshow's images. */
    protected int computeTopMargin() {
        return this.borderSize + (this.padded ? this.sizeProvider.getDimension(ConfigKey.CARD_T_BTM_PD) : 0);
    }

    @Override
    protected LayoutParams getContainerLayoutParams() {
        // The container takes the same params as the image, so the two always match.
        return buildImageParams();
    }

    @Override
    protected int computeContentHeight() {
        // Returns bodyHeight as it stands. Nothing in this class sets it.
        return this.bodyHeight;
    }

    @Override
    protected LayoutParams buildImageParams() {
        LayoutParams params = new LayoutParams(this.cardWidth, computeImageHeight(AssetType.IMAGE1));
        // The topMargin below then shifts the image down.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = this.topMargin;
        return params;
    }
}
