/*
 * Shows an ad made of one IMAGE1 image in a RelativeLayout container, with an optional tinted
 * overlay shown while pressed and optional ad and sponsor icons. attachToLayout sizes the image
 * from the container width and the asset's aspect ratio, builds the views, and wires touches on
 * the image to the overlay and clicks to the container. onAttachedChanged records the container
 * size, and resize later scales the container from it and swaps layoutParams to the container's
 * params.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.sdk.ui.view.touch.TouchClickListener;
import com.ads.util.ViewUtils;

public class SingleImageAd extends BaseAdView {

    /**
     * Lets the ad framework create this layout for a given ad type and slot.
     */
    public static class SingleImageAdFactory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot info, AdFactory.AdEventListener listener) {
            return new SingleImageAd(context, adType, info, listener);
        }
    }

    /**
     * Starts as the params shared by the image and the overlay. resize replaces it with
     * the container's params, so getLayoutWidth and getLayoutHeight then report the container
     * size.
     */
    private RelativeLayout.LayoutParams layoutParams = null;
    /**
     * Overlay filled with the touchEffect colour and shown during a press; stays null when
     * touchEffect is -1.
     */
    private View backgroundView = null;

    private TouchClickListener touchClickListener = null;

    /**
     * Container size captured on attach; while both are 0, resize does nothing.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Kept so updateSponsorVisibility can toggle it.
     */
    private AdImageView sponsorIconView = null;

    public SingleImageAd(Context context, AdType adType, AdSlot info, AdFactory.AdEventListener listener) {
        super(context, adType, info, listener);
    }

    /**
     * Hides the sponsor icon when width is below half the screen width, e.g. 400 of 1080 px gives
     * 0.37. Only resize calls it, so until then the icon keeps the visibility createCornerIcon
     * gave it.
     */
    private void updateSponsorVisibility(int width) {
        if((float)width / sizeProvider.getScreenWidth() < 0.5f) {
            if (this.sponsorIconView != null) {
                this.sponsorIconView.setVisibility(View.GONE);
            }
        }
        else {
            if(this.sponsorIconView != null) {
                this.sponsorIconView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showBackground() {
        ViewUtils.setVisibility(View.VISIBLE, new View[]{backgroundView});
    }

    private void hideBackground() {
        ViewUtils.setVisibility(View.GONE, new View[]{backgroundView});
    }

    /**
     * Before any resize these are the image params: -1 unless attachToLayout derived a size, and 0
     * before attachToLayout runs.
     */
    @Override
    public int getLayoutWidth() {
        if(this.layoutParams != null) {
            return this.layoutParams.width;
        }
        return 0;
    }

    @Override
    public int getLayoutHeight() {
        if(this.layoutParams != null) {
            return this.layoutParams.height;
        }
        return 0;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The touch listener is released after the base cleanup and then nulled, so a repeated
        // call skips the release.
        if(touchClickListener != null) {
            touchClickListener.release();
            touchClickListener = null;
        }
    }

    @Override
    public void onAttachedChanged(View view, boolean attached) {
        if(attached) {
            // Records the attach-time container size that resize scales from. It can be
            // negative layout constants.
            this.imageWidth = container.getLayoutParams().width;
            this.imageHeight = container.getLayoutParams().height;
        }
    }

    @Override
    public void attachToLayout(final RelativeLayout container) {
        super.attachToLayout(container);
        this.container = container;

        // -1 is MATCH_PARENT. When the container has a positive width and a negative height, the
        // image height follows IMAGE1's ratio, e.g. width 1080 with a 640x360 asset gives g =
        // 1.6875 and height 607 (607.5 truncated).
        int height = -1;
        int width = -1;
        if(this.container.getLayoutParams() != null && this.container.getLayoutParams().width > 0 && this.container.getLayoutParams().height < 0) {
            ImageAsset imageAsset = (ImageAsset)this.adData.getAsset(AssetType.IMAGE1);
            if(imageAsset != null) {
                int nativeWidth = imageAsset.getWidth();
                int nativeHeight = imageAsset.getHeight();

                width = this.container.getLayoutParams().width;
                float g = (float)width / nativeWidth;
                height = (int)(nativeHeight * g);
            }
        }

        // The image and the overlay share this object, so they cover the same area.
        layoutParams = new RelativeLayout.LayoutParams(width, height);

        ImageView imageView = new ImageView(this.context);
        // The icon factories below are given this same id, 10001.
        imageView.setId(10001);
        imageView.setLayoutParams(layoutParams);

        int clickRange = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.CLICK_RANGE);
        // Press, release and cancel toggle the overlay; a recognised click is forwarded to the
        // container. Only the image view receives this listener.
        touchClickListener = new TouchClickListener(clickRange, new TouchClickListener.ClickCallback() {
            @Override
            public void onTouchDown(View view) {
                showBackground();
            }

            @Override
            public void onTouchUp(View view) {
                hideBackground();
            }

            @Override
            public void onTouchCancel(View view) {
                hideBackground();
            }

            @Override
            public void onTouchMove(View view) {
            }

            @Override
            public void onClick(View view) {
                container.performClick();
            }
        });
        imageView.setOnTouchListener(touchClickListener);
        // The click forwarded to the container is the ad's click.
        container.setOnClickListener(clickListener);

        imageView.setLayoutParams(layoutParams);
        loadImage(AssetType.IMAGE1, imageView);
        container.addView(imageView);

        // The overlay is added after the image, so it draws over it, and the icons after both draw
        // above them.
        if(this.touchEffect != -1) {
            backgroundView = new View(this.context);
            backgroundView.setLayoutParams(layoutParams);
            backgroundView.setBackgroundColor(this.touchEffect);
            backgroundView.setVisibility(View.GONE);
            container.addView(backgroundView);
        }

        if(!this.hideAdIcon) {
            AdImageView adIcon = this.createAdIcon(false, 10001);
            if (adIcon != null) {
                container.addView(adIcon);
            }
        }

        if(!this.hideSponsorIcon) {
            this.sponsorIconView = this.createCornerIcon(
                    this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_W),
                    this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_H),
                    this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_MG),
                    false, 10001, false, false);
            if(this.sponsorIconView != null) {
                container.addView(this.sponsorIconView);
            }
        }

    }

    /**
     * Scales the container to width using the ratio recorded on attach; a recorded negative height
     * takes the ratio from IMAGE1 instead. Example: a recorded 720x400 and width 360 gives g = 0.5
     * and height 200. A negative width, or no recorded size, changes nothing, and the height step
     * is skipped when the container width is a layout constant.
     */
    @Override
    public void resize(int width) {
        if(this.container != null && this.container.getLayoutParams() != null && width >= 0
                && (this.imageWidth != 0 || this.imageHeight != 0)) {
            this.setCardWidth(width);
            if(this.container.getLayoutParams().width > -1) {
                float g = (float)width / this.imageWidth;
                int height;
                if(this.imageHeight < 0) {
                    ImageAsset imageAsset = (ImageAsset)this.adData.getAsset(AssetType.IMAGE1);
                    if(imageAsset == null) {
                        // Returns before the sponsor icon and relayout are updated.
                        return;
                    }

                    int nativeWidth = imageAsset.getWidth();
                    int nativeHeight = imageAsset.getHeight();

                    height = (int)(nativeHeight * ((float)width/nativeWidth));
                }
                else {
                    height = (int)Math.floor(g * this.imageHeight);
                }

                // Edited in place; the cast requires the container's parent to give it
                // RelativeLayout params.
                layoutParams = (RelativeLayout.LayoutParams)this.container.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
            }

            updateSponsorVisibility(width);
            relayoutViews();
        }
    }

}
