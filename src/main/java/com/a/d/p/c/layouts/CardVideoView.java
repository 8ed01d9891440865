/*
 * Builds a card that plays a video, with a speaker toggle and a countdown in the top-left corner
 * and a cover image aligned to the video container. After the base setup, onCardAttached adds the
 * toggle and the countdown to playerContainer, creates the cover, orders the views and applies
 * shadows and visibility. onLayoutChanged re-applies the sizes of the container, the texture and
 * the cover. onPrepare and onPause swap the toggle icon. fallbackHeight derives the body height
 * from the video asset's aspect ratio.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VideoAsset;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.sdk.ui.view.VideoTextureView;
import com.ads.sdk.ui.view.controls.AdButton;
import com.ads.sdk.ui.view.countdown.CountdownTextView;
import com.ads.util.ViewUtils;

/**
 * Card ad showing a video with an audio toggle and a countdown.
 */
public class CardVideoView extends CardVideoPlayer {

    public CardVideoView(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener listener) {
        super(context, adType, adSlot, listener);
    }

    /**
     * Builds a square toggle sized by CARD_VIDEO_HORN_SIZE and pinned top-left. Its first icon
     * follows muted at creation time, and soundToggleListener handles taps on it.
     */
    private AdImageView createAudioToggle() {
        int audioWidth = sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_VIDEO_HORN_SIZE);
        RelativeLayout.LayoutParams audioParams = new RelativeLayout.LayoutParams(audioWidth, audioWidth);
        audioParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        audioParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        AdImageView audio = new AdImageView(context, audioWidth, audioWidth, DisplayModeProvider.DisplayMode.NORMAL);
        audio.setLayoutParams(audioParams);
        String audioIcon = muted ? "stream_audio_off.png" : "stream_audio_on.png";
        audio.setBackgroundDrawable(resourceLoader.getDrawable(audioIcon));
        audio.setOnClickListener(soundToggleListener);
        return audio;
    }

    @Override
    protected RelativeLayout wrapTextureView(VideoTextureView data) {
        // Makes the view with id 200 inside the wrapped frame clickable when the frame has one, so
        // taps on it reach clickListener.
        RelativeLayout videoFrame = super.wrapTextureView(data);
        View view = videoFrame.findViewById(200);
        if (view != null)
            view.setOnClickListener(clickListener);
        return videoFrame;
    }

    @Override
    protected void onLayoutChanged(int viewWidth) {
        // The base runs first, and then these three views get layout params rebuilt for the new
        // width.
        super.onLayoutChanged(viewWidth);
        playerContainer.setLayoutParams(createVideoLayoutParams());
        textureView.setLayoutParams(createCenteredLayoutParams());
        coverView.setLayoutParams(createCoverLayoutParams());
    }

    /**
     * Returning null means this card has no wave view; the speaker toggle takes its place.
     */
    @Override
    protected AdButton createAudioWaveView() {
        return null;
    }

    @Override
    protected void onCardAttached(RelativeLayout adControls) {
        super.onCardAttached(adControls);
        // The toggle is added before the countdown, so the countdown is drawn above it where the
        // two overlap in the top-left corner.
        extraView = createAudioToggle();
        playerContainer.addView(extraView);
        countdownView = createCountdownView();
        if (countdownView != null) {
            playerContainer.addView(countdownView);
            // The countdown is registered in components only when one was created.
            components.add(countdownView);
        }
        if (hasSourceUrl()) {
            createWifiTag();
        }
        coverView = createCoverView();
        ViewUtils.bringToFront(adControls, new View[]{playerContainer, coverView,
                overlayView, watchAgainButton});
        addShadows((ViewGroup) adControls);
        // Visibility is evaluated for the current cardWidth only after every view has been created
        // and added.
        updateVisibility(cardWidth);
    }

    @Override
    protected CountdownTextView createCountdownView() {
        // Uses left-aligned text in a fixed-size box pinned top-left and offset from the edge by
        // the configured left margin.
        CountdownTextView countdownView = super.createCountdownView();
        countdownView.setTextAlign(Paint.Align.LEFT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH),
                sizeProvider.getDimension(LayoutConfig.ConfigKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_HEIGHT)
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = sizeProvider.getDimension(LayoutConfig.ConfigKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_LEFT_MARGIN);
        countdownView.setLayoutParams(params);
        return countdownView;
    }

    @Override
    public int fallbackHeight() {

        // Also stores the result in bodyHeight. When the asset width is 0 it returns early and
        // leaves bodyHeight unchanged.
        VideoAsset dimensions = (VideoAsset) adData.getAsset(AssetType.VIDEO);
        int w2 = dimensions.getWidth();
        int h2 = dimensions.getHeight();

        if (w2 == 0) {
            return 0;
        }

        // Scales the asset height by the view-to-asset width ratio. For example, a 1280x720 asset
        // at viewWidth 640 gives 720 * 0.5 = 360. It returns 0 when the width is 0.
        bodyHeight = (int) (((float) h2) * (((float) cardWidth) / ((float) w2)));
        return bodyHeight;
    }

    @Override
    protected ImageView createCoverView() {

        // The cover spans cardWidth at the video height, is stretched with FIT_XY over a white
        // background, and has the COVER asset loaded into it.
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(cardWidth, computeImageHeight(AssetType.VIDEO));
        // 10001 is the id of the video container
        coverParams.addRule(RelativeLayout.ALIGN_TOP, 10001);
        coverParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ImageView coverView = new ImageView(context);
        coverView.setBackgroundColor(Color.WHITE);
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        coverView.setLayoutParams(coverParams);
        loadImage(AssetType.COVER, coverView);
        return coverView;
    }

    @Override
    public void onPrepare() {
        // Whatever muted holds, preparing shows the sound-on icon and pausing shows the sound-off
        // icon.
        super.onPrepare();
        if (extraView != null)
            extraView.setBackgroundDrawable(resourceLoader.getDrawable("stream_audio_on.png"));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (extraView != null)
            extraView.setBackgroundDrawable(resourceLoader.getDrawable("stream_audio_off.png"));
    }

    @Override
    public void destroy() {
        // Holds this object's monitor during the base teardown, so it cannot overlap other code
        // synchronized on this view.
        synchronized (this) {
            super.destroy();
        }
    }

    public static class CardVideoViewFactory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adSlot,
                                   AdEventListener listener) {
            // Returns a new CardVideoView on each call.
            return new CardVideoView(context, adType, adSlot, listener);
        }
    }
}
