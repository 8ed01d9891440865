/*
 * Lays out a panorama texture view with a compass beside it. Touch gestures and, when auto-rotate
 * is on, gyroscope events go to a RotationGestureController. The renderer reads its rotation and
 * tilt each frame through an OrientationSource. resume() makes the renderer draw and allows frame
 * capture. start() enables input and the sensor. pause() undoes both, and destroy() pauses and
 * then detaches everything. A shared Handler runs the compass invalidation, the delayed sensor
 * hand-off and a one-second auto-rotate loop that keeps the compass's rotating state in step with
 * touch and fling activity.
 */
package com.welridor.rotation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;

public class PanoramaView extends RelativeLayout implements SensorEventListener {

    private PanoramaTextureView mTextureView = null;
    private CompassView         mCompassView = null;
    private PanoramaRenderer mRenderer = null;
    private PanoramaRenderer.OrientationSource mRendererListener = null;
    private Handler mHandler = null;
    private PanoramaListener mListener = null;
    private LayoutConfig mSettings = null;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    private RotationGestureController mGestHand;
    private GestureDetector mGestDect;
    /**
     * Holds the result of registerListener, so a failed registration leaves it false and the
     * sensor rotation task does nothing.
     */
    private boolean mSensorRegistered = false;
    private boolean mAutoRotate  = false;
    private boolean mGestureLocked = false;
    private boolean mEnabled = false;
    /**
     * True while mAutoRotateTask is queued or running. It keeps onUpdate from posting a second
     * loop.
     */
    private boolean mAutoRotating = false;
    private boolean mPanoramaReady = false;
    private boolean mResumed = false;
    /**
     * Scale for captured frames. With 0.5, a 1080x720 panorama is captured as a 540x360 bitmap.
     */
    private float   mBitmapScale = 0.5f;

    public static interface PanoramaListener {
        public void onPanoramaStart();
        public void onFrameCaptured(Bitmap bitmap);
        public void onPanoramaStop();
        public void onPanoramaPause();
        public boolean canRotateX();
        public boolean canRotateY();
    }

    public PanoramaView(Context context, Handler handler, final AdSlot ad, final int panoWidth, final int panoHeight, int bgWidth, int bgHeight, float bitmapScale, LayoutConfig settings, boolean enabled, boolean hold, boolean autoRotate, boolean blockGestures) {
        super(context);
        mHandler    = handler;
        mSettings   = settings;
        mAutoRotate = autoRotate;
        mBitmapScale = bitmapScale;
        mGestureLocked = blockGestures;

        // Set up the layout
        LayoutParams layoutParams = new LayoutParams(panoWidth, panoHeight);
        layoutParams.addRule(CENTER_IN_PARENT);

        mTextureView = new PanoramaTextureView(context);
        mTextureView.setLayoutParams(layoutParams);
        mTextureView.setSurfaceEnabled(true);

        ImageAsset asset = (ImageAsset) ad.getAsset(AssetType.IMAGE1);
        final String fileName = asset.getFileName();
        // The image asset's file name is joined to the storage root path. The renderer built later
        // in onSurfaceTextureAvailable loads this path.
        final String path = FileStorage.getInstance(context).getRootPath() + fileName;
        mTextureView.setTextureListener(new PanoramaTextureView.TextureListener() {

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Frames are captured only while resumed, not auto-rotating, and after the first
                // frame has been drawn.
                if (mResumed && !mAutoRotate && mPanoramaReady && mListener != null) {
                    try {
                        // The size is cast to int after scaling, so fractional pixels are dropped.
                        Bitmap frame = mTextureView.getBitmap((int) (panoWidth * mBitmapScale), (int) (panoHeight * mBitmapScale));
                        mListener.onFrameCaptured(frame);
                    } catch (Throwable t) {
                        // Any Throwable from capture or from the listener is logged here and not
                        // passed on to the texture callback.
                        AdLogger.error(t);
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (mRenderer != null) {
                    mRenderer.release();
                }
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A new renderer is built each time the surface becomes available. Its
                // surfaceReady flag follows mResumed, and drawFrame draws nothing while that flag
                // is false.
                mRenderer = new PanoramaRenderer(path, mRendererListener);
                mRenderer.setSurfaceReady(mResumed);
                mTextureView.setRenderer(mRenderer);
                if (mResumed) {
                    refreshCompass();
                }
            }
        });

        // Create the gesture handler
        mGestHand = new RotationGestureController(context, mHandler, PanoramaRenderer.computeFov(panoWidth, panoHeight), panoWidth, panoHeight, bgWidth, bgHeight);
        mGestHand.setEnabled(enabled);
        mGestHand.setMaxTilt(80);
        mGestHand.setHoldEnabled(hold);
        mGestHand.setEdgeSize(settings.getDimension(LayoutConfig.ConfigKey.PANORAMIC_AUTO_ROTATE_X_DISTANCE));
        mGestHand.setCallback(new RotationGestureController.Callback() {

            @Override
            public void onUpdate() {
                if (mTextureView.isReady()) {
                    refreshCompass();
                    mCompassView.setHeading(mGestHand.getRotation());
                    // Copied to a final local so the posted task sees the state from the moment of
                    // this update.
                    final boolean activeCopy = mGestHand.isTouching() || mGestHand.isFlinging();
                    mCompassView.setRotating(activeCopy);

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                mCompassView.invalidate();
                                // mAutoRotating is set as the task is posted, so once a loop is
                                // queued or running this guard keeps a second one from starting.
                                if (activeCopy && !mAutoRotating) {
                                    mAutoRotating = true;
                                    mHandler.post(mAutoRotateTask);
                                }
                            } catch (Exception e) {
                                // Discard this error
                            }
                        }
                    });
                }
            }

            @Override
            public boolean onTapOutside() {
                // A tap outside allows rotation only while enabled, not gesture-locked and with a
                // listener set. A tap inside ignores the gesture lock.
                return (mEnabled && !mGestureLocked && mListener != null ? mListener.canRotateX() : false);
            }

            @Override
            public boolean onTapInside() {
                return (mEnabled && mListener != null ? mListener.canRotateY() : false);
            }

        });
        mGestDect = new GestureDetector(context, mGestHand);
        mTextureView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true while disabled consumes the touch, so it reaches neither the
                // gesture detector nor views underneath.
                if (!mEnabled)
                    return true;
                // Track touches
                boolean handled = mGestDect.onTouchEvent(event);
                // handleTouch runs when the detector did not consume the event, and also for
                // actions the controller tracks itself, such as its own down and up handling.
                if (!handled || mGestHand.isKnownAction(event.getAction())) {
                    handled = mGestHand.handleTouch(event);
                }
                return handled;
            }
        });

        // Set listeners
        mRendererListener = new PanoramaRenderer.OrientationSource() {

            @Override
            public void onFirstFrame() {
                mPanoramaReady = true;
                if (mListener != null) {
                    mListener.onPanoramaStart();
                }
            }

            @Override
            public void onRelease() {
                mPanoramaReady = false;
                if (mListener != null) {
                    mListener.onPanoramaStop();
                }
            }

            @Override
            public void onLoaded() {
                // Marks the panorama not ready again when the core signals it has loaded.
                // onFirstFrame sets it back once a frame is drawn.
                mPanoramaReady = false;
                if (mListener != null) {
                    mListener.onPanoramaPause();
                }
            }

            @Override
            public void recenter() {
                // The renderer calls this once per drawn frame while sensor rotation is on, so
                // each frame advances the hold by one step.
                mGestHand.stepHold();
            }

            @Override
            public float getYaw() {
                return mGestHand.getRotation();
            }

            @Override
            public float getPitch() {
                return mGestHand.getTilt();
            }
        };

        // Set up the compass
        int compassSize = settings.getDimension(LayoutConfig.ConfigKey.PANORAMIC_COMPASS_SIZE);
        LayoutParams compassParams = new LayoutParams(compassSize, compassSize);
        compassParams.rightMargin = settings.getDimension(LayoutConfig.ConfigKey.PANORAMIC_COMPASS_RIGHT_MARGIN);
        compassParams.addRule(RelativeLayout.CENTER_VERTICAL);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        float fov = PanoramaRenderer.computeFov(panoWidth, panoHeight);
        // The compass sweep is the horizontal angle that the vertical FOV covers. For example,
        // 39.5 / 1080 * 1920 is about 70.2 degrees.
        mCompassView = new CompassView(context, fov / panoHeight * panoWidth, compassSize);
        mCompassView.setLayoutParams(compassParams);
        mCompassView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mGestHand.recenter();
            }
        });

        // Add the views
        addView(mTextureView);
        addView(mCompassView);

        // Set up the sensor manager
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    private boolean canStartSensor() {
        // The sensor starts only when input is enabled, auto-rotate is on and it is not already
        // registered. start() and setAutoRotate are the only callers.
        return mEnabled && !mSensorRegistered && mAutoRotate;
    }

    private void startSensor() {
        // Removing a pending hand-off first leaves at most one queued. The 200 ms delay lets
        // sensor rotation switch on in the renderer and controller only after registration.
        mHandler.removeCallbacks(mSensorRotationTask);
        mSensorRegistered = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        mHandler.postDelayed(mSensorRotationTask, 200L);
    }

    public void hideCompass() {
        if (mCompassView != null && mCompassView.getVisibility() == View.VISIBLE) {
            // The compass is hidden at once and alpha only goes to 0 afterwards. The next
            // showCompass therefore fades it in from 0 to 1.
            mCompassView.setVisibility(View.GONE);
            mCompassView.clearAnimation();
            ViewPropertyAnimator.animate(mCompassView).alpha(0f);
        }
    }

    public void updateSize(int x, int y) {
        ViewGroup.LayoutParams p = getLayoutParams();
        // The texture view takes this layout's own params, and the gesture bounds use those width
        // and height values plus the given offsets.
        mTextureView.setLayoutParams(p);
        mGestHand.setBounds(p.width, p.height, x, y);
    }

    public void showCompass(long duration) {
        if (mCompassView != null && mCompassView.getVisibility() == View.GONE) {
            mCompassView.clearAnimation();
            mCompassView.setVisibility(View.VISIBLE);
            ViewPropertyAnimator.animate(mCompassView).alpha(1f).setDuration(duration);
        }
    }

    public void applyConfiguration(Configuration config, int bgWidth, int bgHeight) {
        int panoWidth = mSettings.getScreenWidth();
        int panoHeight = mSettings.getScreenHeight();
        // The stored screen size is used as-is in portrait and swapped otherwise. If it returns
        // 1080 and 1920, landscape gives 1920x1080, an FOV of 39.5 and a sweep of about 70.2.
        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
            panoWidth = mSettings.getScreenHeight();
            panoHeight = mSettings.getScreenWidth();
        }

        float fov = PanoramaRenderer.computeFov(panoWidth, panoHeight);
        mGestHand.reconfigure(getContext(), fov, panoWidth, panoHeight, bgWidth, bgHeight);
        mCompassView.setSweep(fov / panoHeight * panoWidth);
        // The refresh is delayed 100 ms and any exception from it is dropped.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    refreshCompass();
                } catch (Exception e) {
                    // Discard
                }
            }
        }, 100);
    }

    public void setListener(PanoramaListener listener) {
        mListener = listener;
    }

    /**
     * Switching auto-rotate off leaves an already registered sensor in place. The next pause
     * unregisters it.
     */
    public void setAutoRotate(boolean enabled) {
        mAutoRotate = enabled;
        if (canStartSensor()) {
            startSensor();
        }
    }

    public void resume() {
        if (!mResumed) {
            // Setting mResumed makes the renderer draw and allows frame capture. Stopping the
            // auto-rotate loop also clears the compass rotating state.
            mResumed = true;
            if (mRenderer != null) {
                mRenderer.setSurfaceReady(mResumed);
            }
            mTextureView.startContinuousRendering();
            // The loop is removed before the flag is cleared, so onUpdate can start a fresh loop
            // later.
            mHandler.removeCallbacks(mAutoRotateTask);
            mAutoRotating = false;
            mCompassView.setRotating(false);
            refreshCompass();
        }
    }

    public void refreshCompass() {
        if (mTextureView != null && mTextureView.isReady()) {
            mTextureView.redraw();
        }
        if (mCompassView != null) {
            // On the main thread the compass is invalidated directly, otherwise the invalidation
            // is posted. Off the main thread with no handler, it is skipped.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mCompassView.invalidate();
            } else if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCompassView.invalidate();
                    }
                });
            }
        }
    }

    public void pause() {
        // This does nothing unless resumed. It stops rendering, turns off the sensor and clears
        // mEnabled, so start() is needed to enable input again.
        if (mResumed) {
            mResumed = false;
            if (mEnabled) {
                // Disable transitions
                if (mAutoRotating) {
                    mHandler.removeCallbacks(mAutoRotateTask);
                    mAutoRotating = false;
                }

                // Update the view without allowing further changes by the touch manager
                mCompassView.setHeading(mGestHand.getRotation());
                mCompassView.setRotating(false);
                // Reset runs after the heading is copied to the compass, so the compass keeps the
                // last heading.
                mGestHand.reset();
                refreshCompass();
                mTextureView.stopContinuousRendering();
                if (mSensorRegistered) {
                    mHandler.removeCallbacks(mSensorRotationTask);
                    mGestHand.setSensorEnabled(false);
                    mSensorManager.unregisterListener(this);
                    mSensorRegistered = false;
                }
                mEnabled = false;
            }
            // Runs even when input was never enabled, so the renderer stops drawing after any
            // pause from the resumed state.
            if (mRenderer != null) {
                mRenderer.setSurfaceReady(false);
            }
        }
    }

    public void start() {
        // Does nothing if already enabled, which keeps the sensor from being registered twice.
        if (!mEnabled) {
            mEnabled  = true;

            // Start rotating
            if (canStartSensor()) {
                startSensor();
            }
        }
    }

    public void destroy() {
        // Marked resumed first, so pause() tears down the sensor and the auto-rotate loop in either
        // state.
        mResumed = true;
        pause();
        if (mRenderer != null) {
            // Released after pause has stopped rendering. Clearing the gesture callback stops
            // onUpdate from posting more compass work.
            mRenderer.release();
        }
        if (mTextureView != null) {
            mTextureView.setOnTouchListener(null);
        }
        if (mGestHand != null) {
            mGestHand.clearCallback();
        }
        mListener = null;
    }

    // *****************************************************************************************************************
    // Runnables
    // *****************************************************************************************************************

    private Runnable mSensorRotationTask = new Runnable() {

        @Override
        public void run() {
            // Checks registration again because pause may have unregistered the sensor between
            // posting and running. Sensor rotation is switched on for the renderer and the
            // controller together.
            if (mSensorRegistered) {
                if (mRenderer != null) {
                    mRenderer.setSensorRotation(true);
                }
                mGestHand.setSensorEnabled(true);
            }
        }
    };

    private Runnable mAutoRotateTask = new Runnable() {

        @Override
        public void run() {
            // Reposts itself every second while a touch or fling lasts, updating the compass each
            // time. Once both stop it clears mAutoRotating, so the next active update can start a
            // new loop.
            mAutoRotating = true;
            boolean rotation = (mGestHand.isTouching() || mGestHand.isFlinging());
            mCompassView.setRotating(rotation);
            mCompassView.invalidate();
            if (rotation) {
                mHandler.postDelayed(this, 1000L);
            } else {
                mAutoRotating = false;
            }
        }
    };

    // *****************************************************************************************************************
    // Sensor callbacks
    // *****************************************************************************************************************

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each gyroscope event goes to the controller, whose rotation and tilt the renderer reads
        // on the next frame.
        mGestHand.handleSensorEvent(event);
    }
}
