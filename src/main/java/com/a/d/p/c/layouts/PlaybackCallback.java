/*
 * Playback hooks that ImageAdView feeds progress to and pauses on detach.
 */
package com.a.d.p.c.layouts;

public interface PlaybackCallback {

    public void pause();

    public void resume();

    public void onProgress(int progress);

    public void release();
}
