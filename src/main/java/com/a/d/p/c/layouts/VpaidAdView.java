/*
 * Plays a VPAID creative in a WebView inside a card and sizes it from the creative's aspect ratio.
 * The constructor reads the size, URL, parameters, skip offset and slot id from the slot's VPAID
 * asset. onCardAttached builds the WebView, its bridge and the VpaidPlayer, whose listener
 * callbacks report to renderer and progressTracker and show or hide the wave and countdown
 * controls. attachView starts playback, detachView stops it, and destroy also tears down the
 * WebView and clears mainHandler. The flags ended, userPaused and narrow decide whether controls
 * may show, and two runnables share mainHandler.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.AdManager;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VpaidAsset;
import com.ad.stream.event.EventType;
import com.ads.webview.VpaidListener;
import com.ads.webview.VpaidPlayer;
import com.lannetro.cache.WebViewHelper;
import com.ads.util.AdLogger;
import com.ads.util.StringUtils;

import org.json.JSONObject;

/**
 * Ad view that plays a VPAID creative inside a WebView.
 */
public class VpaidAdView extends CardVideoPlayer {

    /**
     * Starts true: nothing counts as playing until attachView, onVideoStart or onPlaying clears
     * it.
     */
    private boolean ended = true;
    /**
     * True while startPolling has the progress loop running; it keeps a second loop from being
     * posted.
     */
    private boolean timerRunning = false;
    /**
     * Flipped by every onPaused callback. Together with ended, it makes isPlaybackStopped true.
     */
    private boolean userPaused = false;
    /**
     * Makes sure the duration-reached handling in onWatchedChanged runs once per pass. It is reset when
     * progress drops back below the duration.
     */
    private boolean thresholdReached = false;
    /**
     * Created in onCardAttached and set back to null by the destroy callback, after which
     * getContentView returns null.
     */
    private WebView webView = null;
    private WebViewHelper jsBridge = null;
    /**
     * Created in onCardAttached. onPrepare, onPause, attachView and stopPlayback use it without a
     * null check, so they rely on onCardAttached having run first.
     */
    private VpaidPlayer vpaidPlayer = null;
    /**
     * The creative size from the VPAID asset. fallbackHeight uses their ratio and returns 0 while
     * adWidth is 0.
     */
    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * The position seen by the previous stallWatcher run, compared with currentPosition to detect
     * a stall.
     */
    private int lastProgress = 0;
    /**
     * Set only in the constructor and passed to vpaidPlayer.load. All three stay null when the
     * slot has no VPAID asset, and then nothing is loaded.
     */
    private String vpaidId = null;
    private String vpaidUrl = null;
    private String vpaidParams = null;

    /**
     * Animates the audio wave every 15 ms while timerRunning. When playback is stopped or the
     * layout is narrow, it hides the controls and does not reschedule itself.
     */
    private Runnable progressPoller = new Runnable() {
        public void run() {
            if (isPlaybackStopped() || narrow) {
                setControlsVisibility(View.GONE);
            } else {

                audioWaveView.onProgress(0);

                if (mainHandler != null && timerRunning) {
                    mainHandler.postDelayed(progressPoller, 15);
                }
            }
        }
    };


    /**
     * Runs every 2500 ms until ended is set. When lastProgress equals currentPosition, or the
     * screen is small, it stops polling and hides the controls instead of rescheduling; otherwise
     * it keeps the position for the next check.
     */
    private Runnable stallWatcher = new Runnable() {
        public void run() {
            try {
                if (!ended) {
                    // For example, positions 5 and then 5 on consecutive checks count as a stall
                    // and hide the controls, while 5 and then 7 keeps watching.
                    if (lastProgress == currentPosition || narrow) {
                        stopPolling();
                        setControlsVisibility(View.GONE);
                    } else {
                        lastProgress = currentPosition;
                        mainHandler.postDelayed(stallWatcher, 2500);
                    }
                }
            } catch (Exception e) {
                AdLogger.error(e);
            }
        }
    };


    public VpaidAdView(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener listener) {
        super(context, adType, adSlot, listener);
        // Without a VPAID asset, every field keeps its default.
        VpaidAsset props = (VpaidAsset) adSlot.getAsset(AssetType.VPAID);
        if (props != null) {
            adWidth = props.getWidth();
            adHeight = props.getHeight();
            vpaidUrl = props.getUrl();
            vpaidParams = props.getParameters();
            // The skip offset is the duration until the creative reports its own, as in
            // SplashVpaidAdView. vpaidPlayer is still null here, so onCardAttached applies the value
            // again once the player exists.
            applyDuration(props.getSkipOffset());
            // Null URL and parameters become empty strings, so the load at the end of
            // onCardAttached still runs for an asset that lacks them.
            vpaidUrl = vpaidUrl != null ? vpaidUrl : "";
            vpaidParams = vpaidParams != null ? vpaidParams : "";
            vpaidId = props.getSlotId();
        }
    }

    /**
     * Only the first call after playback started notifies renderer and tracker, cancels both
     * runnables, and pauses the wave and the player; setting ended makes later calls skip this.
     * The controls are hidden on every call.
     */
    private void stopPlayback() {
        if (!ended) {
            if (renderer != null) {
                renderer.onStopped();
            }
            if (progressTracker != null) {
                progressTracker.notifyEnd();
            }
            if (mainHandler != null) {
                mainHandler.removeCallbacks(stallWatcher);
            }
            stopPolling();
            audioWaveView.pause();
            vpaidPlayer.pause();
            ended = true;
        }
        setControlsVisibility(View.GONE);
    }

    private boolean isPlaybackStopped() {
        return ended || userPaused;
    }

    /**
     * Sized cardWidth by bodyHeight, using whatever value fallbackHeight last stored.
     */
    private RelativeLayout.LayoutParams createFullSizeLayoutParams() {
        return new RelativeLayout.LayoutParams(cardWidth, bodyHeight);
    }

    /**
     * Removing pending posts before the first post keeps a single loop, and the timerRunning guard
     * turns repeat calls into no-ops.
     */
    private void startPolling() {
        if (!timerRunning) {
            mainHandler.removeCallbacks(progressPoller);
            timerRunning = true;
            mainHandler.post(progressPoller);
        }
    }

    private void stopPolling() {
        if (timerRunning) {
            // Clearing the flag first means a poller already running does not reschedule itself.
            timerRunning = false;
            mainHandler.removeCallbacks(progressPoller);
        }
    }

    /**
     * Changes a view only when its visibility differs, and skips views that are still null.
     */
    private void setControlsVisibility(int visibility) {

        if (audioWaveView != null && audioWaveView.getVisibility() != visibility) {
            audioWaveView.setVisibility(visibility);
        }

        if (countdownView != null && countdownView.getVisibility() != visibility) {
            countdownView.setVisibility(visibility);
        }
    }

    private void applyDuration(int newDuration) {
        // The value is stored in duration and passed to each present component as its duration.
        duration = newDuration;

        // Components not yet created are skipped; onCardAttached calls this again once
        // countdownView and vpaidPlayer exist.
        if (renderer != null) {
            renderer.setDuration(duration);
        }

        if (progressTracker != null) {
            progressTracker.setDuration(duration);
        }

        if (countdownView != null) {
            countdownView.setDuration(duration);
        }

        if (vpaidPlayer != null) {
            vpaidPlayer.updateDuration(duration);
        }
    }

    @Override
    protected int computeImageHeight(AssetType type) {
        // The image height follows the creative's aspect ratio rather than an image asset, and
        // this call also updates bodyHeight.
        return fallbackHeight();
    }

    @Override
    protected void onLayoutChanged(int layoutWidth) {
        super.onLayoutChanged(layoutWidth);
        // The width must be stored before fallbackHeight, which reads cardWidth.
        cardWidth = layoutWidth;
        // Recomputes bodyHeight and narrow, then resizes the container and the WebView. The resize
        // is skipped until onCardAttached has created the WebView, and again after destroy clears
        // it.
        fallbackHeight();
        updateVisibility(cardWidth);
        if (videoContainer != null && webView != null) {
            videoContainer.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, bodyHeight));
            webView.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, bodyHeight));
            vpaidPlayer.configureWebView(context, cardWidth);
        }
    }

    @Override
    protected void onCardAttached(RelativeLayout adControls) {
        super.onCardAttached(adControls);

        // The bridge goes to the player now and is used again in destroy to tear down the WebView.
        jsBridge = new WebViewHelper();
        webView = new WebView(context);
        webView.setOnClickListener(clickListener);

        // onWatchedChanged, onStopped and the renderer callbacks act at once. The other view-changing
        // callbacks post to mainHandler and do nothing once it has been cleared by destroy.
        vpaidPlayer = new VpaidPlayer(mainHandler, webView, jsBridge, silentStart, true, new VpaidListener() {

            @Override
            public void onScriptLoaded() {
                // Schedules this slot's ad data with the AdManager once the creative's script has
                // loaded.
                AdManager.getInstance(context).scheduleAd(adData, 0);
            }

            @Override
            public void onDurationChanged(int newDuration) {
                applyDuration(newDuration);
            }

            @Override
            public void onEventsReported(String message) {
                // Logs only when debug is enabled, and forwards the message to renderer as a
                // status.
                if (AdConfig.debugEnabled) {
                    AdLogger.warn("show " + message);
                }
                if (renderer != null) {
                    renderer.onStatus(message);
                }
            }

            @Override
            public void onAdClickThru(final String url, final String id,
                                       final boolean openLandingPage) {
                // The report runs on mainHandler and is dropped when mainHandler or renderer is
                // null. The JSON always holds the landing-page flag and gets the URL only when it
                // is not blank; the click is then queued and reported.
                if (mainHandler != null) {
                    if (AdConfig.debugEnabled) {
                        AdLogger.warn("Click playerHandles[" + openLandingPage + "]url[" + url + "]id[" + id + ']');
                    }
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (renderer != null) {
                                    JSONObject data = new JSONObject();
                                    data.put("shoudl_open_landing_page", openLandingPage);
                                    if (!StringUtils.isBlank(url)) {
                                        data.put("vpaid_url", url);
                                    }
                                    queueEvent("*" + EventType.CLICK, data);
                                    renderer.reportClick();
                                }
                            } catch (Exception e) {
                                AdLogger.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onVideoStart() {
                // playRequested and ended change at once on the calling thread. The posted task
                // checks isPlaybackStopped again when it runs, because a stop or a pause may
                // arrive in between.
                playRequested = true;
                ended = false;
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (isPlaybackStopped()) {
                                    stopPolling();
                                    setControlsVisibility(View.GONE);
                                } else {
                                    if (renderer != null) {
                                        renderer.reportVideoStart();
                                    }
                                    if (narrow) {
                                        stopPolling();
                                        setControlsVisibility(View.GONE);
                                    } else {
                                        startPolling();
                                        setControlsVisibility(View.VISIBLE);
                                        // Removing before reposting restarts the stall check, so
                                        // the first comparison happens 2500 ms after the start.
                                        mainHandler.removeCallbacks(stallWatcher);
                                        mainHandler.postDelayed(stallWatcher, 2500);
                                    }
                                }
                            } catch (Exception e) {
                                AdLogger.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onWatchedChanged(final int newProgress) {
                // currentPosition is updated even while stopped. A position below a positive
                // duration rearms the end report: with duration 30, progress 30 reports once, a
                // later 12 rearms it, and 30 again reports again.
                currentPosition = newProgress;
                if (duration > 0 && currentPosition < duration) {
                    thresholdReached = false;
                }
                if (isPlaybackStopped()) {
                    stopPolling();
                    setControlsVisibility(View.GONE);
                } else {
                    if (renderer != null) {
                        // renderer is marked started on the first progress that arrives while
                        // unmuted; muted progress leaves it unstarted.
                        if (!renderer.isStarted() && !muted) {
                            renderer.setStarted(true);
                        }
                        renderer.onProgress(newProgress);
                    }
                    if (progressTracker != null) {
                        progressTracker.onProgress(newProgress);
                    }
                    if (narrow) {
                        stopPolling();
                        setControlsVisibility(View.GONE);
                    } else {
                        startPolling();
                        setControlsVisibility(View.VISIBLE);
                        if (countdownView != null) {
                            countdownView.onProgress(newProgress);
                        }
                    }
                }

                // Progress reached the duration: report it once
                if (duration > 0 && !thresholdReached && currentPosition >= duration) {
                    // Set first so the report runs once per pass. With isAutoRepeat false in this
                    // class, this branch also marks completed, stops polling and hides the
                    // controls, even when playback was already stopped.
                    thresholdReached = true;

                    if (progressTracker != null) {
                        progressTracker.notifyEnd();
                    }

                    if (renderer != null) {
                        renderer.finishPlayback(duration);
                    }
                    if (!isAutoRepeat()) {
                        completed = true;
                        stopPolling();
                        setControlsVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onStopped() {
                // Runs stopPlayback directly rather than through mainHandler.
                stopPlayback();
            }

            @Override
            public void onPlaying() {
                // ended clears at once. The posted task starts the volume timer and the tracker
                // only if playback is still not stopped or paused when it runs.
                ended = false;
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {

                                if (isPlaybackStopped()) {
                                    stopPolling();
                                    setControlsVisibility(View.GONE);
                                } else {

                                    if (renderer != null) {
                                        renderer.startVolumeTimer();
                                    }

                                    if (progressTracker != null) {
                                        progressTracker.notifyStart();
                                    }

                                    if (narrow) {
                                        stopPolling();
                                        setControlsVisibility(View.GONE);
                                    } else {
                                        startPolling();
                                        setControlsVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                AdLogger.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdExpanded() {
                // Stops polling and hides the controls without changing ended or userPaused.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                stopPolling();
                                setControlsVisibility(View.GONE);
                            } catch (Exception e) {
                                AdLogger.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFirstQuartile() {
                // The quartile, impression and start callbacks forward to renderer directly, on
                // the calling thread.
                if (renderer != null) {
                    renderer.reportFirstQuartile();
                }
            }

            @Override
            public void onMidpoint() {
                if (renderer != null) {
                    renderer.reportMidpoint();
                }
            }

            @Override
            public void onThirdQuartile() {
                if (renderer != null) {
                    renderer.reportThirdQuartile();
                }
            }

            @Override
            public void onCompleted() {
                // completed is set at once. The posted task hides the controls when auto repeat is
                // off and reports completion.
                completed = true;
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (!isAutoRepeat()) {
                                    stopPolling();
                                    setControlsVisibility(View.GONE);
                                }
                                if (renderer != null) {
                                    renderer.reportVideoComplete();
                                }
                            } catch (Exception e) {
                                AdLogger.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onImpression() {
                if (renderer != null) {
                    renderer.reportImpression();
                }
            }

            @Override
            public void onPaused() {
                // Each call flips userPaused, so the same callback both pauses and resumes. After
                // an odd number of calls the controls hide; after an even number they show again
                // and vpaidPlayer.start runs, unless the layout is narrow.
                userPaused = !userPaused;
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {

                                if (userPaused || narrow) {
                                    stopPolling();
                                    setControlsVisibility(View.GONE);
                                } else {
                                    startPolling();
                                    setControlsVisibility(View.VISIBLE);
                                    vpaidPlayer.start();
                                }
                            } catch (Exception e) {
                                AdLogger.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onRenderError() {
                if (AdConfig.debugEnabled) {
                    AdLogger.warn("render");
                }
                // Logged only in debug mode, and forwarded to the event listener when there is
                // one.
                if (listener != null) {
                    listener.onRenderError();
                }
            }
        });

        // The player sizes the WebView and adds its bridge before anything is loaded into it.
        vpaidPlayer.setupLayout(context, createFullSizeLayoutParams());
        // The wave and the countdown are created after the player, so the applyDuration call that
        // follows reaches the countdown and the player as well.
        audioWaveView = createAudioWaveView();
        countdownView = createCountdownView();
        applyDuration(duration);

        // Without playerContainer, the WebView and the wave are never added to the layout, but the
        // creative is still loaded below.
        if (playerContainer != null) {
            playerContainer.addView(webView, 0);
            playerContainer.addView(audioWaveView);
            attachSponsorTag();
            adControls.addView(playerContainer);
        }

        // Controls start hidden; the playback callbacks show them.
        setControlsVisibility(View.GONE);
        addShadows((ViewGroup) adControls);

        // vpaidUrl is null only when the slot had no VPAID asset.
        if (vpaidUrl != null) {
            vpaidPlayer.load(vpaidUrl, vpaidParams, vpaidId);
        }
    }

    @Override
    protected void updateVisibility(int layoutWidth) {
        // The layout counts as narrow when its width is under half the screen height: 500 / 1080 ≈
        // 0.46 is narrow, while 600 / 1080 ≈ 0.56 is not. Entering narrow hides the controls;
        // leaving it shows nothing until a callback does.
        narrow = ((float) layoutWidth) / sizeProvider.getScreenHeight() < 0.5F;
        if (narrow) {
            stopPolling();
            setControlsVisibility(View.GONE);
        }
    }

    @Override
    public int fallbackHeight() {
        // Also stores the result in bodyHeight for createFullSizeLayoutParams and onLayoutChanged.
        // When adWidth is 0, bodyHeight is left unchanged.
        if (adWidth == 0) {
            return 0;
        }
        // Example: a 640x360 ad at cardWidth 320 gives (320 / 640) * 360 = 180. It returns 0 when
        // the width is 0.
        bodyHeight = (int) ((((float) cardWidth) / adWidth) * ((float) adHeight));
        return bodyHeight;
    }

    @Override
    protected ImageButton createWatchAgainButton() {
        // No watch-again button here; createOverlayView likewise returns no overlay.
        return null;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // onPrepare unmutes the creative through the player, and onPause mutes it.
        vpaidPlayer.setMute(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        vpaidPlayer.setMute(true);
    }

    @Override
    public void destroy() {
        try {
            // Stops playback and the player, then blanks the WebView and asks the bridge to
            // destroy it. The bridge callback clears webView and mainHandler, after which posted
            // listener callbacks are skipped. Errors are logged so that super.destroy still runs.
            stopPlayback();
            vpaidPlayer.stop();
            if (webView != null) {
                webView.loadUrl("about:blank");
                try {
                    jsBridge.destroyWebView(mainHandler, webView, new WebViewHelper.DestroyCallback() {
                        @Override
                        public void onDestroyed() {
                            webView = null;
                            mainHandler = null;
                        }
                    });
                } catch (Exception e) {

                }
            }
        } catch (Throwable t) {
            AdLogger.error(t);
        }
        super.destroy();
    }

    @Override
    protected boolean isAutoRepeat() {
        // With no auto repeat, reaching the duration or onCompleted always stops polling and hides
        // the controls.
        return false;
    }

    @Override
    protected boolean isComponentsEnabled() {
        return false;
    }

    @Override
    public boolean attachView() {
        // Only after the base attach succeeds: it hands the WebView to renderer, clears ended so
        // callbacks may show controls, applies the silent-start mute and starts the player.
        if (super.attachView()) {
            if (renderer != null) {
                renderer.attachWebView(webView);
            }
            ended = false;
            vpaidPlayer.setMute(silentStart);
            vpaidPlayer.start();
            return true;
        }
        return false;
    }

    @Override
    public boolean detachView() {
        if (!super.detachView()) {
            return false;
        }
        // Stops playback only on a successful detach; a later attachView starts it again.
        stopPlayback();
        return true;
    }

    /**
     * Empty, because the creative is started through vpaidPlayer in attachView.
     */
    @Override
    protected void playVideo() {

    }

    @Override
    protected RelativeLayout createVideoContainer() {
        // The container and its inner frame are both sized cardWidth by bodyHeight at creation.
        // The container is centered horizontally below a top margin of borderSize and gets id
        // 10001, the id CardVideoView's cover aligns to.
        RelativeLayout container = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = createFullSizeLayoutParams();
        params.topMargin = borderSize;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.setLayoutParams(params);
        container.setId(10001);

        View frame = new View(context);
        RelativeLayout.LayoutParams ftlp = createFullSizeLayoutParams();
        ftlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        frame.setLayoutParams(ftlp);
        // Id 200 is the id that CardVideoView's wrapTextureView looks up to attach its click
        // listener.
        frame.setId(200);
        container.addView(frame);

        return container;
    }

    @Override
    protected boolean hasSourceUrl() {
        return false;
    }

    @Override
    public View getContentView() {
        // Null before onCardAttached runs and after the destroy callback.
        return webView;
    }

    @Override
    protected ImageView createOverlayView() {
        return null;
    }

    public static class VpaidAdViewFactory implements AdFactory {

        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adSlot,
                                   AdEventListener listener) {
            // Returns a new VpaidAdView on each call.
            return new VpaidAdView(context, adType, adSlot, listener);
        }

    }

}
