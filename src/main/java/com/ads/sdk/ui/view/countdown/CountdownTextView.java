package com.ads.sdk.ui.view.countdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.a.d.p.c.layouts.PlaybackCallback;

/** Draws the seconds left of the video, (duration - position) / 1000, fed by onProgress. */
public class CountdownTextView extends View implements PlaybackCallback {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int duration;
    private int position = 0;

    public CountdownTextView(Context context, int duration, int textSize) {
        super(context);
        this.duration = duration;
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
    }

    public void setDuration(int duration) {
        this.duration = duration;
        invalidate();
    }

    public void setTextAlign(Paint.Align align) {
        paint.setTextAlign(align);
        invalidate();
    }

    String getText() {
        return String.valueOf(Math.max(0, duration - position) / 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = paint.getTextAlign() == Paint.Align.RIGHT ? getWidth()
                : paint.getTextAlign() == Paint.Align.CENTER ? getWidth() / 2f : 0;
        canvas.drawText(getText(), x, paint.getTextSize(), paint);
    }

    @Override
    public void onProgress(int progress) {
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
