package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.ad.stream.DisplayAdDelegate;
import com.torrobex.sdk.log.SdkLogger;

import java.util.Map;

/**
 * Thin wrapper around a DisplayAdDelegate: every call is forwarded to it, and listener callbacks
 * are re-dispatched according to the threading rule in setAdListener.
 */
public class DisplayAd extends Ad {
    private Handler mainHandler = null;
    private DisplayAdDelegate adDelegate = null;

    /**
     * Create display ad.
     *
     * @param context               The context that the ad requests for.
     * @param placementId    Determine which ad placement will be used to display ad.
     */
    public DisplayAd(final Context context, final String placementId)  {
        super();
        // Bound to the context's main looper, so posted callbacks run on the main thread whichever
        // thread built this ad.
        this.mainHandler = new Handler(context.getMainLooper());
        // The short constructor passes null extra data, the same as calling the three-argument
        // form with null.
        this.adDelegate = new DisplayAdDelegate(context, placementId, null);
    }

    /**
     * Create display ad.
     *
     * @param context               The context that the ad requests for.
     * @param placementId    Determine which ad placement will be used to display ad.
     * @param extraData             Using a Map to pass extra targeting data to the SDK. Using
     *                              String as the key and Object as the value.
     */
    public DisplayAd(Context context, String placementId, Map<String, Object> extraData) {
        // The delegate is assigned in both constructors and never cleared in this class.
        super();
        this.mainHandler = new Handler(context.getMainLooper());
        this.adDelegate = new DisplayAdDelegate(context, placementId, extraData);
    }

    /**
     * Destroy ad object.
     */
    public void destroy() {
        // Forwards only; the delegate reference is kept, so later calls on this object still reach
        // the destroyed delegate.
        this.adDelegate.destroy();
    }

    /**
     * @return Ad id of this ad.
     */
    @Override
    public int getAdId() {
        return this.adDelegate.getAdId();
    }

    /**
     * @return campaign id of this ad.
     */
    @Override
    public String getCampaignId() {
        return this.adDelegate.getSessionId();
    }

    /**
     * @return the engage url of this ad.
     */
    @Override
    public String getEngageUrl() {
        return this.adDelegate.getEngageUrl();
    }

    /**
     * @return place of this ad.
     *
     * @see #setPlace(int)
     */
    @Override
    public int getPlace() {
        return this.adDelegate.getPlace();
    }

    /**
     * @return Placement id of this ad.
     */
    @Override
    public String getPlacement() {
        return this.adDelegate.getPlacementId();
    }

    /**
     * @return the size of the ad.
     *
     * @see #setSize(android.graphics.Rect)
     */
    @Override
    public Rect getSize() {
        return this.adDelegate.getBounds();
    }

    /**
     * @return Ad token of this ad.
     */
    @Override
    public String getToken() {
        return this.adDelegate.getToken();
    }

    /**
     * @return Total file size of the ad.
     */
    @Override
    public long getTotalFileSize() {
        return this.adDelegate.getTotalFileSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVideoCoverPath(Context context) {
        // The delegate can only be null here if a subclass or the superclass path changes it; this
        // class never does.
        if (this.adDelegate != null) {
            return this.adDelegate.getCoverUrl(context);
        } else {
            return null;
        }
    }

    /**
     * @param activity              An activity that attaches an ad view to.
     *
     * @return Ad view.
     */
    public View getView(Activity activity) {
        return this.adDelegate.getView(activity);
    }

    /**
     * @return Ad view.
     *
     * @see #getView(android.app.Activity)
     */
    public View getView() {
        return this.adDelegate.getContextView();
    }

    /**
     * @return Whether an ad object has video content or not.
     */
    @Override
    public boolean hasVideoContent() {
        return this.adDelegate.hasVideoContent();
    }

    /**
     * @return Whether an ad view is available to attach to a window.
     */
    public boolean isAvailableAttachToWindow() {
        return this.adDelegate.isAttachable();
    }

    /**
     * @return Whether an ad view is mute or not.
     */
    public boolean isMute() {
        return this.adDelegate.isMute();
    }

    /**
     * @return Whether an ad is still valid.
     */
    @Override
    public boolean isValid() {
        return this.adDelegate.isAvailable();
    }

    /**
     * Load display ad with default ad checking timeout: 60000ms.
     *
     * @see #loadAd(long)
     */
    public void loadAd() {
        // 60000L is 60 seconds.
        loadAd(60000L);
    }

    /**
     * Load display ad.
     *
     * @param timeout               The ad checking timeout.
     */
    public void loadAd(long timeout) {
        // Stored before the delegate starts loading, so any callback fired from inside loadAd
        // already sees the new timeout when it picks a thread. Any nonzero timeout routes every
        // callback through mainHandler.
        this.loadTimeout = timeout;
        this.adDelegate.loadAd(timeout);
    }

    /**
     * Mute the ad videos.
     */
    public void mute() {
        this.adDelegate.mute();
    }

    /**
     * Start the ad video.
     */
    public void play() {
        this.adDelegate.play();
    }

    /**
     * Resize the ad view to the given width.
     *
     * @param width                 The new width of the ad view.
     *
     * @return Ad width is valid or not.
     *
     * @see #setWidth(int)
     */
    public boolean resize(int width) {
        // The boolean comes from the delegate; this class does not check the width.
        return this.adDelegate.resize(width);
    }

    /**
     * Set ad callback.
     *
     * @param listener              Ad callback for ad loaded / impression / click / error / mute / unmute / video events.
     */
    public void setAdListener(final AdListener listener) {
        // Passing null clears any listener set earlier.
        if(listener  == null) {
            this.adDelegate.setAdListener((__AdListener)null);
        }
        else {
            // Callbacks run directly when no load timeout was set and isOnMainThread() holds,
            // otherwise they are posted to the main thread.
            __AdListener adDelegateListener = new __AdListener() {
                @Override
                public void onAdClicked() {
                    // Direct path: the app listener runs on whatever thread the delegate reports
                    // from, and an exception it throws is logged, not passed back into the
                    // delegate.
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onAdClicked(DisplayAd.this);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        // Events posted to the same Handler run in the order they were posted, so
                        // clicks, impressions and video events keep their sequence on the main
                        // thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onAdClicked(DisplayAd.this);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdImpression() {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onAdImpression(DisplayAd.this);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onAdImpression(DisplayAd.this);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdLoaded() {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onAdLoaded(DisplayAd.this);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onAdLoaded(DisplayAd.this);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdMute() {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onAdMute(DisplayAd.this);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onAdMute(DisplayAd.this);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdUnmute() {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onAdUnmute(DisplayAd.this);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onAdUnmute(DisplayAd.this);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(final AdError error) {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onError(DisplayAd.this, error);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onError(DisplayAd.this, error);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onVideoEnd() {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onVideoEnd(DisplayAd.this);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onVideoEnd(DisplayAd.this);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onVideoProgress(final int progressPercent, final int videoLength) {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onVideoProgress(DisplayAd.this, progressPercent, videoLength);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onVideoProgress(DisplayAd.this, progressPercent, videoLength);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onVideoStart() {
                    if(loadTimeout == 0 && isOnMainThread()) {
                        try {
                            listener.onVideoStart(DisplayAd.this);
                        }
                        catch (Exception e) {
                            SdkLogger.logError(e);
                        }
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onVideoStart(DisplayAd.this);
                                }
                                catch (Exception e) {
                                    SdkLogger.logError(e);
                                }
                            }
                        });
                    }
                }
            };

            // Replaces any wrapper registered earlier, so only the latest listener receives
            // events.
            this.adDelegate.setAdListener(adDelegateListener);
        }
    }

    /**
     * @param isRepeat              Whether to loop the video or not.
     */
    public void setIsVideoAutoRepeat(boolean isRepeat) {
        // Quietly does nothing if there is no delegate.
        if (this.adDelegate != null) {
            this.adDelegate.setVideoAutoRepeat(isRepeat);
        }
    }

    /**
     * Set the place of this ad.
     *
     * @param index                 The place index.
     */
    public void setPlace(int index) {
        this.adDelegate.setPlace(index);
    }

    /**
     * Set the size of the ad.
     *
     * @param size                  The width and height size of the ad.
     */
    @Override
    public void setSize(Rect size) {
        this.adDelegate.setBounds(size);
    }

    /**
     * Set the width of the ad view.
     *
     * @param width                 The width of the ad view.
     *
     * @see DisplayAd#setSize(android.graphics.Rect)
     */
    public void setWidth(int width) {
        this.adDelegate.setWidth(width);
    }

    /**
     * Stop the ad videos.
     */
    public void stop() {
        this.adDelegate.stop();
    }

    /**
     * Unmute the ad videos.
     *
     * @see #mute()
     */
    public void unmute() {
        this.adDelegate.unmute();
    }
}
