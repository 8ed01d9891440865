/*
 * Shows a banner-sized card ad whose image view starts with the cover and switches to the end card
 * when a one-second countdown, seeded from the slot's video duration, runs out. attachToLayout
 * builds the image view and the corner icons, then subclasses add their own views, and
 * finishLayout must come last so its view goes on top. attachView and detachView call the resume
 * and pause hooks only when the base class accepted the change. Once the countdown sets finished,
 * startCountdown never posts it again.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VideoAsset;
import com.ads.sdk.resource.LayoutConfig.ConfigKey;

/**
 * Base of the splash app-card ads, banner-sized. The content, the creative's cover image, fills
 * the layout within the horizontal margins; the body view, getBodyHeight() high, sits at the
 * bottom under the sponsor, CTA, close and info views. While the ad is attached a countdown of
 * the video's duration runs; when it ends the ad is finished and the end card replaces the
 * content. Subclasses add their views in attachToLayout and call finishLayout last.
 */
public abstract class CardAdView extends ImageCardView {
    /**
     * Corner and body views, filled in by this class or by subclasses; each stays null when its
     * view is not created, for example sponsorView when hideSponsorIcon is set.
     */
    protected View sponsorView = null;
    protected View ctaView = null;
    protected View closeView = null;
    protected View infoView = null;
    protected View bodyView = null;

    /** Milliseconds left of the countdown. */
    private int remaining = 0;

    /**
     * Ticks once a second and takes 1000 ms off remaining each time. With 3000 ms, the first two
     * ticks leave 2000 and 1000 and repost, and the third reaches 0 and shows the end card. 2500
     * ms also ends on the third tick, at -500. With no video, remaining is 0 and the first tick
     * ends it. Stopping and restarting continues from what is left, since nothing resets
     * remaining.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            remaining -= 1000;
            if (remaining > 0) {
                mainHandler.postDelayed(this, 1000);
            } else {
                finished = true;
                showEndCard();
            }
        }
    };

    /**
     * Only the VIDEO asset's duration seeds the countdown; without one, remaining stays 0.
     */
    public CardAdView(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener listener) {
        super(context, adType, adSlot, listener);
        if (adSlot.getAsset(AssetType.VIDEO) != null) {
            remaining = ((VideoAsset) adSlot.getAsset(AssetType.VIDEO)).getDuration();
        }
    }

    protected abstract int getBodyHeight();

    protected boolean showsAppInfo() {
        return false;
    }

    protected boolean showsDownloadButton() {
        return false;
    }

    protected RelativeLayout.LayoutParams createContentLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    /** The margin on each side of the banner within the screen's width. */
    protected int getHorizontalMargin() {
        // Half of the screen width the banner leaves free, clamped at 0. A 1080 px screen and a
        // 1000 px banner give 40; a banner wider than the screen gives 0 instead of a negative
        // margin.
        return Math.max(0, (context.getResources().getDisplayMetrics().widthPixels - getBannerWidth()) / 2);
    }

    @Override
    public int getLayoutWidth() {
        return getBannerWidth();
    }

    @Override
    public int getLayoutHeight() {
        return getBannerHeight();
    }

    @Override
    public void attachToLayout(RelativeLayout container) {
        super.attachToLayout(container);
        // The image view must exist before showContent, which loads the cover into it; clicks go
        // to the shared clickListener.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(createContentLayoutParams());
        imageView.setOnClickListener(clickListener);
        showContent();
        if (!hideSponsorIcon) {
            sponsorView = createCornerIcon(sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_W),
                    sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_H),
                    sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_MG), false, 0, false, false);
        }
        if (!hideAdIcon) {
            infoView = createAdIcon(false, 0);
        }
    }

    /**
     * Returns a transparent, full-width strip getBodyHeight() pixels high, pinned to the bottom;
     * it is not added to the container here.
     */
    protected View createBodyView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                getBodyHeight());
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View body = new View(context);
        body.setLayoutParams(params);
        body.setBackgroundColor(Color.TRANSPARENT);
        return body;
    }

    /** Puts the impression view over the layout, once the subclass has added its views. */
    protected void finishLayout() {
        // Because it is added after the subclass's views, RelativeLayout draws it above them, and
        // it takes the content's size.
        videoContainer.setLayoutParams(createContentLayoutParams());
        container.addView(videoContainer);
    }

    protected void startCountdown() {
        // Removing first leaves at most one countdown queued even if this is called twice; once
        // finished, nothing is posted.
        mainHandler.removeCallbacks(countdown);
        if (!finished) {
            mainHandler.postDelayed(countdown, 1000);
        }
    }

    protected void stopCountdown() {
        // remaining is kept, so a later startCountdown resumes where this left off.
        mainHandler.removeCallbacks(countdown);
    }

    protected void showEndCard() {
        // Without an ENDCARD1 asset the cover stays on screen.
        if (adData.hasAsset(AssetType.ENDCARD1)) {
            loadImage(AssetType.ENDCARD1, imageView);
        }
    }

    protected void showContent() {
        loadImage(AssetType.COVER, imageView);
    }

    protected void onPauseAd() {
    }

    protected void onResumeAd() {
    }

    @Override
    public boolean attachView() {
        // The resume hook runs only when the base class accepted the attach; detachView does the
        // same for the pause hook.
        if (!super.attachView()) {
            return false;
        }
        onResumeAd();
        return true;
    }

    @Override
    public boolean detachView() {
        if (!super.detachView()) {
            return false;
        }
        onPauseAd();
        return true;
    }
}
