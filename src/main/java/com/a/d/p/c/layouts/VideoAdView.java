/*
 * Builds a texture view whose surface, once available, starts the slot's VIDEO asset from local
 * storage through playerController, at volume 0 under silentStart. positionRunnable, which
 * startVideo posts and stopVideo removes, passes progress to the items in dismissItems: the
 * renderer, then the progress tracker. The player's prepare callback reaches onVideoReady, and its
 * completion stops the video. No progress is reported until startVideo is called. destroy stops
 * playback before releasing the texture and the surface.
 */
package com.a.d.p.c.layouts;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.d.engine.PlayerController;
import com.a.d.imagecache.VideoProgressTracker;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VideoAsset;
import com.ads.sdk.resource.LandscapeLayout;
import com.ads.sdk.ui.view.VideoTextureView;
import com.ads.util.FileStorage;

import java.util.ArrayList;

/**
 * A full-screen video ad: it plays the slot's downloaded video once on a texture as soon as the
 * surface exists, and feeds the position to the renderer and the progress tracker every 500 ms.
 * Subclasses place the video (createVideoParams) and start it from onVideoReady.
 */
public abstract class VideoAdView extends ImageCardView {
    /**
     * Source of the landscape dimensions that size the install label.
     */
    protected LandscapeLayout landscapeSizes = null;
    protected View installButton = null;
    protected View installLabel = null;
    protected View videoView = null;
    /**
     * Set by createVideoView; surface is created from its texture and released when that texture
     * goes away.
     */
    protected VideoTextureView textureView = null;
    protected Surface surface = null;
    protected VideoProgressTracker progressTracker = null;
    /**
     * True between startVideo and stopVideo; positionRunnable stops reposting once it is false.
     */
    protected boolean playing = false;

    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            // If any of these is missing, the 500 ms chain ends without reposting.
            if (!playing || playerController == null || mainHandler == null) {
                return;
            }
            // While playerController reports this ad as not playing, nothing is reported, but the
            // poll keeps going.
            if (playerController.isPlaying(adKey)) {
                for (PlaybackCallback item : dismissItems) {
                    item.onProgress(playerController.getCurrentPosition());
                }
            }
            mainHandler.postDelayed(this, 500);
        }
    };

    public VideoAdView(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener listener) {
        super(context, adType, adSlot, listener);
        landscapeSizes = LandscapeLayout.getInstance(context);
        progressTracker = VideoProgressTracker.create(adData, this.listener);
        // The order sets the report order: renderer first, then the progress tracker.
        dismissItems = new ArrayList<PlaybackCallback>();
        dismissItems.add(renderer);
        dismissItems.add(progressTracker);
    }

    protected boolean usesLandscapeLayout() {
        return false;
    }

    protected abstract RelativeLayout.LayoutParams createVideoParams();

    @Override
    public int getLayoutWidth() {
        return getBannerWidth();
    }

    @Override
    public int getLayoutHeight() {
        return getBannerHeight();
    }

    protected View createVideoView() {
        // The orientation is requested only when the context is an Activity; otherwise the current
        // orientation stays.
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(usesLandscapeLayout()
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        textureView = new VideoTextureView(context);
        textureView.setLayoutParams(createVideoParams());
        textureView.setOnClickListener(clickListener);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Playback starts as soon as the surface exists; play returns early if there is no
                // controller or VIDEO asset.
                surface = new Surface(texture);
                play();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Stops first so the player no longer draws into the surface being released;
                // returning true lets the TextureView release the SurfaceTexture itself.
                stopVideo();
                surface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        return textureView;
    }

    private void play() {
        if (playerController == null || surface == null || !adData.hasAsset(AssetType.VIDEO)) {
            return;
        }
        VideoAsset video = (VideoAsset) adData.getAsset(AssetType.VIDEO);
        // The file path joins the storage root and the asset's file name directly, with no
        // separator added here.
        playerController.playSurface(renderer, adKey, surface, silentStart ? 0.0f : 1.0f,
                FileStorage.getInstance(context).getRootPath() + video.getFileName(), false, 0,
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        onVideoReady();
                    }
                },
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopVideo();
                    }
                }, null,
                new PlayerController.ProgressCallback() {
                    @Override
                    public void onProgress(int position) {
                        if (renderer != null) {
                            // This callback passes the position to the renderer's finishPlayback
                            // and tells the tracker that playback ended.
                            renderer.finishPlayback(position);
                        }
                        progressTracker.notifyEnd();
                    }
                });
    }

    /** The player is prepared and running; the duration is known from here on. */
    protected void onVideoReady() {
        if (playerController != null) {
            // The tracker gets the duration here; without a controller it is left unset.
            progressTracker.setDuration(playerController.getDuration());
        }
    }

    protected void startVideo() {
        // A second call while playing does nothing, so the renderer and the tracker hear one start
        // per run.
        if (playing || mainHandler == null) {
            return;
        }
        playing = true;
        renderer.onPlaybackStarted();
        progressTracker.notifyStart();
        mainHandler.post(positionRunnable);
    }

    protected void stopVideo() {
        // Can be called repeatedly: it clears playing, drops the queued poll and asks the
        // controller to stop for adKey.
        playing = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(positionRunnable);
        }
        if (playerController != null) {
            playerController.stopIfCurrent(adKey);
        }
    }

    /** The word over the install button, which has no text of its own. */
    protected void addLabels() {
        // The label is stored in installLabel but not added to any container here.
        TextView label = new TextView(context);
        label.setText("Install");
        label.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                landscapeSizes.getDimension(LandscapeLayout.LandscapeParamKey.APP_VIDEO_INSTALL_WIDTH),
                landscapeSizes.getDimension(LandscapeLayout.LandscapeParamKey.APP_VIDEO_INSTALL_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.bottomMargin = params.rightMargin = landscapeSizes.getDimension(LandscapeLayout.LandscapeParamKey.APP_VIDEO_INSTALL_MARGIN);
        label.setLayoutParams(params);
        label.setGravity(android.view.Gravity.CENTER);
        installLabel = label;
    }

    @Override
    public void destroy() {
        // Playback stops before the texture and surface it draws into are released.
        stopVideo();
        if (textureView != null) {
            textureView.release();
        }
        if (surface != null) {
            surface.release();
        }
        super.destroy();
    }
}
