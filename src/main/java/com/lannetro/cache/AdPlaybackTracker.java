/*
 * Tracks one ad's playback and viewability and turns them into reporting calls. The constructor
 * picks the ad type, viewability threshold and impression delay from the slot format and app
 * config. It also samples whether a MoatTracker joins the list of VideoTrackerListener instances
 * that playback callbacks are passed to. Impressions and video-view reports go through trackEvent,
 * which lets most event types through once per cycle. On-screen and off-screen marks drive a
 * main-thread Handler that runs the impression, off-screen and volume timers. The off-screen
 * timeout either rearms the tracker for a repeat with a new token or deactivates it, and destroy
 * forces that timeout before dropping its references.
 */
package com.lannetro.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.AppConfig;
import com.a.d.engine.AdManager;
import com.ad.stream.event.EventType;
import com.a.d.imagecache.VastTracker;
import com.a.d.p.c.layouts.AdFactory.AdEventListener;
import com.ads.sdk.model.AdSlot;
import com.ad.stream.model.format.AdFormat;
import com.ads.util.AdLogger;
import com.ads.util.AudioUtil;
import com.ads.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AdPlaybackTracker implements com.a.d.p.c.layouts.PlaybackCallback {

    /**
     * Events already sent in the current play cycle; trackEvent fills it and onOffScreenTimeout
     * clears it when the ad repeats.
     */
    private Set<EventType> sentEvents = new HashSet();
    private AdSlot adConfig = null;
    private Handler handler = null;
    private Context context = null;
    private Activity activity = null;
    /**
     * Stays IMAGE unless the constructor sees a video format or a format name containing
     * "WEBVIEW".
     */
    private AdType adType = AdType.IMAGE;
    private AdEventListener listener = null;
    private MoatTracker moatTracker = null;
    private VastTracker videoTracker = null;
    private PlaybackCallback callback = null;
    /**
     * Every listener the playback callbacks are passed to: the VastTracker for video formats and
     * the MoatTracker once it has started; destroy empties it.
     */
    private List<VideoTrackerListener> trackers = null;

    /**
     * tokenBase and tokenIndex together make up token; see buildToken.
     */
    private String tokenBase = null;
    private String token = null;
    private String placement = null;
    private String sourceUrl = null;

    /**
     * The constructor replaces this with the app config value for video or other formats; it is
     * only exposed through getThreshold.
     */
    private int threshold = 50;
    /**
     * Last playback position from onProgress; each off-screen timeout resets it to 0.
     */
    private int position = 0;
    /**
     * Stays -1 until setDuration; the progress reports at timeout and finish need it above zero.
     */
    private int duration = -1;
    private int reportType = 1;
    private int tokenIndex = 0;

    /**
     * A value of 0 makes markOffScreen run the timeout at once instead of posting offScreenTimer.
     */
    private long flushInterval = 0;   // in milli-seconds
    private long impressionDelay = 2000;
    /**
     * -1.0 means no volume has been sent yet, so the next reading always counts as a change in
     * updateVolume.
     */
    private double volume = -1.0;     // range: 0.0 <-> 1.0 = full

    private boolean volumeTimerRunning = false;
    private boolean muted = false;
    private boolean repeat = false;
    private boolean inline = true;
    private boolean moatEnabled = false;
    /**
     * True from startImpressionTimer until stopImpressionTimer; the timer firing does not clear
     * it, so it does not start again before then.
     */
    private boolean impressionPending = false;
    private boolean started;
    private boolean autoStart = false;
    private boolean active = true;
    private boolean destroyed = false;
    private boolean onScreen = false;
    /**
     * Debug logging needs both the general flag and the Moat debug flag.
     */
    private boolean debug = AdConfig.DEBUG_FLAG && AdConfig.DEBUG_MOAT;
    private boolean webView = false;

    /**
     * markOffScreen posts this after flushInterval ms; markOnScreen and destroy cancel it.
     */
    private Runnable offScreenTimer = new Runnable() {
        @Override
        public void run() {
            if (debug) AdLogger.warn(toString() + "mOffScreenTimer timeout");
            // report remaining progress
            onOffScreenTimeout();
        }
    };
    private Runnable volumeTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (context != null && volumeTimerRunning) {
                    // While muted, the volume counts as 0 whatever the system level is.
                    float newVolume = muted ? 0f : AudioUtil.getVolume(context);
                    // When the volume rises from 0, the player volume is first set to full, as
                    // unmutePlayback does, and then the real level is sent.
                    if (volume == 0.0 && newVolume > 0.0f) {
                        // volume went up from zero
                        moatTracker.setPlayerVolume(position, 1.00);
                    }

                    // update volume
                    updateVolume(newVolume);

                    // The loop reposts itself every 500 ms only while the MoatTracker is tracking;
                    // otherwise it ends and startVolumeTimer can start it again.
                    if (moatTracker != null && moatTracker.isTracking()) {
                        handler.postDelayed(volumeTimer, 500);
                    } else {
                        volumeTimerRunning = false;
                    }
                } else {
                    volumeTimerRunning = false;
                }
            } catch (Exception e) {
                AdLogger.error(e);
                volumeTimerRunning = false;
            }
        }
    };
    /**
     * Fires impressionDelay ms after startImpressionTimer; trackEvent keeps a second impression in
     * the same cycle from being reported.
     */
    private Runnable impressionTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (trackEvent(EventType.IMPRESSION)) {
                    reportImpression();
                }
            } catch (Exception e) {
                AdLogger.error(e);
            }
        }
    };

    public AdPlaybackTracker(Context context, AppConfig appConfig,
                             boolean webView, AdSlot config, AdEventListener listener) {
        this.context = context;
        // An Activity context also serves as the activity that the MoatTracker needs.
        if (this.context instanceof Activity) {
            activity = (Activity)this.context;
        }

        adConfig = config;
        this.listener = listener;
        // Bound to the main looper, so every timer in this class runs on the main thread.
        handler = new Handler(context.getMainLooper());

        repeat = adConfig.isRepeat();

        // create tracker
        trackers = new ArrayList();

        AdFormat format = adConfig.getFormat();

        this.webView = webView;

        // reset parameters according to different ad type
        if (AdFormat.isVideo(format)) {
            adType = this.webView ? AdType.WEBVIEW : AdType.VIDEO;
            videoTracker = VastTracker.create(adConfig,
                    listener, this.webView);
            // The VastTracker's mute state follows the slot's repeat flag.
            videoTracker.setMuted(repeat);
            trackers.add(videoTracker);

            // load on screen percentage for video type
            threshold = appConfig.getVideoViewableThreshold();
            impressionDelay = appConfig.getVideoImpressionDelay();
        } else {
            // A non-video format counts as WEBVIEW when its name contains that word; otherwise the
            // type stays IMAGE.
            if (format.toString().indexOf("WEBVIEW") != -1) {
                adType = AdType.WEBVIEW;
            }

            // load on screen percentage for others
            threshold = appConfig.getViewableThreshold();
            impressionDelay = appConfig.getImpressionDelay();
        }

        // check if inline viewability
        inline = appConfig.isInlineViewability();

        // check moat flag
        double moatRate = appConfig.getMoatSampleRate();
        // A slot rate other than -1 overrides the app rate.
        if (adConfig.getMoatSampleRate() != -1) {
            moatRate = adConfig.getMoatSampleRate();
        }
        // The draw is made once per tracker: nextDouble is in [0, 1), so a rate of 0.1 enables the
        // MoatTracker for about one tracker in ten, a rate of 0 never enables it and a rate of 1
        // always does.
        double val = new Random().nextDouble();
        moatEnabled = val < moatRate;

        // check if we can start moat tracker
        if (shouldStartMoat()) startMoat();
    }

    /**
     * Needs an Activity as well as the sampled flag, so a tracker built from a non-Activity
     * context waits for setActivity.
     */
    private boolean shouldStartMoat() {
        return moatEnabled && MoatTracker.isAvailable() && activity != null;
    }

    /**
     * Ends the MoatTracker session by passing the last position to its onSkip.
     */
    private void endMoatSession() {
        if (moatTracker != null) {
            moatTracker.onSkip(position);
        }
    }

    /**
     * Also resets volume to -1, so the first reading after a restart is always sent.
     */
    private void stopVolumeTimer() {
        if (handler != null && volumeTimerRunning) {
            handler.removeCallbacks(volumeTimer);
            volumeTimerRunning = false;
        }

        // reset volume
        volume = -1.0;
    }

    /**
     * Creates the MoatTracker only once and adds it to trackers; each call applies again any
     * placement or source URL that was set before it existed.
     */
    private void startMoat() {
        if (moatTracker == null) {
            moatTracker = new MoatTracker(activity,
                    handler, adConfig, DeviceUtil.getActivityInfo(activity),
                    DeviceUtil.getDeviceInfo(context), adType);
            trackers.add(moatTracker);
        }

        // attach placement id & source url
        if (placement != null) {
            moatTracker.setPlacement(placement);
        }

        if (sourceUrl != null) {
            moatTracker.setSourceUrl(sourceUrl);
        }
    }

    /**
     * Sends only changed values, and only when a MoatTracker exists; without one, volume keeps its
     * old value.
     */
    private void updateVolume(double newVolume) {
        // check if volume value updated
        if (moatTracker != null && volume != newVolume) {
            this.volume = newVolume;
            moatTracker.setPlayerVolume(position, volume);
        }
    }

    /**
     * Joins the base with a two-digit index, so base "abc" and index 3 give "abc_03".
     */
    private String buildToken() {
        return tokenBase + "_"
                + String.format("%02d", tokenIndex);
    }

    /**
     * Decides whether an event already in sentEvents may be reported again: mute, unmute, click,
     * click tracking and progress can, and for webview ads impressions can too.
     */
    private boolean isRepeatableEvent(EventType event) {
        boolean tracked = false;
        switch (event) {
            case MUTE:
            case UNMUTE:
            case CLICK:
            case CLICK_TRACKING:
            case PROGRESS:
                tracked = true;
                break;
            default:
                break;
        }

        // always report impressions for webview
        if (webView && event == EventType.IMPRESSION) {
            tracked = true;
        }
        return tracked;
    }

    /*
     * API
     * */

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    public void resume() {
        // do nothing
    }

    /**
     * These quartile methods forward to the VastTracker and do nothing for non-video ads, where it
     * is null.
     */
    public void reportVideoStart() {
        if (videoTracker != null) videoTracker.notifyStart();
    }

    public void reportFirstQuartile() {
        if (videoTracker != null) videoTracker.notifyFirstQuartile();
    }

    public void reportMidpoint() {
        if (videoTracker != null) videoTracker.notifyMidpoint();
    }

    public void reportThirdQuartile() {
        if (videoTracker != null) videoTracker.notifyThirdQuartile();
    }

    public void reportVideoComplete() {
        if (videoTracker != null) videoTracker.notifyComplete();
    }

    /**
     * Passed unchanged to reportVideoView.
     */
    public void setReportType(int type) {
        reportType = type;
    }

    public void setFlushInterval(long interval) {
        flushInterval = interval;
    }

    /**
     * Tries again to start the MoatTracker, which the constructor skips when it has no Activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;

        // check if we can start Moat tracker
        if (shouldStartMoat()) startMoat();
    }

    public void onViewShown(View view) {
        if (listener != null) {
            listener.onStart();
        }

        // mark on screen state
        if (!inline) markOnScreen();

        if (moatTracker != null) {
            // The view is attached and the tracker paused only when the tracker is not yet
            // tracking and this tracker has not been finished or destroyed.
            if (!moatTracker.isTracking() && active) {
                moatTracker.attachView(view);
                moatTracker.onPause();
            }

            // Image ads start image tracking on every show.
            if (adType == AdType.IMAGE) {
                moatTracker.startImageTracking();
            }
        }

        // check impression
        checkImpression();
    }

    /**
     * Has an effect only once the MoatTracker exists.
     */
    public void attachWebView(WebView webView) {
        if (moatTracker != null) {
            moatTracker.attachWebView(webView);
            moatTracker.startWebViewTracking();
        }
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the token at the current tokenIndex, which stays 0 until a repeat increments it.
     */
    public void setToken(String token) {
        tokenBase = token;
        this.token = buildToken();
    }

    /** Set from the app config for all but splash and multi-offer ads; nothing reads it yet. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean hasMoat() {
        return moatTracker != null;
    }

    /**
     * Returns true and records the event the first time it is seen in a cycle; after that, only
     * isRepeatableEvent can let it through.
     */
    public boolean trackEvent(EventType event) {
        boolean tracked = true;
        if (!sentEvents.contains(event)) {
            sentEvents.add(event);
        } else {
            tracked = isRepeatableEvent(event);
        }
        return tracked;
    }

    public String getToken() {
        return token;
    }

    public void reportProgress(int currentTime) {
        // VIDEO_VIEW is not repeatable, so this reports at most once per cycle, and never after
        // destroy has cleared context.
        if (context != null && trackEvent(EventType.VIDEO_VIEW)) {
            // The percentage rounds up: 7 of 30 gives ceil(23.3) = 24. A time of zero or less
            // gives 0, and a zero duration gives 100.
            int percentage = currentTime <= 0 ? 0 : (duration == 0 ?
                    100 : (int)Math.ceil(100.0f * currentTime / duration));
            AdManager.getInstance(context).reportVideoView(token, placement,
                    started, adConfig, reportType,
                    currentTime, percentage, hasMoat(), duration);
        }
    }

    /** The status of the VPAID events a creative reported, kept in the debug log. */
    public void onStatus(String status) {
        if (debug) {
            AdLogger.warn(toString() + "status " + status);
        }
    }

    public void reportError(String message) {
        if (listener != null) {
            listener.onAdError(message);
        }
    }

    public void onOffScreenTimeout() {
        try {
            if (debug) {
                AdLogger.warn(toString() + "offScreenTimeout");
            }

            // notify the callback
            if (callback != null) {
                callback.onPlaybackEvent();
            }

            // check if need to report remaining progress
            if ((adType == AdType.VIDEO || webView) && duration > 0) {
                // report progress event
                reportProgress(position);

                // finish moat session
                endMoatSession();
            }

            // reset position
            position = 0;

            // try to reuse current ad item
            if (repeat && !destroyed) {
                // pause tracker first
                for (VideoTrackerListener tracker : trackers) {
                    if (tracker.isActive()) {
                        tracker.onPause();
                    }
                }

                // clear tracked events first
                sentEvents.clear();

                // switch tracking state
                started = false;

                // reset token
                ++tokenIndex;
                if (tokenIndex > 99) tokenIndex = 0;
                token = buildToken();
            } else {
                // deactivate tracker
                active = false;
            }

            // reset volume
            volume = -1.0;
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Stores the position that later tracker calls and reports use, then passes it to each
        // tracker's onVolume.
        position = progress;

        for (VideoTrackerListener tracker : trackers) {
            // update progress
            tracker.onVolume(position);
        }
    }

    public void setPlacement(String placement) {
        this.placement = placement;
        if (moatTracker != null && this.placement != null) {
            moatTracker.setPlacement(this.placement);
        }
    }


    /**
     * Passes the current position to each tracker's onEnd.
     */
    public void onPlaybackStarted() {
        for (VideoTrackerListener tracker : trackers) {
            tracker.onEnd(position);
        }
    }

    public void setSourceUrl(String url) {
        sourceUrl = url;
        if (moatTracker != null && sourceUrl != null) {
            moatTracker.setSourceUrl(sourceUrl);
        }
    }

    public void finishPlayback(int currentTime) {
        // report progress event
        if (duration > 0) {
            currentTime = duration;
            reportProgress(currentTime);
        }

        for (VideoTrackerListener tracker : trackers) {
            tracker.onSkip(currentTime);
        }
        stopVolumeTimer();

        // mark tracker as in-active
        if (!repeat) active = false;
    }

    /**
     * Passes the position to each tracker's onFullscreen, then stops volume polling.
     */
    public void onPlaybackPaused() {
        for (VideoTrackerListener tracker : trackers) {
            tracker.onFullscreen(position);
        }
        stopVolumeTimer();
    }

    /**
     * Each tracker receives the duration through its onProgress.
     */
    public void setDuration(int newDuration) {
        duration = newDuration;

        for (VideoTrackerListener tracker : trackers) {
            // report duration
            tracker.onProgress(duration);
        }
    }

    /**
     * Passes the position to each tracker's onExit, then restarts volume polling.
     */
    public void onPlaybackResumed() {
        for (VideoTrackerListener tracker : trackers) {
            tracker.onExit(position);
        }

        startVolumeTimer();
    }

    public void flushMoat() {
        if (moatTracker != null) {
            moatTracker.flush();
        }
    }

    public void onStopped() {
        if (listener != null) {
            listener.onStop();
        }

        // mark on screen state
        if (!inline) {
            markOffScreen();
        } else {
            stopImpressionTimer();
        }

        // update volume
        if (volumeTimerRunning) {
            handler.removeCallbacks(volumeTimer);
            volumeTimerRunning = false;
        }
    }

    @Override
    public void release() {
        // do nothing
    }

    /**
     * Does nothing after destroy, when handler is null, or while the loop is already running.
     */
    public void startVolumeTimer() {
        // start timer
        if (handler != null && !volumeTimerRunning) {
            volumeTimerRunning = true;
            handler.postDelayed(volumeTimer, 500);
        }
    }

    public void reportMute() {
        if (listener != null) {
            listener.onMute(token);
        }
    }

    public void reportUnmute() {
        if (listener != null) {
            listener.onUnmute(token);
        }
    }

    /**
     * volume is set to 0 only when a MoatTracker exists, so the volume loop's rise-from-zero
     * branch can fire after an unmute.
     */
    public void mutePlayback() {
        muted = true;
        if (moatTracker != null) {
            moatTracker.setPlayerVolume(position, 0.0);
            volume = 0.0;
        }
    }

    /**
     * Full volume is sent before the real system level, as the volume loop does.
     */
    public void unmutePlayback() {
        muted = false;
        if (moatTracker != null) {
            moatTracker.setPlayerVolume(position, 1.0);
            volume = AudioUtil.getVolume(context);
            moatTracker.setPlayerVolume(position, volume);
        }
    }

    public void reportClick() {
        if (listener != null) {
            listener.onClick(token);
        }
    }

    public void reportReplay() {
        if (listener != null) {
            listener.onReplay(token);
        }

        for (VideoTrackerListener tracker : trackers) {
            tracker.onStart();
        }
    }

    /*
     * Impression Reporting
     * */

    public boolean isInlineViewability() {
        return inline;
    }

    /**
     * Only inline, non-webview ads use the delayed impression; a pending timer is not restarted,
     * so the delay counts from the first call.
     */
    public void startImpressionTimer() {
        if (handler != null && !webView && inline && !impressionPending) {
            impressionPending = true;
            handler.removeCallbacks(impressionTimer);
            handler.postDelayed(impressionTimer, impressionDelay);
        }
    }

    public void stopImpressionTimer() {
        if (handler != null && !webView && impressionPending) {
            handler.removeCallbacks(impressionTimer);
            impressionPending = false;
        }
    }

    public void reportImpression() {
        if (listener != null) {
            listener.onImpression(token);
        }
    }

    public void checkImpression() {
        // Non-inline, non-webview ads report the impression at once, at most once per cycle.
        if (!webView && !inline) {
            if (trackEvent(EventType.IMPRESSION)) {
                reportImpression();
            }
        }
    }

    @Override
    public String toString() {
        if (adConfig == null) {
            return "";
        }
        // The ID falls back to the request ID when the slot ID is -1; the whole string prefixes
        // debug log lines.
        return "ID[" + (adConfig.getId() != -1 ? adConfig.getId() : adConfig.getRequestId()) + "]"
                + "TYPE[" + adType + "]"
                + "MOAT[" + (moatTracker != null) + "]"
                + "FLUSH[" + flushInterval + "]"
                + "REPEAT[" + repeat + "]"
                + "DESTROY[" + destroyed + "]"
                + "TKN[" + token + "]"
                + "=>\t";
    }

    /*
     *
     * Helper Methods
     *
     * */

    public boolean isStarted() {
        return started;
    }

    public int getThreshold() {
        return threshold;
    }

    public long getImpressionDelay() {
        return impressionDelay;
    }

    /**
     * Repeated calls do nothing; only the change from off to on cancels a pending off-screen
     * timeout.
     */
    public void markOnScreen() {
        if (!onScreen) {
            onScreen = true;

            // debug
            if (debug) {
                AdLogger.warn(toString() + "onScreen");
            }

            // cancel off-screen timer
            if (handler != null) {
                handler.removeCallbacks(offScreenTimer);
            }
        }
    }

    public void markOffScreen() {
        // Only the change from on to off acts: it drops a pending impression and posts the
        // off-screen timeout, or runs it at once when flushInterval is 0.
        if (onScreen) {
            onScreen = false;

            // debug
            if (debug) {
                AdLogger.warn(toString() + "onOffScreen");
            }

            // cancel pending impression timer
            if (handler != null) {
                handler.removeCallbacks(impressionTimer);
            }

            // start off-screen timer
            if (flushInterval == 0) {
                onOffScreenTimeout();
            } else if (handler != null) {
                handler.postDelayed(offScreenTimer, flushInterval);
            }
        }
    }

    public void destroy() {
        // mark as destroyed
        destroyed = true;

        // deactivate tracker
        active = false;

        // clean up pending timer
        if (handler != null) {
            handler.removeCallbacks(offScreenTimer);
            if (!webView) {
                handler.removeCallbacks(impressionTimer);
            }
            stopVolumeTimer();
        }

        // force end from screen
        onOffScreenTimeout();

        if (moatTracker != null) {
            moatTracker.destroy();
            moatTracker = null;
        }

        // destroy tracker list
        trackers.clear();

        // clear reference
        context = null;
        activity = null;
        // With handler null afterwards, the timer methods do nothing.
        handler = null;
    }

    public enum AdType {
        VIDEO, IMAGE, WEBVIEW
    }

    public interface PlaybackCallback {

        void onPlaybackEvent();
    }

    public interface VideoTrackerListener {

        void onStart();

        void onProgress(int progress);

        void onPause();

        void onEnd(int endPosition);

        boolean isActive();

        void onVolume(int position);

        void onSkip(int currentTime);

        void onFullscreen(int currentTime);

        void onExit(int currentTime);
    }
}
