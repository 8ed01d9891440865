/*
 * Turns touch drags, flings, edge holds and gyroscope readings into a rotation angle and a tilt
 * angle, and reports each change through a Callback. Every path ends in applyRotation, which wraps
 * rotation modulo 360, clamps tilt when maxTilt is positive and calls onUpdate only when a value
 * changes. Flings and settling run as Runnables that repost themselves on the supplied Handler,
 * and they share animStart and animDuration to compute each frame. handleTouch must see each
 * MotionEvent so that lastX, lastY and the touching and moved flags stay current, and gyroscope
 * samples are skipped while any touch-driven motion is active.
 */
package com.welridor.rotation;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Extends SimpleOnGestureListener so a GestureDetector can deliver flings and single taps here,
 * while raw events arrive through handleTouch.
 */
public class RotationGestureController extends GestureDetector.SimpleOnGestureListener
{
    /**
     * Degrees moved by a drag across the full height; zero is replaced by 1 in the constructor and
     * in reconfigure.
     */
    private float    sensitivity;
    private boolean  portrait           = true;
    private boolean  enabled            = true;
    private boolean  holdEnabled        = true;
    private boolean  sensorEnabled      = false;
    private int      width;
    private int      height;
    private int      tapMinX;
    private int      tapMinY;
    private int      edgeSize;
    /**
     * sensitivity divided by height, so sensitivity 180 with height 1200 gives 0.15 degrees for
     * each pixel of drag.
     */
    private float    degreesPerPixel;
    private boolean  touching           = false;
    private boolean  multiTouch         = false;
    private float    lastX;
    private float    lastY;
    private float    rawX;
    private boolean  flinging           = false;
    private float    flingVelocityX;
    private float    flingVelocityY;
    /**
     * The start and change fields hold the settle animation's endpoints, which are fixed when the
     * settle starts.
     */
    private float    startRotation;
    private float    startTilt;
    private float    rotationChange;
    private float    tiltChange;
    private long     animStart;
    private long     animDuration;
    /**
     * Long.MAX_VALUE means no edge hold is in progress.
     */
    private long     holdStart          = Long.MAX_VALUE;
    /**
     * True only in landscape with display rotation 270; it selects the gyroscope axis signs.
     */
    private boolean  landscape          = false;
    /**
     * Set by holdTask to true when the finger is on the left edge; stepHold reads it to pick a
     * direction.
     */
    private boolean  forward            = false;
    /**
     * Zero means no earlier sample, so the next gyroscope event only records its timestamp.
     */
    private long     lastSensorTime;
    private float    gyroYaw;
    private float    gyroPitch;
    private float    dt;
    private boolean  limitHit           = false;
    private boolean  holding            = false;
    private boolean  rotating           = false;
    private boolean  moved              = false;
    /**
     * Values of zero or less turn off tilt clamping.
     */
    private float    maxTilt            = -1;
    private float    rotation, tilt;
    private Handler  handler            = null;
    private Callback callback           = null;

    public interface Callback
    {
        void onUpdate();

        boolean onTapInside();

        boolean onTapOutside();
    }

    /**
     * handler must not be null, because the fling, hold and settle tasks are all posted to it.
     */
    public RotationGestureController(Context context, Handler handler, float sensitivity, int width, int height, int tapMinX, int tapMinY)
    {
        this.handler = handler;
        this.sensitivity = sensitivity == 0 ? 1 : sensitivity;
        this.setBounds(width, height, tapMinX, tapMinY);
        // Orientation is read once here; only reconfigure refreshes it.
        this.portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (!this.portrait)
            this.landscape = (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_270);
    }

    // Position under constant deceleration that brings the velocity to zero at the end of the duration.
    private float decelerate(long elapsed, float start, long duration, float velocity)
    {
        // The velocity falls linearly to zero at elapsed == duration. The total travel is
        // 0.5*velocity*duration, so 0.5 deg/ms over 600 ms moves 150 degrees.
        return elapsed * velocity + start - 0.5f * velocity / duration * elapsed * elapsed;
    }

    // Quadratic ease-out from the start value by the given change over the duration.
    private float easeOut(long elapsed, float start, float change, long duration)
    {
        // At fraction 1 this returns start + change. With start = 90 and change = -90, the halfway
        // point gives 22.5, which is 75% of the change.
        float fraction = (float) elapsed / duration;
        return (fraction - 2) * (-change * fraction) + start;
    }

    private void applyRotation(String caller, float newRotation, float newTilt)
    {
        // Java's remainder keeps the sign, so -370 becomes -10 and rotation stays inside (-360,
        // 360).
        newRotation %= 360;

        // The else pairs with the inner if, so both bounds apply only when maxTilt is positive;
        // with maxTilt 30, tilt 45 becomes 30 and -45 becomes -30.
        if (maxTilt > 0)
            if (newTilt > maxTilt)
                newTilt = maxTilt;
            else
            if (newTilt < -maxTilt)
                newTilt = -maxTilt;

        // Listeners are not called for a frame that changes nothing.
        if (newRotation != rotation || newTilt != tilt)
        {
            rotation = newRotation;
            tilt = newTilt;

            if (callback != null)
                callback.onUpdate();
        }
    }

    /**
     * Uses the screen coordinate rawX against width, so the edge bands are edgeSize wide on the
     * left and right.
     */
    private boolean isInEdge()
    {
        return rawX < edgeSize ||
               rawX > width - edgeSize;
    }

    public void setMaxTilt(float maxTilt)
    {
        this.maxTilt = maxTilt;
    }

    public void setEdgeSize(int edgeSize)
    {
        this.edgeSize = edgeSize;
    }

    /**
     * Recomputes degreesPerPixel from the current sensitivity, so sensitivity has to be set before
     * this is called.
     */
    public void setBounds(int width, int height, int tapMinX, int tapMinY)
    {
        this.width = width;
        this.height = height;
        this.tapMinX = tapMinX;
        this.tapMinY = tapMinY;
        this.degreesPerPixel = sensitivity / this.height;
    }

    /**
     * Unlike the constructor, this leaves landscape unchanged when the device is now in portrait.
     */
    public void reconfigure(Context context, float sensitivity, int width, int height, int tapMinX, int tapMinY)
    {
        this.sensitivity = sensitivity == 0 ? 1 : sensitivity;
        this.setBounds(width, height, tapMinX, tapMinY);
        this.portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (!this.portrait)
            this.landscape = (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_270);
    }

    public void handleSensorEvent(SensorEvent event)
    {
        if (this.sensorEnabled && event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
            float rawRotation, rawTilt;

            if (this.lastSensorTime != 0)
            {
                // Nanoseconds to seconds: a 20 ms gap gives dt 0.02.
                this.dt = (event.timestamp - this.lastSensorTime) * 0.000000001f;
                // Gyroscope values are rad/s, so multiplying by dt gives radians: 0.5 rad/s over
                // 0.02 s is 0.01 rad, about 0.57 degrees.
                this.gyroYaw = (float) Math.toDegrees(event.values[0] * this.dt);
                this.gyroPitch = (float) Math.toDegrees(event.values[1] * this.dt);

                // The timestamp still advances while touch motion runs, so the next sample does
                // not add up the whole skipped interval.
                if (this.holding || this.flinging || this.rotating || this.touching || this.moved)
                {
                    this.lastSensorTime = event.timestamp;
                    return;
                }

                // Each orientation maps the device axes to screen rotation and tilt with its own
                // signs.
                if (this.portrait)
                {
                    rawRotation = this.rotation - this.gyroPitch;
                    rawTilt = this.tilt - this.gyroYaw;
                }
                else
                if (this.landscape)
                {
                    rawRotation = this.rotation + this.gyroYaw;
                    rawTilt = this.tilt - this.gyroPitch;
                }
                else
                {
                    rawRotation = this.rotation - this.gyroYaw;
                    rawTilt = this.tilt + this.gyroPitch;
                }

                this.applyRotation("AG", rawRotation, rawTilt);
            }

            this.lastSensorTime = event.timestamp;
        }
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isTouching()
    {
        return this.touching;
    }

    /**
     * Always returns true, so the event counts as consumed even when disabled or null.
     */
    public boolean handleTouch(MotionEvent event)
    {
        if (event == null || !this.enabled)
            return true;

        float x, y;
        x = event.getX();
        y = event.getY();
        // Raw screen coordinates are needed for the edge test, because the view-relative x may be
        // offset.
        rawX = event.getRawX();

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // A negative duration makes a running fling or settle task stop on its next run,
                // since both check animDuration > 0.
                animDuration = -1;
                touching = true;
                moved = false;
                limitHit = false;

                if (flinging)
                {
                    handler.removeCallbacks(flingTask);
                    flinging = false;
                }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                touching = true;
            break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored after a second finger lands, until UP or CANCEL clears
                // multiTouch.
                if (multiTouch)
                    break;

                moved = true;

                // An edge hold starts at most once per gesture, because holdStart stays set until
                // the finger lifts.
                if (holdEnabled && !flinging && !holding && holdStart == Long.MAX_VALUE && isInEdge())
                {
                    handler.removeCallbacks(holdTask);
                    holdStart = System.currentTimeMillis();
                    holding = true;
                    handler.post(holdTask);
                }

                // Dragging 100 px right at 0.15 degrees per pixel lowers rotation by 15 degrees.
                if (!holding && !flinging)
                {
                    float dx = (x - lastX) * degreesPerPixel;
                    float dy = (y - lastY) * degreesPerPixel;
                    applyRotation("MV", rotation - dx, tilt - dy);
                }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // UP and CANCEL end the gesture the same way, including any edge hold.
                multiTouch = false;
                touching = false;
                moved = false;

                if (holdStart != Long.MAX_VALUE)
                {
                    holdStart = Long.MAX_VALUE;
                    handler.removeCallbacks(holdTask);
                    holding = false;
                }
            break;
        }

        // Also updated on DOWN, so the first MOVE measures from the touch-down point.
        lastX = x;
        lastY = y;
        return true;
    }

    public void setHoldEnabled(boolean holdEnabled)
    {
        this.holdEnabled = holdEnabled;
    }

    public boolean isFlinging()
    {
        return this.flinging;
    }

    /**
     * Lists the five action codes that handleTouch handles.
     */
    public boolean isKnownAction(int action)
    {
        return action == MotionEvent.ACTION_UP ||
               action == MotionEvent.ACTION_CANCEL ||
               action == MotionEvent.ACTION_MOVE ||
               action == MotionEvent.ACTION_DOWN ||
               action == MotionEvent.ACTION_POINTER_DOWN;
    }

    /**
     * Each call moves rotation by one degree while holding, increasing when forward is true.
     */
    public void stepHold()
    {
        if (holding)
        {
            if (forward)
                applyRotation("AT", rotation + 1, tilt);
            else
                applyRotation("AT", rotation - 1, tilt);
        }
    }

    public void setSensorEnabled(boolean sensorEnabled)
    {
        this.sensorEnabled = sensorEnabled;
    }

    /**
     * Starts only when no drag, fling or hold is active; it eases rotation and tilt back to zero
     * over 1000 ms.
     */
    public void startSettle()
    {
        if (!moved && !flinging && !holding)
        {
            rotating = true;
            animDuration = 1000;
            animStart = System.currentTimeMillis();
            // Moves rotation into [-180, 180] so the settle takes the shorter way: -270 becomes 90
            // and 270 becomes -90.
            if (rotation < -180)
                applyRotation("RT A", Math.abs(-360 - rotation), tilt);
            else
            if (rotation > 180)
                applyRotation("RT B", -(360 - rotation), tilt);

            startRotation = rotation;
            // The change is the negative of the start value, so the ease ends at zero; rotation 90
            // gives change -90.
            rotationChange = rotation < 0 ? Math.abs(rotation) : -Math.abs(rotation);

            startTilt = tilt;
            tiltChange = tilt < 0 ? Math.abs(tilt) : -Math.abs(tilt);

            handler.post(settleTask);
        }
    }

    /**
     * Synchronized on this controller; clears every flag and angle and cancels all three tasks.
     */
    public void reset()
    {
        synchronized (this)
        {
            this.sensorEnabled = false;
            handler.removeCallbacks(flingTask);
            handler.removeCallbacks(settleTask);
            handler.removeCallbacks(holdTask);
            touching = false;
            flinging = false;
            forward = false;
            limitHit = false;
            holding = false;
            rotating = false;
            moved = false;
            rotation = 0;
            tilt = 0;
            lastX = 0;
            lastY = 0;
            rawX = 0;
            startRotation = 0;
            rotationChange = 0;
            startTilt = 0;
            tiltChange = 0;
            animDuration = 0;
            animStart = 0;
            holdStart = Long.MAX_VALUE;
            lastSensorTime = 0;
        }
    }

    public void clearCallback()
    {
        this.callback = null;
    }

    public void recenter()
    {
        this.startSettle();
    }

    public float getRotation()
    {
        return this.rotation;
    }

    public float getTilt()
    {
        return this.tilt;
    }

    /**
     * Velocity arrives in pixels per second; dividing by 1000 and scaling gives degrees per
     * millisecond, so 2000 px/s at 0.15 degrees per pixel gives 0.3, and over 600 ms the fling
     * travels 0.5 × 0.3 × 600 = 90 degrees.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Flings during a settle, a multi-touch gesture or while disabled are consumed but do
        // nothing.
        if (rotating || multiTouch || e2 == null || e1 == null || !enabled)
            return true;

        flinging = true;
        animStart = System.currentTimeMillis();

        // Negated to match drag direction, where moving right lowers rotation.
        flingVelocityX = -(velocityX / 1000f * degreesPerPixel);
        flingVelocityY = -(velocityY / 1000f * degreesPerPixel);

        animDuration = 600;

        startRotation = rotation;
        startTilt = tilt;

        handler.post(flingTask);
        return true;
    }

    /**
     * Clears touch state so a tap does not block later gyroscope updates.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        if (event == null)
            return true;

        touching = false;
        moved = false;

        if (holding)
        {
            handler.removeCallbacks(holdTask);
            holding = false;
        }

        if (callback == null)
            return true;

        // A tap counts as inside when it is at or beyond both tapMinX and tapMinY.
        boolean inside = event.getX() >= tapMinX && event.getY() >= tapMinY;
        return inside ?
            callback.onTapInside() :
            callback.onTapOutside();
    }

    /**
     * Reposts itself while the finger stays in an edge band and calls onUpdate on each pass
     * without changing the angles.
     */
    private Runnable holdTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops once a settle or fling runs, the finger lifts or leaves the edge, or the hold
            // is cleared.
            if (rotating || flinging || !touching || !isInEdge() || holdStart == Long.MAX_VALUE)
            {
                holding = false;
                return;
            }

            holding = true;
            forward = rawX < edgeSize;

            if (callback != null)
                callback.onUpdate();

            handler.post(this);
        }
    };

    /**
     * Advances the fling one frame per post, computing each frame from the elapsed time, not by
     * adding steps.
     */
    private Runnable flingTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (animDuration > 0)
            {
                long now = System.currentTimeMillis();
                long elapsed = now - animStart;
                if (elapsed > animDuration)
                {
                    flinging = false;
                    return;
                }

                flinging = true;
                float rota = decelerate(elapsed, startRotation, animDuration, flingVelocityX);

                // Once tilt reaches the clamp, it stays there for the rest of the fling while
                // rotation continues.
                float tili = tilt;
                if (!limitHit)
                {
                    tili = decelerate(elapsed, startTilt, animDuration, flingVelocityY);
                    // Keeps the decelerated tilt inside (-90, 90) before clamping.
                    tili %= 90;

                    if (maxTilt > 0)
                        if (tili > maxTilt)
                        {
                            tili = maxTilt;
                            limitHit = true;
                        }
                        else
                        if (tili < -maxTilt)
                        {
                            tili = -maxTilt;
                            limitHit = true;
                        }
                }

                applyRotation("FL", rota, tili);
                handler.post(flingTask);
            }
            else
                flinging = false;
        }
    };

    /**
     * Eases rotation and tilt toward zero, then sets both to exactly zero when the duration ends.
     */
    private Runnable settleTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (animDuration > 0)
            {
                long now = System.currentTimeMillis();
                long elapsed = now - animStart;
                if (elapsed > animDuration)
                {
                    rotating = false;
                    applyRotation("RT", 0, 0);
                }
                else
                {
                    rotating = true;

                    float rota = rotation;
                    float tili = tilt;

                    if (rotation != 0)
                    {
                        rota = easeOut(elapsed, startRotation, rotationChange, animDuration);
                        // If the eased value has reached or passed zero, it is held at zero
                        // instead of going past it.
                        if (rotation < 0 && rota % 360 >= 0 || rotation > 0 && rota % 360 <= 0)
                            rota = 0;
                    }

                    if (tilt != 0)
                    {
                        tili = easeOut(elapsed, startTilt, tiltChange, animDuration);
                        if (tilt < 0 && tili % 90 >= 0 || tilt > 0 && tili % 90 <= 0)
                            tili = 0;
                    }

                    applyRotation("RT", rota, tili);
                    handler.post(settleTask);
                }
            }
            else
                rotating = false;
        }
    };
}
