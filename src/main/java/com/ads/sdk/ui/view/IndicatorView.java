/*
 * Draws a ring and a count of seconds, both driven by a ValueAnimator that runs progress from 0 to
 * 1 over duration. play starts that animator afresh, and stop cancels it and resets progress to 0.
 * Only an animation that ends without being cancelled clears pending, starts the alpha fade and
 * calls the listener. setActive restores alpha and visibility, so a view that has faded out can
 * count down again.
 */
package com.ads.sdk.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A circular countdown shown before the panorama starts: the remaining seconds inside a ring
 * that closes over the duration. It stays pending until play runs it to the end, then fades out
 * and calls onComplete.
 */
public class IndicatorView extends View {

    public interface IndicatorListener {
        void onComplete();
    }

    private final int width;
    private final int height;
    private final long duration;
    /**
     * Zero by default, which makes the fade immediate.
     */
    private long animationDuration = 0;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private IndicatorListener listener = null;
    private ValueAnimator animator = null;
    /**
     * True until a countdown runs to its end; setActive sets it again.
     */
    private boolean pending = true;
    /**
     * The fraction of the countdown that has elapsed, 0 to 1, which onDraw reads.
     */
    private float progress = 0f;

    public IndicatorView(Context context, int width, int height, long duration) {
        super(context);
        this.width = width;
        this.height = height;
        this.duration = duration;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
    }

    public void setTextStrokeWidth(int strokeWidth) {
        textPaint.setStrokeWidth(strokeWidth);
    }

    public void setCircleStrokeWidth(int strokeWidth) {
        circlePaint.setStrokeWidth(strokeWidth);
    }

    public void setShadowSize(int size) {
        textPaint.setShadowLayer(size, 0, 0, Color.BLACK);
        circlePaint.setShadowLayer(size, 0, 0, Color.BLACK);
    }

    /** The fade-out once the countdown has run. */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setListener(IndicatorListener listener) {
        this.listener = listener;
    }

    /** Active: pending and shown again, from the start of the countdown. */
    public void setActive(boolean active) {
        // Stopping first means a countdown already running cannot finish and clear pending after
        // this call.
        stop();
        pending = active;
        // Undoes the fade left by a finished countdown.
        setAlpha(1f);
        setVisibility(active ? View.VISIBLE : View.GONE);
    }

    public boolean isPending() {
        return pending;
    }

    public void play() {
        // Cancelling the old animator first keeps two countdowns from driving progress at once.
        stop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel() also calls onAnimationEnd, so this flag keeps a stopped countdown from
            // counting as complete.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                pending = false;
                // The fade only makes the view transparent; its visibility stays as it was.
                animate().alpha(0f).setDuration(animationDuration);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resetting progress redraws the full ring and the full count of seconds.
        progress = 0f;
        invalidate();
    }

    public void release() {
        stop();
        // With the listener dropped, nothing can call back into its owner after release.
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by half the stroke plus one pixel, so the ring's stroke stays inside the square.
        float inset = circlePaint.getStrokeWidth() / 2 + 1;
        // Centers a square of the smaller side inside the width and height given to the
        // constructor, not the view's measured size.
        float size = Math.min(width, height);
        oval.set((width - size) / 2 + inset, (height - size) / 2 + inset,
                (width + size) / 2 - inset, (height + size) / 2 - inset);
        // Starts at the top and sweeps less as progress grows: at progress 0.25 the arc covers 270
        // degrees.
        canvas.drawArc(oval, -90f, 360f * (1f - progress), false, circlePaint);
        // Rounds up, so a 5000 ms countdown at progress 0.1 (4.5 s left) shows 5, and 0 appears
        // only at the end.
        long remaining = (long) Math.ceil(duration * (1f - progress) / 1000.0);
        // Subtracting the mean of descent and ascent centers the glyphs vertically, since ascent
        // is negative.
        canvas.drawText(String.valueOf(remaining), width / 2f,
                height / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
