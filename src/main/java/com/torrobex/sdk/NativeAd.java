/*
 * Wraps a NativeAdController for one placement, exposing its ad data, view registration and video
 * settings, and turning its argument-free callbacks into calls on an app listener that receive
 * this NativeAd. The constructor builds both the controller and a Handler on the context's main
 * looper, and the getters and setters then forward to the controller. setAdListener installs an
 * adapter whose callbacks are posted through that Handler when a load timeout is set or the event
 * arrives off the main thread. Nested types supply error constants, an image descriptor, a media
 * view that binds to the controller, and full-screen modes.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ad.stream.NativeAdController;
import com.torrobex.sdk.log.SdkLogger;

import java.util.List;
import java.util.Map;

public class NativeAd extends Ad {

    /**
     * Bound to the main looper of the constructor's context and used only to post listener
     * callbacks, so posted callbacks run on the UI thread whichever thread raised them.
     */
    private Handler mainHandler = null;
    /**
     * Holds all ad data and behaviour for this wrapper; MediaView.setNativeAd reads it directly
     * from the given NativeAd, so a media view shares this same controller.
     */
    private NativeAdController adCore = null;

    public NativeAd(Context context, String placement) {
        // getMainLooper is taken from the passed context, so any Context works here, not only an
        // Activity.
        mainHandler = new Handler(context.getMainLooper());
        adCore = new NativeAdController(context, placement);
    }

    /**
     * Static, so an image can be loaded into a view without a NativeAd instance, for example with
     * the Image returned by getAdIcon.
     */
    public static void downloadAndDisplayImage(final Image image, final ImageView imageView) {

        NativeAdController.loadImage(image, imageView);
    }

    public String getAdBody() {
        return adCore.getDescription();
    }

    public String getAdCallToAction() {
        return adCore.getCallToAction();
    }

    public Image getAdIcon() {
        return adCore.getIcon();
    }

    @Override
    public int getAdId() {
        return adCore.getAdId();
    }

    public String getAdTitle() {
        return adCore.getTitle();
    }

    @Override
    public String getCampaignId() {
        // The campaign id reported to callers is the controller's session id.
        return adCore.getSessionId();
    }

    @Override
    public String getEngageUrl() {
        return adCore.getEngageUrl();
    }

    @Override
    public int getPlace() {
        return adCore.getPlace();
    }

    @Override
    public String getPlacement() {
        return adCore.getPlacementId();
    }

    @Override
    public Rect getSize() {
        return adCore.getBounds();
    }

    @Override
    public String getToken() {
        return adCore.getToken();
    }

    @Override
    public long getTotalFileSize() {
        return adCore.getTotalFileSize();
    }

    @Override
    public String getVideoCoverPath(Context context) {
        // Returns null when adCore is null; otherwise the controller resolves the cover location
        // using the given context.
        return adCore != null ? adCore.getCoverUrl(context) : null;
    }

    @Override
    public boolean hasVideoContent() {
        return adCore.hasVideo();
    }

    @Override
    public boolean isValid() {
        return adCore.isAvailable();
    }

    public void loadAd() {
        // The default timeout is 60000 ms, i.e. 60 seconds, which also turns on posting of every
        // listener callback.
        this.loadAd(60000);
    }

    public void loadAd(long timeoutInMs) {
        // Any non-zero timeout, including the 60000 set by loadAd(), makes every later callback go
        // through mainHandler. loadAd(0) leaves it at 0.
        this.loadTimeout = timeoutInMs;
        // loadTimeout is stored before the controller starts loading, so a callback raised during
        // the load already sees the new value.
        adCore.loadAd(timeoutInMs);
    }

    public void registerViewForInteraction(View view) {
        // Registers a single view; the overload below also passes a list of clickable child views
        // to the controller's registerViews.
        adCore.registerViewForInteraction(view);
    }

    public void registerViewForInteraction(View view, List clickableViews) {
        adCore.registerViews(view, clickableViews);
    }

    public void setAdListener(final com.torrobex.sdk.AdListener adListener) {

        // A null listener returns at once, so the listener already installed in the controller
        // stays active; this method cannot be used to clear it.
        if (null == adListener) {
            return;
        }

        // Implements the package-level com.torrobex.sdk.__AdListener, not the nested
        // NativeAd.__AdListener, which has only three methods. The parameter is likewise the
        // package-level AdListener, and onError receives com.torrobex.sdk.AdError, not
        // NativeAd.AdError.
        com.torrobex.sdk.__AdListener adListenerCore = new com.torrobex.sdk.__AdListener() {
            @Override
            public void onAdClicked() {

                // Every callback uses the same routing. When loadTimeout is non-zero or
                // isOnMainThread() is false, the call is posted to the main thread and runs later.
                // Otherwise it runs at once on the thread that raised it.
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure thrown by the app's listener is logged through SdkLogger
                            // and not rethrown, so it never reaches the controller or the main
                            // looper.
                            try {
                                adListener.onAdClicked(NativeAd.this);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    // Direct path, taken only when loadTimeout is 0 and the event arrives on the
                    // main thread; the listener then runs before onAdClicked returns.
                    try {
                        adListener.onAdClicked(NativeAd.this);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onAdImpression() {
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onAdImpression(NativeAd.this);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onAdImpression(NativeAd.this);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onAdLoaded(NativeAd.this);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onAdLoaded(NativeAd.this);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onAdMute() {
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onAdMute(NativeAd.this);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onAdMute(NativeAd.this);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onAdUnmute() {
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onAdUnmute(NativeAd.this);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onAdUnmute(NativeAd.this);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onError(final com.torrobex.sdk.AdError adError) {
                // adError is final so the posted Runnable can deliver the same error object later,
                // after this method has returned.
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onError(NativeAd.this, adError);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onError(NativeAd.this, adError);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onVideoEnd() {
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onVideoEnd(NativeAd.this);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onVideoEnd(NativeAd.this);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onVideoProgress(final int current, final int total) {
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onVideoProgress(NativeAd.this, current, total);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onVideoProgress(NativeAd.this, current, total);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }

            @Override
            public void onVideoStart() {
                if (NativeAd.this.loadTimeout != 0 || NativeAd.this.isOnMainThread() == false) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adListener.onVideoStart(NativeAd.this);
                            } catch (Exception e) {
                                SdkLogger.logError(e);
                            }
                        }
                    });
                } else {
                    try {
                        adListener.onVideoStart(NativeAd.this);
                    } catch (Exception e) {
                        SdkLogger.logError(e);
                    }
                }
            }
        };

        // The controller holds only the adapter; calling setAdListener again builds a new adapter
        // around the new listener and replaces the old one.
        adCore.setAdListener(adListenerCore);
    }

    public void setIsAutoControllVolume(boolean enable) {
        adCore.setAutoControlVolume(enable);
    }

    public void setIsVideoAutoRepeat(boolean enable) {
        if (null != adCore) {
            adCore.setVideoAutoRepeat(enable);
        }
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        adCore.setTouchListener(listener);
    }

    @Override
    public void setSize(Rect rect) {
        // The controller keeps the bounds, and getSize reads them back from it.
        adCore.setBounds(rect);
    }

    public void unregisterView() {
        // Reverses registerViewForInteraction in the controller.
        adCore.unregisterView();
    }

    /**
     * Fixed error codes: 100 network, 101 server, 102 internal and 103 no fill; other code and
     * message pairs can be built with the public constructor.
     */
    public static class AdError {
        public static final AdError INTERNAL_ERROR = new AdError(102, "Internal Error");
        public static final com.torrobex.sdk.NativeAd.AdError NETWORK_ERROR = new AdError(100, "Network Error");
        public static final AdError NO_FILL_ERROR = new AdError(103, "No Fill Error");
        public static final AdError SERVER_ERROR = new AdError(101, "Server Error");
        /**
         * Package-private and final, so the code and message cannot change after construction.
         */
        final int errorCode;
        final String errorMessage;

        public AdError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Formats as the code in brackets followed by the message, e.g. NO_FILL_ERROR prints [103]
         * No Fill Error.
         */
        public String toString() {
            return String.format("[%d] %s", this.errorCode, this.errorMessage);
        }
    }

    /**
     * Declares only click, load and error callbacks with no ad argument.
     */
    public interface __AdListener {
        void onAdClicked();

        void onAdLoaded();

        void onError(com.torrobex.sdk.NativeAd.AdError adError);
    }

    /**
     * A listener variant whose callbacks carry the NativeAd and, for errors, this nested AdError
     * type.
     */
    public interface AdListener {
        void onAdClicked(NativeAd nativeAd);

        void onAdLoaded(NativeAd nativeAd);

        void onError(NativeAd nativeAd, com.torrobex.sdk.NativeAd.AdError adError);
    }

    /**
     * Describes an image by its location and width and height as given; the fields are set only by
     * the constructor and have no setters.
     */
    public static class Image {
        private int height;
        private String url;
        private int width;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * A RelativeLayout that passes itself to the controller's MediaView as the container, so
     * playback, mute state and full-screen handling all live in that controller object.
     */
    public static class MediaView extends RelativeLayout {

        private NativeAdController.MediaView mediaViewCore = null;

        public MediaView(Context context) {
            super(context);
            // The one-argument form passes null extra options; the other constructor passes the
            // caller's map unchanged.
            this.mediaViewCore = new NativeAdController.MediaView(context, this, null);
        }

        public MediaView(Context context, Map<String, Object> extraOptions) {
            super(context);
            this.mediaViewCore = new NativeAdController.MediaView(context, this, extraOptions);
        }

        public void destroy() {
            mediaViewCore.destroy();
        }

        public boolean isAvailableAttachToWindow() {
            return mediaViewCore.isAttachable();
        }

        /**
         * Returns whatever the controller's isPlaying reports.
         */
        public boolean isFullScreen() {
            return mediaViewCore.isPlaying();
        }

        public boolean isMute() {
            return mediaViewCore.isMute();
        }

        public void mute() {
            mediaViewCore.mute();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // The layout's own visibility handling runs first, then the controller is told the new
            // window visibility so it can react to the view being shown or hidden.
            mediaViewCore.onVisibilityChanged(visibility);
        }

        public void play() {
            mediaViewCore.play();
        }

        public boolean resize(final int screenOrientation) {
            return mediaViewCore.resize(screenOrientation);
        }

        public void setFullScreenMode(final NativeAd.FullScreenMode fullScreenMode) {
            mediaViewCore.setFullScreenMode(fullScreenMode);
        }

        public void setNativeAd(NativeAd nativeAd) {
            // Reads adCore from the given ad, so nativeAd must be non-null, and the view plays
            // that ad's content.
            mediaViewCore.setNativeAd(nativeAd.adCore);
        }

        public void setTouchEffect(int effect) {
            mediaViewCore.setTouchEffect(effect);

        }

        public void setTouchListener(OnTouchListener listener) {
            mediaViewCore.setTouchListener(listener);
        }

        public void stop() {
            mediaViewCore.stop();
        }

        public void unmute() {
            mediaViewCore.unmute();
        }
    }

    /**
     * Modes passed to MediaView.setFullScreenMode; NONE is listed alongside the two side-up
     * orientations.
     */
    public static enum FullScreenMode {
        NONE, RIGHT_SIDE_UP, LEFT_SIDE_UP
    }
}
