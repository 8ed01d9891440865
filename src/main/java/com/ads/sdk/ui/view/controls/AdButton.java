/*
 * A sound button for video: its background switches between the style's off and on drawables.
 * While waving, it draws three white bars whose heights follow the playback progress passed to
 * onProgress. startWave and stopWave switch the mode, and each progress update repaints the bars.
 */
package com.ads.sdk.ui.view.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.a.d.p.c.layouts.DisplayModeProvider;
import com.a.d.p.c.layouts.PlaybackCallback;

/** The sound toggle of a video card: its on or off icon, with bars that move while the wave runs. */
public class AdButton extends View implements PlaybackCallback {

    /** Sizes and images of the button. */
    public interface Style {
        int getWaveHeight();

        int getMarginLeft();

        int getMarginTop();

        int getLongBarMinHeight();

        int getLongBarMaxHeight();

        int getLongBarWidth();

        int getLongBarShadowSize();

        int getLongBarInnerMargin();

        Drawable getShadowTopDrawable();

        Drawable getShadowBottomDrawable();

        Drawable getOnDrawable();

        Drawable getOffDrawable();
    }

    private final Style style;
    private final Paint paint = new Paint();
    private boolean waving = false;
    private int position = 0;

    private AdButton(Context context, Style style) {
        super(context);
        this.style = style;
        paint.setColor(Color.WHITE);
        // Starts showing the off drawable, to match waving being false.
        setBackgroundDrawable(style.getOffDrawable());
    }

    public static AdButton create(Context context, Style style, RelativeLayout.LayoutParams params,
                                  DisplayModeProvider.DisplayMode mode) {
        AdButton button = new AdButton(context, style);
        button.setLayoutParams(params);
        button.setMinimumWidth(style.getWaveHeight());
        return button;
    }

    public void startWave() {
        waving = true;
        setBackgroundDrawable(style.getOnDrawable());
        invalidate();
    }

    public void stopWave() {
        waving = false;
        setBackgroundDrawable(style.getOffDrawable());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!waving) {
            return;
        }
        // Bars vary between the minimum and maximum heights; a range of zero or less leaves all
        // three at the minimum.
        int range = style.getLongBarMaxHeight() - style.getLongBarMinHeight();
        for (int i = 0; i < 3; i++) {
            // Extra height steps with progress in hundreds, offset by 7 per bar and wrapped into
            // 0..range. With min 6, max 30 (range 24) and progress 2500, the bars are 6 + 25 % 25
            // = 6, 6 + 32 % 25 = 13 and 6 + 39 % 25 = 20.
            int bar = style.getLongBarMinHeight() + (range > 0 ? (position / 100 + i * 7) % (range + 1) : 0);
            // Puts the middle bar's left edge at the view's center, with the other two one bar
            // width plus the inner margin to either side.
            int left = getWidth() / 2 + (i - 1) * (style.getLongBarWidth() + style.getLongBarInnerMargin());
            // Bars grow upward from the bottom edge.
            canvas.drawRect(left, getHeight() - bar, left + style.getLongBarWidth(), getHeight(), paint);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Progress is stored even while not waving, so the bars pick up the current phase when the
        // wave starts.
        position = progress;
        invalidate();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void release() {
    }
}
