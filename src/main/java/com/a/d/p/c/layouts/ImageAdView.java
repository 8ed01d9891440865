/*
 * Shows a single image asset, centered at banner size, and forwards taps on it to clickListener.
 * attachToLayout adds the image. attachView then starts a 100 ms poller on mainHandler that sends
 * progress 0 to each registered PlaybackCallback. detachView stops the poller and pauses every
 * callback. The layout width and height both come from the banner size.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ad.stream.model.format.CreativeType;
import com.ads.sdk.resource.PortraitLayout;
import com.ads.sdk.resource.LandscapeLayout;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.util.ViewUtils;

import java.util.ArrayList;

/**
 * Ad view showing a single image.
 */
public class ImageAdView extends BaseAdView {

    protected AdImageView mainImage = null;
    protected ImageButton skipButton = null;

    /** Layout sizes for full-screen portrait and landscape layouts. */
    protected PortraitLayout portraitSizes = null;
    protected LandscapeLayout landscapeSizes = null;

    /**
     * Reposts itself every 100 ms for as long as mainHandler is set, so only removeCallbacks in
     * attachView or detachView stops the loop.
     */
    protected Runnable progressPoller;


    public ImageAdView(Context context, AdType adType, AdSlot adSlot,
                       AdFactory.AdEventListener listener) {
        super(context, adType, adSlot, listener);
        
        progressPoller = new Runnable() {
            public void run() {
                for (PlaybackCallback cb : dismissItems) {
                    cb.onProgress(0);
                }
                if (mainHandler != null) {
                    mainHandler.postDelayed(progressPoller, 100);
                }
            }
        };
        
        landscapeSizes = LandscapeLayout.getInstance(this.context);
        portraitSizes = PortraitLayout.getInstance(this.context);
        // dismissItems is created after the poller, which reads it only when it runs.
        dismissItems = new ArrayList<PlaybackCallback>();
    }

    @Override
    public int getLayoutWidth() {
        return getBannerWidth();
    }

    /**
     * Returns null for AdType.VIEW. Otherwise it returns a top-right button stretched to the given
     * size that swaps to the pressed drawable on touch and calls goBack on click.
     */
    protected ImageButton createButton(int width, int height, String normal, String pressed) {
        if (adType == AdType.VIEW) {
            return null;
        }
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(width, height);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageButton button = new ImageButton(context);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setLayoutParams(buttonLayoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
            }
        });
        button.setBackgroundDrawable(resourceLoader.getDrawable(normal));
        button.setOnTouchListener(ViewUtils.createTouchListener(resourceLoader.getDrawable(pressed), resourceLoader.getDrawable(normal)));
        return button;
    }

    @Override
    public void attachToLayout(RelativeLayout layout) {
        super.attachToLayout(layout);
        recordDismiss(CreativeType.IMAGE);

        // The image takes the banner size, is centered in the layout, sends taps to clickListener
        // and receives the IMAGE1 asset.
        int imageWidth = getBannerWidth();
        int imageHeight = getBannerHeight();

        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainImage = createImageView(imageWidth, imageHeight, imageLayoutParams);
        mainImage.setOnClickListener(clickListener);

        loadImage(AssetType.IMAGE1, mainImage);

        layout.addView(mainImage);
    }

    @Override
    public int getLayoutHeight() {
        return getBannerHeight();
    }

    @Override
    public boolean attachView() {
        if (!super.attachView()) {
            return false;
        }
        // Polling starts only after the base attach succeeds and when callbacks exist. Removing
        // the callback first keeps a single 100 ms loop even if attachView runs twice.
        if (mainHandler != null && dismissItems.size() > 0) {
            mainHandler.removeCallbacks(progressPoller);
            mainHandler.post(progressPoller);
        }
        return true;
    }

    @Override
    public boolean detachView() {
        if (!super.detachView()) {
            return false;
        }
        // Without mainHandler, the poller is not removed and the callbacks are not paused.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(progressPoller);
            for (PlaybackCallback cb : dismissItems) {
                cb.pause();
            }
        }
        return true;
    }

    public static class ImageAdViewFactory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adSlot, AdEventListener listener) {
            // Returns a new ImageAdView on each call.
            return new ImageAdView(context, adType, adSlot, listener);
        }
    }

}
