/*
 * Draws a fixed-size ring and a filled pie wedge from the heading, sweep and rotating fields,
 * which the setters change. The setters don't call invalidate, so the owner must invalidate the
 * view before a change shows.
 */
package com.welridor.rotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A compass dial: the wedge of the field of view (sweep degrees wide) at the current heading.
 * The wedge is brighter while the panorama is turning.
 */
public class CompassView extends View {

    private final int size;
    private float sweep;
    private float heading = 0f;
    private boolean rotating = false;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wedgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CompassView(Context context, float sweep, int size) {
        super(context);
        this.sweep = sweep;
        this.size = size;
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is a twentieth of the size, at least 1: size 40 gives 2, and size 15 gives 0,
        // raised to 1.
        ringPaint.setStrokeWidth(Math.max(1, size / 20));
        ringPaint.setColor(Color.WHITE);
        wedgePaint.setColor(Color.WHITE);
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setRotating(boolean rotating) {
        this.rotating = rotating;
    }

    public void setSweep(float sweep) {
        this.sweep = sweep;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry comes from size, not the measured width. Example: heading 90 with sweep 60
        // starts the arc at -30 degrees and sweeps to 30, centred on canvas angle 0, the
        // right-hand side.
        float inset = ringPaint.getStrokeWidth();
        oval.set(inset, inset, size - inset, size - inset);
        canvas.drawOval(oval, ringPaint);
        wedgePaint.setAlpha(rotating ? 220 : 140);
        // 0 degrees points up; the wedge is centred on the heading.
        canvas.drawArc(oval, -90f + heading - sweep / 2, sweep, true, wedgePaint);
    }
}
