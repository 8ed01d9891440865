/*
 * Shows an ad that cycles through up to three image assets stacked in a RelativeLayout container,
 * cross-fading from one to the next. attachToLayout builds one ImageView per present asset, all
 * sharing one set of layout params, adds an optional touch cover and the ad and sponsor icons, and
 * reveals the first image. attachView runs a tick loop on mainHandler every 100 ms that feeds
 * onTick, which advances currentIndex and starts crossfadeImages once displayTime has passed;
 * detachView removes the pending tick. resize rescales the container from the size recorded in
 * onAttachedChanged, so it does nothing until that has run.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ad.stream.model.option.AdOption;
import com.ads.sdk.ui.view.touch.TouchClickListener;
import com.ads.util.ViewUtils;

import java.util.ArrayList;

public class RotatingImageAd extends BaseAdView {

    /**
     * Lets the ad framework create this layout for a given ad type and slot.
     */
    public static class RotatingImageAdFactory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot info, AdFactory.AdEventListener listener) {
            return new RotatingImageAd(context, adType, info, listener);
        }
    }

    /**
     * Asset slots checked in this order; only those present in adData get a view, so the rotation
     * follows this order and skips missing slots.
     */
    private static final AssetType[] IMAGE_TYPES = {
            AssetType.IMAGE1,
            AssetType.IMAGE2,
            AssetType.IMAGE3
    };

    /**
     * Index into imageViews of the image being shown; stays -1 until attachToLayout finds at least
     * one image.
     */
    protected int currentIndex = -1;
    /**
     * Clock time of the previous tick in milliseconds, or -1, meaning the next tick only records a
     * start time.
     */
    protected long lastFrameTime = -1;
    /**
     * Milliseconds counted toward the current image; onTick sets it negative while a cross-fade
     * runs.
     */
    protected long elapsedTime = 0;
    /**
     * How long each image is counted as shown, in milliseconds; 3000 unless the DISPLAY_TIME
     * option replaces it.
     */
    protected long displayTime = 3 * 1000;
    /**
     * Length of each cross-fade in milliseconds; 500 unless the TRANSITION_TIME option replaces
     * it.
     */
    protected long transitionTime = 500;
    protected View imageView = null;
    /**
     * One view per present image asset, in IMAGE_TYPES order, all stacked in the same rectangle of
     * the container.
     */
    protected ArrayList<View> imageViews = null;


    private TouchClickListener touchClickListener = null;
    /**
     * Overlay filled with the touchEffect colour and shown while a finger is down; stays null when
     * touchEffect is -1.
     */
    private View coverView = null;

    /**
     * Container width and height captured on attach; while both are 0, resize does nothing.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    public RotatingImageAd(Context context, AdType adType, AdSlot info, AdFactory.AdEventListener listener) {
        super(context, adType, info, listener);

        // Options replace the defaults only when present; the value is cast to long, so the option
        // must hold a Long or the cast throws.
        if(this.adData.hasOption(AdOption.TRANSITION_TIME)) {
            this.transitionTime = (long) this.adData.getOption(AdOption.TRANSITION_TIME);
        }
        if(this.adData.hasOption(AdOption.DISPLAY_TIME)) {
            this.displayTime = (long) this.adData.getOption(AdOption.DISPLAY_TIME);
        }
    }

    /**
     * Fades the view at from to transparent while fading the view at to in, both over
     * transitionTime. The outgoing view becomes invisible only when its fade ends and the incoming
     * one visible when its fade starts, so both are drawn during the overlap.
     */
    private void crossfadeImages(int from, int to) {
        final View currentView = imageViews.get(from);
        final View nextView = imageViews.get(to);
        ViewPropertyAnimator.animate(currentView)
                .alpha(0f)
                .setDuration(this.transitionTime)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once fully transparent the old image is made invisible so it is no
                        // longer drawn under the new one.
                        currentView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();

        ViewPropertyAnimator.animate(nextView)
                .alpha(1f)
                .setDuration(this.transitionTime)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        nextView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * Hides the sponsor icon when the ad is narrower than half the screen and shows it otherwise.
     * Example: 500 px on a 1080 px screen gives 0.46, so it is hidden; a width of -1 from
     * attachToLayout gives a negative ratio and also hides it.
     */
    private void updateSponsorVisibility(int width) {
        if((float)width / sizeProvider.getScreenWidth() < 0.5f) {
            if (cornerIcon != null) {
                cornerIcon.setVisibility(View.GONE);
            }
        }
        else {
            if(cornerIcon != null) {
                cornerIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showCover() {
        ViewUtils.setVisibility(View.VISIBLE, new View[]{coverView});
    }

    private void hideCover() {
        ViewUtils.setVisibility(View.GONE, new View[]{coverView});
    }

    /**
     * Calls onTick with the current clock and reposts itself after 100 ms while onTick returns
     * true, which the shown onTick always does, so the loop runs until detachView removes it or
     * mainHandler is null.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if(onTick(System.currentTimeMillis())) {
                if(mainHandler != null) {
                    mainHandler.postDelayed(tickRunnable, 100);
                }
            }
        }
    };

    /**
     * Reports the width of the shared image params: -1 unless attachToLayout derived a size, and 0
     * before any image view exists. resize edits the container params, not these, so the value
     * stays as set at attach.
     */
    @Override
    public int getLayoutWidth() {
        if(this.imageViews != null && this.imageViews.size() > 0 && this.imageViews.get(0).getLayoutParams() != null) {
            return this.imageViews.get(0).getLayoutParams().width;
        }
        return 0;
    }

    @Override
    public int getLayoutHeight() {
        if(this.imageViews != null && this.imageViews.size() > 0 && this.imageViews.get(0).getLayoutParams() != null) {
            return this.imageViews.get(0).getLayoutParams().height;
        }
        return 0;
    }

    @Override
    public void destroy() {
        // The touch listener is released after the base cleanup and then nulled, so a repeated
        // call skips the release.
        super.destroy();
        if(touchClickListener != null) {
            touchClickListener.release();
            touchClickListener = null;
        }
    }

    @Override
    public void onAttachedChanged(View view, boolean attached) {
        if(attached) {
            // Records the container size at attach time. resize scales from it, and it
            // can hold negative layout constants.
            this.imageWidth = this.container.getLayoutParams().width;
            this.imageHeight = this.container.getLayoutParams().height;
        }
    }

    /**
     * Adds views to the container in drawing order, images first, then the cover, then the ad and
     * sponsor icons, so each later view draws over the earlier ones.
     */
    @Override
    public void attachToLayout(final RelativeLayout container) {
        super.attachToLayout(container);
        this.container = container;

        // -1 is MATCH_PARENT. Both stay so unless the container has a positive width and a
        // negative height, in which case the height follows IMAGE1's ratio. Example: width 720
        // with a 600x300 asset gives g = 1.2 and height 360.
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

        // One params object is shared by every image and the cover, so they all occupy the same
        // rectangle.
        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);

        // Press, release and cancel toggle the cover; a recognised click is forwarded to the
        // container, whose click listener handles the ad click.
        int clickRange = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.CLICK_RANGE);
        this.touchClickListener = new TouchClickListener(clickRange, new TouchClickListener.ClickCallback() {
            @Override
            public void onTouchDown(View view) {
                showCover();
            }

            @Override
            public void onTouchUp(View view) {
                hideCover();
            }

            @Override
            public void onTouchCancel(View view) {
                hideCover();
            }

            @Override
            public void onTouchMove(View view) {
            }

            @Override
            public void onClick(View view) {
                container.performClick();
            }
        });

        // Rebuilt on each call; views are appended to the container in IMAGE_TYPES order.
        this.imageViews = new ArrayList<View>();
        for (AssetType type : IMAGE_TYPES) {
            if (this.adData.hasAsset(type)) {
                ImageView view = new ImageView(this.context);
                view.setScaleType(ImageView.ScaleType.FIT_START);
                view.setLayoutParams(imageParams);
                // Every image gets id 10001, the same id passed to the ad and sponsor icon
                // factories below.
                view.setId(10001);
                // All images start transparent and invisible; only the first is revealed at the
                // end of this method, and the rest appear through crossfadeImages.
                ViewHelper.setAlpha(view, 0);
                view.setVisibility(View.INVISIBLE);

                loadImage(type, view);
                view.setOnTouchListener(touchClickListener);

                imageViews.add(view);
                container.addView(view);
            }
        }

        // A touchEffect of -1 means no cover; otherwise it is the cover colour.
        if(this.touchEffect != -1) {
            this.coverView = new View(this.context);
            this.coverView.setLayoutParams(imageParams);
            this.coverView.setBackgroundColor(this.touchEffect);
            this.coverView.setVisibility(View.GONE);
            container.addView(this.coverView);
        }

        if(!this.hideAdIcon) {
            this.iconView = this.createAdIcon(false, 10001);
            if (this.iconView != null) {
                container.addView(this.iconView);
            }
        }

        if(!this.hideSponsorIcon) {
            this.cornerIcon = this.createCornerIcon(
                    this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_W),
                    this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_H),
                    this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_MG),
                    false, 10001, false, false);
            if(this.cornerIcon != null) {
                container.addView(this.cornerIcon);
            }
        }

        // The same listener handles touches on the container itself as well as on each image.
        container.setOnTouchListener(touchClickListener);
        // The click forwarded to the container is the ad's click.
        container.setOnClickListener(clickListener);
        // Resetting this makes the first tick after attaching only record a start time.
        lastFrameTime = -1;
        // With no image assets currentIndex stays -1 and nothing is shown; onTick never switches
        // because imageViews is empty.
        if(imageViews.size() > 0) {
            currentIndex = 0;
            View view = imageViews.get(currentIndex);
            view.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(view, 1);
        }

        updateSponsorVisibility(width);
    }

    /**
     * Restarts the display timer from zero, runs one tick at once to record the start time, and
     * schedules the loop.
     */
    @Override
    public boolean attachView() {
        if(!super.attachView()) {
            return false;
        }

        this.lastFrameTime = -1;
        this.elapsedTime = 0;
        if(onTick(System.currentTimeMillis())) {
            if(mainHandler != null) {
                // Removing first keeps a repeated attachView from running a second loop beside the
                // first.
                mainHandler.removeCallbacks(tickRunnable);
                mainHandler.postDelayed(tickRunnable, 100);
            }
        }
        return true;
    }

    /**
     * Stops the tick loop; attachView later resets the timing, so the image on screen then gets a
     * full displayTime again.
     */
    @Override
    public boolean detachView() {
        if(!super.detachView()) {
            return false;
        }
        if(mainHandler != null) {
            mainHandler.removeCallbacks(tickRunnable);
        }
        return true;
    }

    /**
     * Adds the time since the previous tick to elapsedTime and returns true in every case, which
     * keeps tickRunnable reposting. The first call after a reset only stores the clock time.
     */
    protected boolean onTick(long currentFrameTime) {
        if(this.lastFrameTime == -1) {
            this.lastFrameTime = currentFrameTime;
        }
        else {
            long frameTime = currentFrameTime - lastFrameTime;
            this.elapsedTime += frameTime;
            this.lastFrameTime = currentFrameTime;

            // The switch happens on the first tick after more than displayTime, when there is an
            // image. Because elapsedTime restarts at -transitionTime, later switches come every
            // transitionTime + displayTime, for example 3500 ms.
            if(this.elapsedTime > this.displayTime && !this.imageViews.isEmpty()) {
                int from = this.currentIndex;
                // Wraps to 0 after the last image; with 3 images, index 2 goes to 0.
                this.currentIndex = (this.currentIndex + 1) % this.imageViews.size();
                crossfadeImages(from, this.currentIndex);
                // the cross-fade time is not counted as display time
                this.elapsedTime = -transitionTime;
            }
        }
        return true;
    }

    /**
     * Scales the container to a new width, keeping the ratio recorded on attach, then updates the
     * card width, sponsor icon and layout. A negative width, or no recorded size, does nothing.
     * When the container width is a layout constant rather than a size, the height step is
     * skipped. Example: a recorded 720x360 and width 540 gives g = 0.75 and height floor(270) =
     * 270.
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
                    // Without IMAGE1 there is no ratio, so the method returns before the sponsor
                    // icon and relayout are updated.
                    if(imageAsset == null) {
                        return;
                    }

                    int nativeWidth = imageAsset.getWidth();
                    int nativeHeight = imageAsset.getHeight();

                    height = (int)(nativeHeight * ((float)width/nativeWidth));
                }
                else {
                    height = (int)Math.floor(g * this.imageHeight);
                }

                // The container's own params are edited in place; the cast requires its parent to
                // give it RelativeLayout params.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.container.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
            }

            updateSponsorVisibility(width);
            relayoutViews();
        }
    }
}
