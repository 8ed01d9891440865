/*
 * Poster card variant whose width comes from the CARD_POSTER_BD_W dimension. It draws no shadows
 * and sets the border to zero. Its top margin equals the body height. On relayout it stacks the
 * debug overlay and the video container over view 10001.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ads.sdk.config.AdConfig;
import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;

/**
 *  card poster ad view
 */
public class CardPosterAdView extends PosterCard {

    /**
     * Implements AdFactory by returning a new CardPosterAdView built from the same four arguments.
     */
    public static class CardPosterAdFactory implements AdFactory {

        @Override
        public BaseAdView createAd(
                Context context, AdType adType,
                AdSlot Slot, AdFactory.AdEventListener listener) {
            return new CardPosterAdView(context, adType, Slot, listener);
        }
    }

    public CardPosterAdView (
            Context context, AdType adType,
            AdSlot Slot, AdFactory.AdEventListener listener) {
        super(context, adType, Slot, listener);
        // Assigned after super() returns, so it replaces whatever width the parent constructor
        // left in cardWidth.
        cardWidth = sizeProvider.getDimension(ConfigKey.CARD_POSTER_BD_W);
    }

    @Override
    protected void addShadows(ViewGroup layout){
        // Empty override, so the poster card gets no shadow views.
        return;
    }

    @Override
    protected int computeTopMargin(){
        // Clearing the border here is a side effect of each margin computation. The margin itself
        // is the full body height, e.g. bodyHeight 400 gives topMargin 400.
        borderSize = 0;
        return bodyHeight;
    }

    @Override
    public void relayoutViews() {

        if (container != null && videoContainer != null && imageOverlay != null) {
            // getLayoutParams returns imageOverlay's own object, so the debug overlay, video container
            // and backdrop all share it. Each is aligned on all sides to view 10001.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageOverlay.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_LEFT, 10001);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, 10001);
            lp.addRule(RelativeLayout.ALIGN_TOP, 10001);

            if (AdConfig.debugOverlayEnabled) {
                // Removed and then re-added, so the new params take effect and the overlay sits
                // above the children added before it.
                container.removeView(debugOverlay);
                debugOverlay.setLayoutParams(lp);
                container.addView(debugOverlay);
            }

            container.removeView(videoContainer);

            // Fetches the same imageOverlay params object again, so the rules set here repeat the
            // four anchors already on it.
            lp = (RelativeLayout.LayoutParams)imageOverlay.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_LEFT, 10001);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, 10001);
            lp.addRule(RelativeLayout.ALIGN_TOP, 10001);


            videoContainer.setLayoutParams(lp);
            // Added after the debug overlay, so the video container is drawn above it.
            container.addView(videoContainer);
        }
    }
}
