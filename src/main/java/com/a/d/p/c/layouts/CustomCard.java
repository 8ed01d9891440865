/*
 * Builds an ad card whose body is one image, loaded from the CUSTOMCARD asset and centered under
 * the view with id 10001. The image view is made and added, with shadows, through either
 * markLayoutReady, which uses the inherited container, or attachWithOptions, which uses the
 * caller's container, and onLayoutChanged later resizes that same view.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;

public class CustomCard extends SlideshowCardView {
    public static class Factory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener eventListener) {
            return new CustomCard(context, adType, adSlot, eventListener);
        }
    }

    public CustomCard(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener eventListener) {
        super(context, adType, adSlot, eventListener);
    }

    @Override
    public void markLayoutReady(int displayWidth) {
        super.markLayoutReady(displayWidth);
        // Runs after the base call, so buildCardParams reads whatever cardWidth that call left.
        addSlideshow(this.container);
    }

    @Override
    public void attachWithOptions(RelativeLayout container, int width, boolean padded) {
        super.attachWithOptions(container, width, padded);
        addSlideshow(container);
    }

    private void addSlideshow(RelativeLayout parent) {
        // Each call makes a new ImageView and replaces the field; it shares the card's click
        // listener.
        this.imageView = new ImageView(this.context);
        this.imageView.setId(10002);
        this.imageView.setLayoutParams(buildCardParams());
        this.imageView.setOnClickListener(this.clickListener);
        loadImage(AssetType.CUSTOMCARD, this.imageView);
        parent.addView(this.imageView);
        addShadows(parent);
    }

    private LayoutParams buildCardParams() {
        LayoutParams params = new LayoutParams(this.cardWidth, getCardHeight());
        // The rule takes effect only if a sibling with id 10001 is in the same parent.
        params.addRule(RelativeLayout.BELOW, 10001);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
    }

    private int getCardHeight() {
        return computeImageHeight(AssetType.CUSTOMCARD);
    }

    @Override
    protected void onLayoutChanged(int displayWidth) {
        super.onLayoutChanged(displayWidth);
        // Relies on addSlideshow having already set imageView; the image is resized, not reloaded.
        this.imageView.setLayoutParams(buildCardParams());
    }

    // Preview image scaled to the card width, plus the custom card below it.
    @Override
    public int fallbackHeight() {
        // Stays 0 when the preview reports both sides as 0. Otherwise, with cardWidth 300 and a
        // 600x400 preview, 300/600*400 = 200 (truncated by the int cast), so the result is 200
        // plus the custom card height; the sum is also stored in bodyHeight.
        int fallbackHeight = 0;
        ImageAsset previewImage = (ImageAsset) this.adData.getAsset(AssetType.IMAGE1);
        if (!(previewImage.getWidth() == 0 && previewImage.getHeight() == 0)) {
            this.bodyHeight = getCardHeight() + ((int) ((((float) this.cardWidth) / ((float) previewImage.getWidth())) * ((float) previewImage.getHeight())));
            fallbackHeight = this.bodyHeight;
        }
        return fallbackHeight;
    }
}
