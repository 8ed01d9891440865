package com.adsdk.core.ui.view.handler;

import android.os.SystemClock;

import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.PlaybackCallback;

/**
 * Adds up the time an ad is shown (the view ticks onProgress while shown and pauses on hide) and
 * calls the listener's onDismiss once, when the delay has passed.
 */
public class DismissTracker implements PlaybackCallback {
    private final long delay;
    private AdFactory.AdEventListener listener;
    private long shownTime = 0;
    private long lastTick = -1;

    private DismissTracker(long delay, AdFactory.AdEventListener listener) {
        this.delay = delay;
        this.listener = listener;
    }

    public static PlaybackCallback create(long delay, AdFactory.AdEventListener listener) {
        return new DismissTracker(delay, listener);
    }

    @Override
    public void pause() {
        lastTick = -1;
    }

    @Override
    public void resume() {
    }

    @Override
    public void onProgress(int progress) {
        long now = SystemClock.elapsedRealtime();
        if (lastTick != -1) {
            shownTime += now - lastTick;
        }
        lastTick = now;
        if (shownTime >= delay && listener != null) {
            AdFactory.AdEventListener dismissed = listener;
            listener = null;
            dismissed.onDismiss();
        }
    }

    @Override
    public void release() {
        listener = null;
    }
}
