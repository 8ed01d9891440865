/*
 * Card that stacks up to three images from slots IMAGE1 to IMAGE3 in one area and cross-fades
 * between them in a loop. addSlideshow runs after the base setup in attachWithOptions or
 * markLayoutReady. It adds a white overlay with id 10001 that other views anchor to, then the
 * image views and the ad and corner icons. A Runnable posted on mainHandler every 100 ms calls
 * advanceOnTick, which sums elapsed time and starts crossFade once displayTime has passed.
 * attachView restarts this loop with fresh timing, detachView stops it, and body height follows
 * the first image's aspect ratio at the card width.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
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

import java.util.ArrayList;

public class SlideshowCardView extends ImageCardView {

    public static class SlideshowFactory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType type, AdSlot size, AdFactory.AdEventListener listener) {
            return new SlideshowCardView(context, type, size, listener);
        }
    }

    /**
     * Only slots the ad has get a view, so imageViews positions do not match slot numbers.
     */
    private static final AssetType[] imageSlots = {AssetType.IMAGE1, AssetType.IMAGE2, AssetType.IMAGE3};
    /**
     * Position in imageViews of the image shown; -1 until addSlideshow finds at least one image.
     */
    protected int currentIndex = -1;
    /**
     * Milliseconds. A lastFrameTime of -1 makes the next tick only record the time; display and
     * transition default to 3000 and 500.
     */
    protected long lastFrameTime = -1, elapsedTime = 0, displayTime = 3000, transitionTime = 500;
    protected View imageOverlay = null;


    public SlideshowCardView(Context context, AdType type, AdSlot size, AdFactory.AdEventListener listener) {
        super(context, type, size, listener);

        // Ad options override the defaults, and negative values are clamped to 0.
        if (adData.hasOption(AdOption.TRANSITION_TIME)) {
            transitionTime = (long) adData.getOption(AdOption.TRANSITION_TIME);
        }
        if (adData.hasOption(AdOption.DISPLAY_TIME)) {
            displayTime = (long) adData.getOption(AdOption.DISPLAY_TIME);
        }
        if (transitionTime < 0) {
            transitionTime = 0;
        }
        if (displayTime < 0) {
            displayTime = 0;
        }
    }

    /**
     * Both fades run at once over transitionTime. from goes to alpha 0 and turns invisible when
     * done; to turns visible at the start and goes to alpha 1.
     */
    private void crossFade(int from, int to) {
        final View fromVw = imageViews.get(from);
        final View toVw = imageViews.get(to);

        ViewPropertyAnimator
                .animate(fromVw)
                .alpha(0f)
                .setDuration(transitionTime)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animator anim) {
                        fromVw.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator anim) {
                    }
                })
                .start();

        ViewPropertyAnimator
                .animate(toVw)
                .alpha(1f)
                .setDuration(transitionTime)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator anim) {
                        toVw.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animator anim) {
                    }

                    @Override
                    public void onAnimationCancel(Animator anim) {
                    }
                })
                .start();
    }

    /**
     * Ticks every 100 ms and, since advanceOnTick returns true, reposts itself until
     * removeCallbacks. An exception is swallowed, and because the repost sits inside the try, the
     * loop then stops.
     */
    private Runnable slideRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                boolean proceed = advanceOnTick(System.currentTimeMillis());

                if (proceed && mainHandler != null) {
                    mainHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {

            }
        }
    };

    private void addSlideshow(RelativeLayout to) {
        RelativeLayout.LayoutParams bds = buildImageParams();

        // White backing at id 10001 with the same size as the images; shadows, icons and the
        // download bar position themselves against it.
        imageOverlay = new View(context);
        imageOverlay.setLayoutParams(bds);
        imageOverlay.setBackgroundColor(Color.WHITE);
        imageOverlay.setId(10001);
        to.addView(imageOverlay);

        imageViews = new ArrayList<View>();
        // All image views share one LayoutParams object and start invisible at alpha 0, so none
        // shows until chosen.
        for (AssetType slot : imageSlots) {
            if (adData.hasAsset(slot)) {
                ImageView view = new ImageView(context);
                view.setScaleType(ImageView.ScaleType.FIT_START);
                view.setLayoutParams(bds);
                view.setOnClickListener(clickListener);
                ViewHelper.setAlpha(view, 0f);
                view.setVisibility(View.INVISIBLE);
                loadImage(slot, view);
                imageViews.add(view);
                to.addView(view);
            }
        }

        // Resets the clock so the first tick after setup only records the time.
        lastFrameTime = -1;

        // The first image is shown at once, without a fade.
        if (imageViews.size() > 0) {
            currentIndex = 0;
            final View current = imageViews.get(currentIndex);
            current.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(current, 1f);
        }

        if (!hideAdIcon) {
            iconView = createAdIcon(false, 10001);

            if (iconView != null) {
                to.addView(iconView);
            }
        }
        if (!hideSponsorIcon) {
            cornerIcon = createCornerIcon(sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_W), sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_H), sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_MG),
                    false, 10001, false, false);

            if (cornerIcon != null) {
                to.addView(cornerIcon);
            }
        }

        // Runs after cornerIcon exists, so a narrow card hides it.
        updateVisibility(cardWidth);
    }

    @Override
    protected RelativeLayout.LayoutParams getContainerLayoutParams() {
        return buildImageParams();
    }

    @Override
    protected void onLayoutChanged(int width) {
        // The pending tick is removed before the repost below, so at most one stays queued.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(slideRunnable);
        }

        imageOverlay.setLayoutParams(buildImageParams());
        // Running animations are cleared, and each image takes params for the new cardWidth.
        for (View vw : imageViews) {
            vw.clearAnimation();
            ((ImageView) vw).setLayoutParams(buildImageParams());
        }

        if (advanceOnTick(System.currentTimeMillis()) && mainHandler != null) {
            mainHandler.postDelayed(slideRunnable, 100);
        }

        updateVisibility(width);
        relayoutViews();
    }

    @Override
    public void attachWithOptions(RelativeLayout to, int width, boolean add) {
        // The base layout must exist before the slideshow views are added to to.
        super.attachWithOptions(to, width, add);

        addSlideshow(to);
    }

    /** Outside a stream: the card is built unpadded into its own layout, put in the host's. */
    @Override
    public void attachToLayout(RelativeLayout to) {
        // markLayoutReady replaces container with a new layout, which is then added to the host.
        super.attachToLayout(to);
        markLayoutReady(cardWidth);
        to.addView(container);
    }

    /**
     * Example with displayTime 3000 and transitionTime 500: once elapsedTime passes 3000, the next
     * image fades in and elapsedTime drops to -500, so the next change comes about 3500 ms later.
     * With three images the index runs 0, 1, 2, 0.
     */
    protected boolean advanceOnTick(long now) {
        if (lastFrameTime == -1) {
            lastFrameTime = now;
        } else {
            elapsedTime += now - lastFrameTime;
            lastFrameTime = now;

            if (elapsedTime > displayTime) {
                int oldIndex = currentIndex;
                currentIndex = ++currentIndex % imageViews.size();
                crossFade(oldIndex, currentIndex);
                // starting below zero keeps the fade time out of the next display period
                elapsedTime = -transitionTime;
            }
        }

        // Always true, so every caller keeps the loop going.
        return true;
    }

    @Override
    public int fallbackHeight() {
        final ImageAsset image = (ImageAsset) adData.getAsset(AssetType.IMAGE1);

        int w = image.getWidth();
        int h = image.getHeight();

        if (w == 0 && h == 0) {
            return 0;
        }

        // Example: a 1080x720 first image at cardWidth 540 gives ratio 0.5 and bodyHeight 360.
        float ratio = ((float) (this.cardWidth) / w);
        bodyHeight = (int) (h * ratio);

        return bodyHeight;
    }

    @Override
    public void markLayoutReady(int width) {
        super.markLayoutReady(width);

        addSlideshow(container);
    }

    /**
     * Height comes from IMAGE1, so every image shares the first image's box. The top margin skips
     * the border and top padding; e.g. border 4 and padding 10 give 14.
     */
    protected RelativeLayout.LayoutParams buildImageParams() {
        RelativeLayout.LayoutParams bdp = new RelativeLayout.LayoutParams(cardWidth, computeImageHeight(AssetType.IMAGE1));

        bdp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bdp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bdp.topMargin = (borderSize) + (padded ? sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_T_BTM_PD) : 0);

        return bdp;
    }

    @Override
    public boolean attachView() {
        boolean retval = super.attachView();

        if (!retval) {
            return false;
        }

        {
            // Timing restarts so time spent detached does not count toward the display period.
            lastFrameTime = -1;
            elapsedTime = 0;

            if (advanceOnTick(System.currentTimeMillis()) && mainHandler != null) {
                // Removing first keeps a repeated attach from starting a second loop.
                mainHandler.removeCallbacks(slideRunnable);
                mainHandler.postDelayed(slideRunnable, 100);
            }
        }

        return true;
    }

    @Override
    public boolean detachView() {
        boolean retval = super.detachView();
        if (!retval) {
            return false;
        }
        {
            if (mainHandler != null) {
                // Stops the loop while detached; attachView starts it again.
                mainHandler.removeCallbacks(slideRunnable);
            }
        }
        return true;
    }
}
