/*
 * Plays an ad card's video asset from local file storage through a player shared under adKey. The
 * video is drawn onto a SurfaceView or a TextureView, chosen by AdConfig.useSurfaceView, with a
 * cover image, mute toggle, countdown or wifi tag, and replay controls. attachView sets
 * playRequested and runs playRunnable once a surface exists. The prepared callback then starts 33
 * ms polling, which waits for a rendered frame before playVideo hides the cover and starts 15 ms
 * position updates to the PlaybackCallback components. detachView mutes, cancels polling and calls
 * stopVideo, which pauses, snapshots the frame as the cover and sets startPending so the next
 * start resumes instead of restarting.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.AdManager;
import com.a.d.engine.PlayerController;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.StringUtils;
import com.ads.util.ViewUtils;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VideoAsset;
import com.a.d.imagecache.VastTracker;
import com.a.d.imagecache.VideoProgressTracker;
import com.lannetro.cache.AdPlaybackTracker;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.sdk.ui.view.VideoTextureView;
import com.ads.sdk.ui.view.controls.AdButton;
import com.ads.sdk.ui.view.countdown.CountdownTextView;
import com.ads.sdk.ui.view.ExtraPanelView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses can override onClickVideo, isComponentsEnabled and the view factory methods. Most
 * work is posted through mainHandler, so the runnables below and the view callbacks share the
 * flags declared here without locking.
 */
public abstract class CardVideoPlayer extends ImageCardView {

    protected VideoTextureView textureView = null;
    protected Surface surface = null;
    protected ImageView coverView = null;
    protected AdButton audioWaveView = null;
    /**
     * Receives progress, pause, resume and release calls. It is filled once in onCardAttached
     * through addComponents, which skips nulls, and is iterated by positionRunnable, markShown,
     * markHidden and onPlaybackStopped.
     */
    protected List<PlaybackCallback> components = null;
    protected CountdownTextView countdownView = null;
    protected AdImageView wifiTag = null;
    /**
     * Taken from AdManager at construction. A non-empty value makes the card show a wifi tag
     * instead of a countdown.
     */
    protected String sourceUrl = null;
    protected ImageView overlayView = null;
    protected ImageButton watchAgainButton = null;
    protected AdImageView extraView = null;
    protected ExtraPanelView extraPanel = null;
    protected VastTracker sessionTracker = null;
    protected VideoProgressTracker progressTracker = null;
    /**
     * Becomes true the first time either surface callback delivers a surface, and is not reset in
     * this class. attachView uses it to decide whether it can start playback at once or must wait
     * for the surface callback.
     */
    protected boolean surfaceReady = false;
    /**
     * Cards start muted, and shouldAutoPrepare returns this value, so only muted cards report
     * themselves as auto-preparable.
     */
    protected boolean muted = true;
    protected boolean preloadEnabled = false;
    /**
     * True from playVideo until onPlaybackStopped. onPlaybackError stops playback only inside this
     * window.
     */
    protected boolean recovering = false;
    /**
     * Set by attachView and cleared by detachView. It gates startProgressUpdates, progressRunnable
     * and both surface-created callbacks, so a surface that arrives after a detach does not start
     * playback.
     */
    protected boolean playRequested = false;
    /**
     * When true, soundToggleListener toggles sound without calling onClickVideo and without
     * checking whether the player is playing.
     */
    protected boolean angleMode = false;
    protected RelativeLayout playerContainer = null;
    /**
     * Start offset handed to the player by playRunnable. It is reset to 0 when playback ends or
     * the renderer reports an event, so the next start begins from the top.
     */
    protected int currentPosition = 0;
    /**
     * Set by stopVideo so that playRunnable resumes the paused player instead of building a new
     * one. It is cleared whenever playRunnable takes either path.
     */
    private boolean startPending = false;
    /**
     * Set true only when a pass ends without auto repeat, and cleared by attachView. While true,
     * stopVideo skips the frame snapshot and onPlaybackStopped shows the replay overlay.
     */
    protected boolean videoPrepared = false;
    /**
     * True only while coverView's background is a frame snapshot that stopVideo installed and this
     * class must recycle.
     */
    protected boolean coverShown = false;
    protected boolean autoRepeat = true;
    private boolean durationFresh = false;
    /**
     * -1 means not yet known. getDuration fills it from the asset, and progressRunnable replaces
     * it with the player's duration.
     */
    protected int duration = -1;
    /**
     * Records whether sound was on when a non-repeating pass ended. The replay handlers use it to
     * unmute again before restarting.
     */
    private boolean restartOnPrepare = false;
    /**
     * In TextureView mode this is false until onSurfaceTextureUpdated reports a drawn frame.
     * progressRunnable waits for it so the cover is hidden only once video is actually visible.
     */
    private boolean surfaceAvailable = false;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private SurfaceHolder.Callback surfaceCallback = null;
    /**
     * Two paths. If stopVideo left startPending set and a player still exists for adKey, the
     * existing player is resumed on the current surface with the current sound setting. Otherwise
     * any prepared player for adKey is released and a new one is started at currentPosition. Does
     * nothing while sharedPlayer or surface is null.
     */
    protected Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (sharedPlayer != null && surface != null) {
                if (sharedPlayer.isCurrentSource(adKey)) {
                    if (startPending) {
                        if (textureView != null) {
                            // Returns with startPending still set, so a later run after the
                            // texture becomes available can still take the resume path.
                            if (!textureView.isAvailable()) {
                                return;
                            }
                            sharedPlayer.setMuted(muted);
                            sharedPlayer.setSurface(surface);
                            sharedPlayer.resumeIfCurrent(adKey);
                            startPending = false;
                            startProgressUpdates();
                            if (renderer != null) {
                                renderer.onPlaybackResumed();
                            }
                            return;
                        } else {
                            // Without a TextureView (SurfaceView mode) there is no resume path, so
                            // the flag is dropped and a fresh start follows.
                            startPending = false;
                        }
                    }
                } else {
                    startPending = false;
                }
                if (sharedPlayer.isPlaying(adKey)) {
                    sharedPlayer.stopIfCurrent(adKey);
                }
                // The cast assumes the ad has a VIDEO asset; getVideo results are not null-checked
                // here.
                VideoAsset video = (VideoAsset) adData.getAsset(AssetType.VIDEO);
                // The body treats each call as the end of a playback pass. With auto repeat it
                // reports end and then start again for the next loop; without it, it tears the
                // card down to the replay state.
                PlayerController.ProgressCallback progressCallback = new PlayerController.ProgressCallback() {

                    @Override
                    public void onProgress(int duration) {
                        if (mainHandler != null) {
                              mainHandler.post(new Runnable() {

                                  @Override
                                  public void run() {
                                      try {
                                          // The pass is over, so the next start offset goes back
                                          // to the beginning.
                                          currentPosition = 0;
                                          if (coverView != null) {
                                              surfaceAvailable = false;
                                              // The frame snapshot is replaced by the cover asset
                                              // only when a snapshot was actually removed.
                                              if (releaseCoverBitmap()) {
                                                  loadImage(AssetType.COVER, coverView);
                                              }
                                          }
                                          if (!isAutoRepeat()) {
                                              restartOnPrepare = !sharedPlayer.isMuted();
                                              videoPrepared = true;
                                              // The finished player is released under its own key
                                              // before adKey is renewed, so the detach, and the next
                                              // attachView, look up players under the renewed key.
                                              sharedPlayer.stopIfCurrent(adKey);
                                              adKey = buildKey(adType, adData);
                                              detachView();
                                          }
                                          if (progressTracker != null) {
                                              progressTracker.notifyEnd();
                                              // Reports a new start immediately because the player
                                              // loops the file itself when auto repeat is on.
                                              if (isAutoRepeat()) {
                                                  progressTracker.notifyStart();
                                              }
                                          }
                                          if (renderer != null) {
                                              renderer.finishPlayback(duration);
                                              if (isAutoRepeat()) {
                                                  renderer.onPlaybackStarted();
                                              }
                                          }
                                      } catch (Exception e) {
                                          AdLogger.error(e);
                                      }
                                  }
                              });
                        }
                    }
                };
                // Volume is all or nothing: 0.0 when muted, 1.0 otherwise. The file path is the
                // storage root joined to the asset's file name, the loop flag is isAutoRepeat, and
                // playback begins at currentPosition.
                if (AdConfig.useSurfaceView) {
                    sharedPlayer.playHolder(renderer, adKey, surfaceHolder, muted ? 0.0f : 1.0f, FileStorage.getInstance(context).getRootPath() + video.getFileName(), isAutoRepeat(), currentPosition, preparedListener, completionListener, errorListener, progressCallback);
                } else {
                    sharedPlayer.playSurface(renderer, adKey, surface, muted ? 0.0f : 1.0f, FileStorage.getInstance(context).getRootPath() + video.getFileName(), isAutoRepeat(), currentPosition, preparedListener, completionListener, errorListener, progressCallback);
                }
            }
        }
    };
    /**
     * Player callbacks are re-posted to mainHandler so view and handler work happens there. If
     * mainHandler is null the event is dropped.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            startProgressUpdates();
                        } catch (Exception e) {
                            AdLogger.error(e);
                        }
                    }
                });
            }
        }
    };
    /**
     * Completion leads to onPlaybackStopped through onPlaybackCompleted, on mainHandler's thread.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            onPlaybackCompleted(mediaPlayer);
                        } catch (Exception e) {
                            AdLogger.error(e);
                        }
                    }
                });
            }
        }
    };
    /**
     * onPlaybackError returns true, and a MediaPlayer error listener that returns true keeps the
     * player from also calling the completion listener.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
            return onPlaybackError(mediaPlayer, i, i2);
        }
    };
    /**
     * Polls every 33 ms while playRequested is set. If another source has taken the shared player,
     * the card detaches. Once the player is playing and a frame has been drawn, it calls playVideo
     * and stops re-posting itself; until then, including while not yet playing, it keeps polling.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (sharedPlayer != null && mainHandler != null && playRequested) {
                if (!sharedPlayer.isCurrentSource(adKey)) {
                    detachView();
                } else {
                    if (sharedPlayer.isPlaying(adKey)) {
                        // durationFresh means duration holds the value declared by the asset, read
                        // in getDuration. That value is replaced once by the player's own
                        // duration. Zero or negative player durations are ignored and the old
                        // value is kept.
                        if (duration == -1 || durationFresh) {
                            durationFresh = false;
                            int duration2 = sharedPlayer.getDuration();
                            if (duration2 > 0) {
                                duration = duration2;
                                if (countdownView != null) {
                                    countdownView.setDuration(duration);
                                }
                                if (progressTracker != null) {
                                    progressTracker.setDuration(duration);
                                }
                            }
                        }
                        if (surfaceAvailable) {
                            playVideo();
                            return;
                        }
                    }
                    mainHandler.postDelayed(progressRunnable, 33);
                }
            }
        }
    };
    /**
     * Runs every 15 ms from playVideo until onPlaybackStopped removes it. It reports the renderer
     * as started only once sound is on and the player is playing, so a muted autoplay is not
     * counted as started. It detaches the card when adKey no longer owns the player.
     */
    protected Runnable positionRunnable = new Runnable() {

        @Override
        public void run() {
            if (sharedPlayer == null || !sharedPlayer.isCurrentSource(adKey)) {
                detachView();
                return;
            }
            updateCurrentPosition();
            if (renderer != null && sharedPlayer.isPlaying(adKey) && !renderer.isStarted() && !sharedPlayer.isMuted()) {
                renderer.setStarted(true);
            }
            for (PlaybackCallback callback : components) {
                callback.onProgress(currentPosition);
            }
            if (mainHandler != null) {
                mainHandler.postDelayed(positionRunnable, 15);
            }
        }
    };
    /**
     * Shared by the video view and the audio wave button. Outside angleMode, clicks are ignored
     * until the player is prepared (or sharedPlayer is null), and onClickVideo runs first. The
     * click then toggles sound.
     */
    protected View.OnClickListener soundToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!angleMode) {
                if (sharedPlayer == null || sharedPlayer.isPlaying(adKey)) {
                    onClickVideo();
                } else {
                    return;
                }
            }
            // onPause and onPrepare set muted again to the value chosen here. They push it to
            // the player only when it is prepared; otherwise playRunnable applies it at start.
            muted = !muted;
            if (muted) {
                if (renderer != null) {
                    renderer.reportMute();
                }
                onPause();
                return;
            }
            if (renderer != null) {
                renderer.reportUnmute();
            }
            onPrepare();
        }
    };

    /**
     * The renderer callback stops the player and renews adKey, so the next start builds a fresh
     * player instead of resuming. It also clears the position and swaps any frame snapshot back to
     * the cover asset unless destroy has already run.
     */
    public CardVideoPlayer(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener eventListener) {
        super(context, adType, adSlot, eventListener);
        this.components = new ArrayList<>();
        sourceUrl = AdManager.getInstance(this.context).getSourceUrl();
        renderer.setCallback(new AdPlaybackTracker.PlaybackCallback() {

            @Override
            public void onPlaybackEvent() {
                if (sharedPlayer != null && sharedPlayer.isCurrentSource(adKey)) {
                    sharedPlayer.stopIfCurrent(adKey);
                }
                adKey = buildKey(CardVideoPlayer.this.adType, CardVideoPlayer.this.adData);
                currentPosition = 0;
                if (coverView != null && releaseCoverBitmap() && !finished) {
                    loadImage(AssetType.COVER, coverView);
                }
            }
        });
        if (AdConfig.useSurfaceView) {
            // SurfaceView mode turns auto repeat off, but applyOptions and setAutoRepeat can
            // still overwrite autoRepeat afterwards.
            autoRepeat = false;
        }
    }

    /**
     * Checks playRequested so that a prepare arriving after detachView does not restart polling.
     */
    private void startProgressUpdates() {
        if (mainHandler != null && playRequested) {
            mainHandler.postDelayed(progressRunnable, 33);
        }
    }

    /**
     * The top margin centres the button vertically over the video. A video height of 360 and
     * button height of 100 give a margin of 130.
     */
    private RelativeLayout.LayoutParams createWatchAgainParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.sizeProvider.getDimension(LayoutConfig.ConfigKey.WATCH_AGAIN_WIDTH), this.sizeProvider.getDimension(LayoutConfig.ConfigKey.WATCH_AGAIN_HEIGHT));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (computeImageHeight(AssetType.VIDEO) - this.sizeProvider.getDimension(LayoutConfig.ConfigKey.WATCH_AGAIN_HEIGHT)) / 2;
        return params;
    }

    /**
     * Each getter reads sizeProvider or resourceLoader at call time instead of caching, so values
     * follow the current layout configuration.
     */
    private AdButton.Style createAudioWaveStyle() {
        return new AdButton.Style() {

            @Override
            public int getWaveHeight() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_WAVE_HEIGHT);
            }

            @Override
            public int getMarginLeft() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_WAVE_MARGIN_LEFT);
            }

            @Override
            public int getMarginTop() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_WAVE_MARGIN_TOP);
            }

            @Override
            public int getLongBarMinHeight() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
            }

            @Override
            public int getLongBarMaxHeight() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
            }

            @Override
            public int getLongBarWidth() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_LONG_BAR_WIDTH);
            }

            @Override
            public int getLongBarShadowSize() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
            }

            @Override
            public int getLongBarInnerMargin() {
                return CardVideoPlayer.this.sizeProvider.getDimension(LayoutConfig.ConfigKey.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);
            }

            @Override
            public Drawable getShadowTopDrawable() {
                return CardVideoPlayer.this.resourceLoader.getDrawable("stream_eq_shadow_top.png");
            }

            @Override
            public Drawable getShadowBottomDrawable() {
                return CardVideoPlayer.this.resourceLoader.getDrawable("stream_eq_shadow_bottom.png");
            }

            @Override
            public Drawable getOnDrawable() {
                return CardVideoPlayer.this.resourceLoader.getDrawable("stream_eq_on.png");
            }

            @Override
            public Drawable getOffDrawable() {
                return CardVideoPlayer.this.resourceLoader.getDrawable("stream_eq_off.png");
            }
        };
    }

    /**
     * Accepts only readings between 0 and duration. For example, with duration 15000 a reading of
     * 15020 is ignored and the last position is kept. While duration is still -1, every reading is
     * rejected.
     */
    private void updateCurrentPosition() {
        if (this.sharedPlayer != null && this.sharedPlayer.isPlaying(this.adKey)) {
            int currentPosition2 = this.sharedPlayer.getCurrentPosition();
            if (currentPosition2 >= 0 && currentPosition2 <= this.duration) {
                this.currentPosition = currentPosition2;
            }
        }
    }

    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        onPlaybackStopped();
    }

    /**
     * Pauses the shared player only if adKey still owns it, then always notifies the renderer,
     * sets startPending and runs onPlaybackStopped. The snapshot step runs only while a pass is
     * unfinished and a frame has been drawn; otherwise any old snapshot is dropped and the cover
     * asset is reloaded.
     */
    protected void stopVideo() {
        Bitmap bitmap;
        Bitmap bitmap2 = null;
        AdLogger.verbose("CARD_VIDEO_PLAYER", "stop video", new Object[0]);
        if (this.sharedPlayer != null && this.sharedPlayer.isCurrentSource(this.adKey)) {
            this.sharedPlayer.pauseIfCurrent(this.adKey);
            if (this.coverView != null && !this.videoPrepared && this.textureView != null) {
                if (this.textureView.isAvailable() && this.surfaceAvailable) {
                    try {
                        // Takes the frame at half the view size to save memory. A 1080 by 608 view
                        // gives a 540 by 304 bitmap under integer division.
                        bitmap = this.textureView.getBitmap(this.textureView.getWidth() / 2, this.textureView.getHeight() / 2);
                    } catch (Throwable th) {
                        AdLogger.error(th);
                        bitmap = null;
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        if (this.coverShown) {
                            bitmap2 = ViewUtils.getBackgroundBitmap(this.coverView);
                        }
                        this.coverView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        this.coverShown = true;
                        showCover();
                        // The previous snapshot is recycled only after the new drawable is
                        // installed, so the view never holds a recycled bitmap.
                        ViewUtils.recycle(bitmap2);
                    }
                } else {
                    releaseCoverBitmap();
                    if (this.coverView != null) {
                        loadImage(AssetType.COVER, this.coverView);
                    }
                }
            }
        }
        if (this.renderer != null) {
            this.renderer.onStopped();
        }
        this.startPending = true;
        onPlaybackStopped();
    }

    protected void showCover() {
        ViewUtils.setVisibility(0, this.coverView);
    }

    @Override
    public int getPosition() {
        return this.currentPosition;
    }

    /**
     * Reads the asset's declared duration once, while duration is -1. Without a VIDEO asset it
     * stays -1.
     */
    @Override
    public int getDuration() {
        if (this.duration == -1 && this.adData.hasAsset(AssetType.VIDEO)) {
            this.duration = ((VideoAsset) this.adData.getAsset(AssetType.VIDEO)).getDuration();
            this.durationFresh = true;
        }
        return this.duration;
    }

    protected void hideCover() {
        ViewUtils.setVisibility(8, this.coverView);
    }

    @Override
    protected RelativeLayout.LayoutParams getContainerLayoutParams() {
        return createVideoLayoutParams();
    }

    /**
     * The watch-again button is shown only when the card is at least half the screen width. A 500
     * px card on a 1080 px screen gives about 0.46, so only the dim overlay appears.
     */
    protected void updateOverlayVisibility() {
        if (((float) this.cardWidth) / this.sizeProvider.getScreenWidth() < 0.5f) {
            ViewUtils.setVisibility(0, this.overlayView);
        } else {
            ViewUtils.setVisibility(0, this.overlayView, this.watchAgainButton);
        }
    }

    /**
     * Components resume only when super reports that the shown state actually changed, so repeated
     * calls do not resume twice.
     */
    @Override
    public boolean markShown() {
        if (!super.markShown()) {
            return false;
        }
        if (this.components != null && this.components.size() > 0) {
            for (PlaybackCallback callback : this.components) {
                callback.resume();
            }
        }
        return true;
    }

    /**
     * Releases components only on an actual change to hidden, mirroring markShown.
     */
    @Override
    public boolean markHidden() {
        if (!super.markHidden()) {
            return false;
        }
        if (this.components != null && this.components.size() > 0) {
            for (PlaybackCallback callback : this.components) {
                callback.release();
            }
        }
        return true;
    }

    protected void hideOverlayAndButton() {
        ViewUtils.setVisibility(8, this.overlayView, this.watchAgainButton);
    }

    /**
     * Size is cardWidth by the computed video height, placed below the card border. The same
     * params are used for the container and the overlay so both cover the video area exactly.
     */
    protected RelativeLayout.LayoutParams createVideoLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.cardWidth, computeImageHeight(AssetType.VIDEO));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = this.borderSize;
        return params;
    }

    /**
     * Used for the video view inside its container, so it stays centred when the container is
     * resized.
     */
    protected RelativeLayout.LayoutParams createCenteredLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.cardWidth, computeImageHeight(AssetType.VIDEO));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    protected RelativeLayout.LayoutParams createCoverLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.cardWidth, computeImageHeight(AssetType.COVER));
        // Aligns the cover with view id 10001, the container id set in wrapSurfaceView and
        // wrapTextureView, so these ids must stay the same.
        params.addRule(RelativeLayout.ALIGN_TOP, 10001);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
    }

    /**
     * Acts only on a snapshot, since coverShown is set only right after stopVideo installs a
     * BitmapDrawable background. That makes the cast safe from a ClassCastException. Returns true
     * when a snapshot was removed, which callers use to decide whether to reload the cover asset.
     */
    protected boolean releaseCoverBitmap() {
        if (this.coverView == null || !this.coverShown) {
            return false;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) this.coverView.getBackground();
        if (bitmapDrawable == null) {
            return false;
        }
        // Detaches the drawable from the view before its bitmap is recycled.
        bitmapDrawable.setCallback(null);
        this.coverView.setBackgroundDrawable(null);
        Bitmap bitmap = bitmapDrawable.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        this.coverShown = false;
        return true;
    }

    /**
     * Gives the container id 10001 and the video view id 200. The same id 200 is passed to
     * createAdIcon and createCornerIcon in onCardAttached.
     */
    protected RelativeLayout wrapSurfaceView(SurfaceView surfaceView2) {
        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setLayoutParams(createVideoLayoutParams());
        relativeLayout.setId(10001);
        surfaceView2.setId(200);
        surfaceView2.setLayoutParams(createCenteredLayoutParams());
        this.surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // SurfaceView mode marks the surface usable immediately; there is no per-frame
                // callback as in TextureView mode.
                CardVideoPlayer.this.surface = surfaceHolder.getSurface();
                CardVideoPlayer.this.surfaceReady = true;
                CardVideoPlayer.this.surfaceAvailable = true;
                AdLogger.warn(CardVideoPlayer.this + " surfaceCreated");
                if (CardVideoPlayer.this.playRequested) {
                    CardVideoPlayer.this.startPlayback();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                CardVideoPlayer.this.surface.release();
                CardVideoPlayer.this.surface = null;
                CardVideoPlayer.this.surfaceAvailable = false;
                AdLogger.warn(CardVideoPlayer.this + " surfaceDestroyed ");
            }
        };
        this.surfaceHolder = surfaceView2.getHolder();
        // SURFACE_TYPE_PUSH_BUFFERS is the legacy type required for a MediaPlayer to render into a
        // SurfaceView on older Android versions.
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.surfaceHolder.addCallback(this.surfaceCallback);
        surfaceView2.setOnClickListener(this.soundToggleListener);
        relativeLayout.addView(surfaceView2);
        return relativeLayout;
    }

    protected RelativeLayout wrapTextureView(VideoTextureView videoTextureView) {
        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setLayoutParams(createVideoLayoutParams());
        relativeLayout.setId(10001);
        videoTextureView.setId(200);
        videoTextureView.setLayoutParams(createCenteredLayoutParams());
        videoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
                // A new texture has no frame yet, so surfaceAvailable stays false until
                // onSurfaceTextureUpdated. This keeps the cover up until the first frame is drawn.
                CardVideoPlayer.this.surfaceAvailable = false;
                AdLogger.warn(CardVideoPlayer.this + " onSurfaceTextureAvailable");
                CardVideoPlayer.this.surface = new Surface(surfaceTexture);
                CardVideoPlayer.this.surfaceReady = true;
                if (CardVideoPlayer.this.playRequested) {
                    CardVideoPlayer.this.startPlayback();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                CardVideoPlayer.this.surfaceAvailable = false;
                AdLogger.warn(CardVideoPlayer.this + " onSurfaceTextureDestroyed ");
                if (CardVideoPlayer.this.coverView != null) {
                    CardVideoPlayer.this.releaseCoverBitmap();
                    CardVideoPlayer.this.loadImage(AssetType.COVER, CardVideoPlayer.this.coverView);
                }
                CardVideoPlayer.this.showCover();
                // The surface is released and nulled, so playRunnable does nothing until a new
                // texture is available, and returning true lets the TextureView release the
                // SurfaceTexture.
                CardVideoPlayer.this.surface.release();
                CardVideoPlayer.this.surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                // Fires on every drawn frame; the first one lets progressRunnable call playVideo.
                CardVideoPlayer.this.surfaceAvailable = true;
            }
        });
        videoTextureView.setOnClickListener(this.soundToggleListener);
        relativeLayout.addView(videoTextureView);
        return relativeLayout;
    }

    /**
     * Rebuilds every child's params from the current cardWidth and video height, then refreshes
     * visibility and relayouts. In SurfaceView mode with no surfaceView yet, it falls back to
     * resizing the texture view if one exists.
     */
    @Override
    protected void onLayoutChanged(int i) {
        super.onLayoutChanged(i);
        if (this.playerContainer != null) {
            this.playerContainer.setLayoutParams(createVideoLayoutParams());
        }
        if (AdConfig.useSurfaceView && this.surfaceView != null) {
            this.surfaceView.setLayoutParams(createCenteredLayoutParams());
        } else if (this.textureView != null) {
            this.textureView.setLayoutParams(createCenteredLayoutParams());
        }
        if (this.coverView != null) {
            this.coverView.setLayoutParams(createCoverLayoutParams());
        }
        if (this.overlayView != null) {
            this.overlayView.setLayoutParams(createVideoLayoutParams());
        }
        if (this.watchAgainButton != null) {
            this.watchAgainButton.setLayoutParams(createWatchAgainParams());
        }
        updateVisibility(i);
        relayoutViews();
    }

    /**
     * Only VIDEO_AUTO_REPEAT is read. A non-Boolean or null value throws inside the try, is
     * logged, and leaves autoRepeat unchanged.
     */
    @Override
    public void applyOptions(Map<String, Object> map) {
        super.applyOptions(map);
        if (map != null) {
            for (String str : map.keySet()) {
                try {
                    if (str.equals("VIDEO_AUTO_REPEAT")) {
                        this.autoRepeat = (Boolean) map.get(str);
                    }
                } catch (Throwable th) {
                    AdLogger.error(th);
                }
            }
        }
    }

    @Override
    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
    }

    /**
     * Null entries are skipped. For example, countdownView is null when sourceUrl is set.
     */
    protected void addComponents(PlaybackCallback[] components) {
        for (PlaybackCallback c : components) {
            if (c != null) {
                this.components.add(c);
            }
        }
    }

    /**
     * Always reports the error as handled. Playback is stopped only while recovering is true, that
     * is, after playVideo; an error before the first frame is only logged.
     */
    protected boolean onPlaybackError(MediaPlayer mediaPlayer, int what, int i2) {
        AdLogger.verbose("CARD_VIDEO_PLAYER", "onError, what: %d, extra: %d", new Object[]{Integer.valueOf(what), Integer.valueOf(i2)});
        if (this.recovering && this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        onPlaybackStopped();
                    } catch (Exception e) {
                        AdLogger.error(e);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Anchored to the container's top-left, with height and margins from the wave style. Taps on
     * it go to the same sound toggle as the video.
     */
    protected AdButton createAudioWaveView() {
        AdButton.Style createAudioWaveStyle = this.createAudioWaveStyle();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, createAudioWaveStyle.getWaveHeight());
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = createAudioWaveStyle.getMarginTop();
        params.leftMargin = createAudioWaveStyle.getMarginLeft();
        AdButton button = AdButton.create(this.context, createAudioWaveStyle, params, DisplayModeProvider.DisplayMode.NORMAL);
        button.setOnClickListener(this.soundToggleListener);
        return button;
    }

    /**
     * The overlay and watch-again button are built only if auto repeat is off at this point. The
     * progress tracker is created before the components list is filled, so all four, minus nulls,
     * are registered in this order.
     */
    @Override
    protected void onCardAttached(RelativeLayout relativeLayout) {
        super.onCardAttached(relativeLayout);
        this.playerContainer = createVideoContainer();
        this.coverView = createCoverView();
        this.audioWaveView = createAudioWaveView();
        if (!hasSourceUrl()) {
            this.countdownView = createCountdownView();
        }
        if (!this.hideAdIcon) {
            this.iconView = this.createAdIcon(false, 200);
            if (this.iconView != null && playerContainer != null) {
                playerContainer.addView(iconView);
            }
        }
        if (!this.hideSponsorIcon) {
            this.cornerIcon = createCornerIcon(this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_W), this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_H), this.sizeProvider.getDimension(LayoutConfig.ConfigKey.AD_SPONSOR_ICON_MG), false, 200, false, false);
            if (this.cornerIcon != null && playerContainer != null) {
                playerContainer.addView(cornerIcon);
            }
        }
        if (!isAutoRepeat()) {
            this.overlayView = createOverlayView();
            this.watchAgainButton = createWatchAgainButton();
        }
        this.progressTracker = VideoProgressTracker.create(this.adData, this.listener);
        if (isComponentsEnabled()) {
            addComponents(new PlaybackCallback[]{this.audioWaveView, this.countdownView, this.renderer, this.progressTracker});
        }
    }

    /**
     * Narrow cards hide the extras and the watch-again button, so the overlay itself becomes the
     * replay target. Wide cards make the overlay inert and show the button again if the overlay is
     * up.
     */
    @Override
    protected void updateVisibility(int mode) {
        super.updateVisibility(mode);
        if (this.narrow) {
            if (this.audioWaveView != null) {
                this.audioWaveView.setVisibility(View.GONE);
            }
            if (this.countdownView != null) {
                this.countdownView.setVisibility(View.GONE);
            }
            if (this.wifiTag != null) {
                this.wifiTag.setVisibility(View.GONE);
            }
            if (this.extraView != null) {
                this.extraView.setVisibility(View.GONE);
            }
            if (this.extraPanel != null) {
                this.extraPanel.setVisibility(View.GONE);
            }
            if (this.watchAgainButton != null) {
                this.watchAgainButton.setVisibility(View.GONE);
            }
            if (this.overlayView != null) {
                this.overlayView.setEnabled(true);
                this.overlayView.setClickable(true);
                this.overlayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (renderer != null) {
                            renderer.reportReplay();
                        }
                        if (restartOnPrepare) {
                            restartOnPrepare = false;
                            onPrepare();
                        }
                        // attachView is not blocked here because narrow mode has already hidden
                        // the watch-again button.
                        attachView();
                    }
                });
                return;
            }
            return;
        }
        if (this.audioWaveView != null) {
            this.audioWaveView.setVisibility(View.VISIBLE);
        }
        if (this.countdownView != null) {
            this.countdownView.setVisibility(View.VISIBLE);
        }
        if (this.wifiTag != null) {
            this.wifiTag.setVisibility(View.VISIBLE);
        }
        if (this.extraView != null) {
            this.extraView.setVisibility(View.VISIBLE);
        }
        if (this.overlayView != null) {
            this.overlayView.setEnabled(false);
            this.overlayView.setClickable(false);
            this.overlayView.setOnClickListener(null);
            if (this.overlayView.getVisibility() == 0 && this.watchAgainButton != null) {
                this.watchAgainButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts counting from the asset's declared duration, or 0 without a VIDEO asset. The text
     * size key doubles as the view height.
     */
    protected CountdownTextView createCountdownView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH), this.sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_V_COUNTDOWN_T_MG);
        params.rightMargin = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        int k = this.adData.hasAsset(AssetType.VIDEO) ? ((VideoAsset) this.adData.getAsset(AssetType.VIDEO)).getDuration() : 0;
        CountdownTextView _countdownView = new CountdownTextView(this.context, k, this.sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
        _countdownView.setLayoutParams(params);
        _countdownView.setTextAlign(Paint.Align.RIGHT);
        return _countdownView;
    }

    @Override
    public boolean shouldAutoPrepare() {
        return this.muted;
    }

    /**
     * Starts hidden. It is hidden before attachView is called because attachView refuses to start
     * while this button is visible.
     */
    protected ImageButton createWatchAgainButton() {
        ImageButton imageButton = new ImageButton(this.context);
        imageButton.setLayoutParams(createWatchAgainParams());
        imageButton.setVisibility(View.GONE);
        imageButton.setBackgroundDrawable(this.resourceLoader.getDrawable("btn_watch_again.png"));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (renderer != null) {
                    renderer.reportReplay();
                }
                if (restartOnPrepare) {
                    restartOnPrepare = false;
                    onPrepare();
                }
                hideOverlayAndButton();
                attachView();
            }
        });
        return imageButton;
    }

    /**
     * Hook run on a sound-toggle tap outside angleMode, before the toggle. It does nothing here.
     */
    protected void onClickVideo() {
    }

    /**
     * Called once a frame is visible. It marks recovery as active, starts position polling,
     * reports start with the current sound state, then hides the cover and overlay and frees any
     * snapshot.
     */
    protected void playVideo() {
        this.recovering = true;
        if (this.mainHandler != null) {
            this.mainHandler.post(this.positionRunnable);
        }
        if (this.countdownView != null) {
            this.countdownView.setVisibility(View.VISIBLE);
        }
        if (this.progressTracker != null) {
            this.progressTracker.notifyStart();
        }
        if (this.renderer != null) {
            this.renderer.onPlaybackStarted();
            if (this.muted) {
                this.renderer.mutePlayback();
            } else {
                this.renderer.unmutePlayback();
            }
            this.renderer.startVolumeTimer();
        }
        hideCover();
        hideOverlayAndButton();
        releaseCoverBitmap();
    }

    /**
     * Pauses every component and cancels both polling runnables. A finished non-repeating pass
     * shows the cover with the replay overlay. Otherwise the cover is forced up only when the
     * player is lost, or in SurfaceView mode; in TextureView mode with the player still on adKey,
     * the cover is left as stopVideo set it.
     */
    protected void onPlaybackStopped() {
        this.recovering = false;
        if (this.components != null) {
            for (PlaybackCallback callback : this.components) {
                callback.pause();
            }
        }
        if (this.mainHandler != null) {
            this.mainHandler.removeCallbacks(this.progressRunnable);
            this.mainHandler.removeCallbacks(this.positionRunnable);
        }
        if (this.countdownView != null) {
            this.countdownView.setVisibility(View.GONE);
        }
        if (this.videoPrepared && !isAutoRepeat()) {
            showCover();
            updateOverlayVisibility();
        } else if (this.sharedPlayer == null || !this.sharedPlayer.isCurrentSource(this.adKey) || AdConfig.useSurfaceView) {
            showCover();
        }
    }

    /**
     * Returns null without a COVER asset, and callers check coverView for null throughout. The
     * image is stretched with FIT_XY over a white background.
     */
    protected ImageView createCoverView() {
        if (!this.adData.hasAsset(AssetType.COVER)) {
            return null;
        }
        RelativeLayout.LayoutParams createCoverLayoutParams = createCoverLayoutParams();
        ImageView imageView = new ImageView(this.context);
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(createCoverLayoutParams);
        loadImage(AssetType.COVER, imageView);
        return imageView;
    }

    /**
     * Unmutes: sets muted to false and stops the wave animation. The player is updated only if it
     * is already prepared.
     */
    @Override
    public void onPrepare() {
        this.muted = false;
        if (this.audioWaveView != null) {
            this.audioWaveView.stopWave();
        }
        if (this.sharedPlayer != null && this.sharedPlayer.isPlaying(this.adKey)) {
            this.sharedPlayer.setMuted(this.muted);
            if (this.renderer != null) {
                this.renderer.unmutePlayback();
            }
        }
    }

    /**
     * Mutes: sets muted to true and starts the wave animation. The player is updated only if
     * it is already prepared.
     */
    @Override
    public void onPause() {
        this.muted = true;
        if (this.audioWaveView != null) {
            this.audioWaveView.startWave();
        }
        if (this.sharedPlayer != null && this.sharedPlayer.isPlaying(this.adKey)) {
            this.sharedPlayer.setMuted(this.muted);
            if (this.renderer != null) {
                this.renderer.mutePlayback();
            }
        }
    }

    @Override
    public void destroy() {
        // Set first so the renderer callback no longer reloads the cover. The surface and
        // listeners are released before the player is stopped and the snapshot recycled.
        this.finished = true;
        if (this.textureView != null) {
            this.textureView.release();
        }
        if (this.surfaceHolder != null) {
            this.surfaceHolder.removeCallback(this.surfaceCallback);
            this.surfaceHolder = null;
        }
        if (this.surface != null) {
            this.surface.release();
        }
        this.errorListener = null;
        if (this.sharedPlayer != null) {
            this.sharedPlayer.stopIfCurrent(this.adKey);
        }
        releaseCoverBitmap();
        super.destroy();
    }

    protected boolean isAutoRepeat() {
        return this.autoRepeat;
    }

    /** Outside a stream: the card is built unpadded into its own layout, put in the host's. */
    @Override
    public void attachToLayout(RelativeLayout to) {
        super.attachToLayout(to);
        markLayoutReady(cardWidth);
        to.addView(container);
    }

    protected boolean isComponentsEnabled() {
        return true;
    }

    /**
     * Refuses while the watch-again button is visible. When no surface exists yet it still returns
     * true, and a surface callback starts playback later because playRequested is now set.
     */
    @Override
    public boolean attachView() {
        if ((this.watchAgainButton == null || this.watchAgainButton.getVisibility() != 0) && super.attachView()) {
            this.playRequested = true;
            this.videoPrepared = false;
            if (!this.surfaceReady) {
                return true;
            }
            startPlayback();
            return true;
        }
        return false;
    }

    @Override
    public boolean detachView() {
        if (!super.detachView()) {
            return false;
        }
        // Mutes first, so sound turned on by a tap does not carry over to the next attach.
        onPause();
        if (this.mainHandler != null) {
            this.mainHandler.removeCallbacks(this.playRunnable);
            this.mainHandler.removeCallbacks(this.progressRunnable);
        }
        // stopVideo and its snapshot run only if this attach actually requested playback.
        if (this.playRequested) {
            stopVideo();
        }
        this.playRequested = false;
        return true;
    }

    protected void startPlayback() {
        AdLogger.verbose("CARD_VIDEO_PLAYER", "play video", new Object[0]);
        // Runs synchronously on the caller's thread rather than being posted.
        this.playRunnable.run();
    }

    /**
     * Only one of surfaceView or textureView is created. The other stays null, which
     * onLayoutChanged and playRunnable rely on.
     */
    protected RelativeLayout createVideoContainer() {
        RelativeLayout relativeLayout;
        if (AdConfig.useSurfaceView) {
            this.surfaceView = new SurfaceView(this.context);
            relativeLayout = wrapSurfaceView(this.surfaceView) ;
        } else {
            this.textureView = new VideoTextureView(this.context);
            this.textureView.setAutoScale(true);
            relativeLayout = wrapTextureView(this.textureView);
        }
        return relativeLayout;
    }

    protected boolean hasSourceUrl() {
        return !StringUtils.isEmpty(this.sourceUrl);
    }

    /**
     * Black at alpha 128 of 255 dims the video to about half. It starts hidden and unclickable
     * until playback ends.
     */
    protected ImageView createOverlayView() {
        RelativeLayout.LayoutParams createVideoLayoutParams = createVideoLayoutParams();
        ImageView imageView = new ImageView(this.context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setLayoutParams(createVideoLayoutParams);
        imageView.getBackground().setAlpha(128);
        imageView.setVisibility(View.GONE);
        imageView.setEnabled(false);
        imageView.setClickable(false);
        return imageView;
    }

    /**
     * Exactly one marker goes into the container: the wifi tag when sourceUrl is set, otherwise
     * the countdown, if it exists.
     */
    protected void attachSponsorTag() {
        if (this.playerContainer != null) {
            if (hasSourceUrl()) {
                createWifiTag();
            } else if (this.countdownView != null) {
                this.playerContainer.addView(this.countdownView);
            }
        }
    }

    /**
     * Uses the countdown's top and right margins so the tag takes its place at 80 % opacity.
     */
    protected void createWifiTag() {
        int width = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.M_TAG_W);
        int height = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.MQ_TAG_H);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_V_COUNTDOWN_T_MG);
        layoutParams.rightMargin = this.sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        this.wifiTag = createImageView(width, height, layoutParams);
        this.wifiTag.setBackgroundDrawable(this.resourceLoader.getDrawable("wifi_tag.png"));
        ViewHelper.setAlpha(this.wifiTag, 0.8f);
        this.playerContainer.addView(this.wifiTag);
    }
}
