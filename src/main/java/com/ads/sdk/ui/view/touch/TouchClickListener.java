package com.ads.sdk.ui.view.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into press feedback and clicks: a touch that ends within clickRange pixels of
 * where it went down is a click; one that moves farther is cancelled.
 */
public class TouchClickListener implements View.OnTouchListener {

    public interface ClickCallback {
        void onTouchDown(View view);
        void onTouchUp(View view);
        void onTouchCancel(View view);
        void onTouchMove(View view);
        void onClick(View view);
    }

    private final int clickRange;
    private ClickCallback callback;
    private float downX;
    private float downY;
    private boolean cancelled;

    public TouchClickListener(int clickRange, ClickCallback callback) {
        this.clickRange = clickRange;
        this.callback = callback;
    }

    public void release() {
        callback = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (callback == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                cancelled = false;
                callback.onTouchDown(view);
                break;
            case MotionEvent.ACTION_MOVE:
                if (cancelled) {
                    break;
                }
                if (Math.abs(event.getX() - downX) > clickRange || Math.abs(event.getY() - downY) > clickRange) {
                    cancelled = true;
                    callback.onTouchCancel(view);
                } else {
                    callback.onTouchMove(view);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!cancelled) {
                    callback.onTouchUp(view);
                    callback.onClick(view);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!cancelled) {
                    cancelled = true;
                    callback.onTouchCancel(view);
                }
                break;
        }
        return true;
    }
}
