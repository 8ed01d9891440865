/*
 * Reports playback position to the listener at most once per whole second, skipping positions
 * beyond the known duration; start and end events are sent by separate methods.
 */
package com.a.d.imagecache;

import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.PlaybackCallback;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VideoAsset;

/**
 * 视频播放进度跟踪处理工具
 * 
 *
 */
public class VideoProgressTracker implements PlaybackCallback {
    private AdFactory.AdEventListener listener = null;
    /**
     * Progress is reported only while position is at most the duration.
     */
    private int duration = 0;
    /**
     * -1 matches no real second, so the first onProgress after creation or pause always counts.
     */
    private int lastSecond = -1;

    public static VideoProgressTracker create(AdSlot slot, AdFactory.AdEventListener listener) {
        int duration = 0;
        if (slot.hasAsset(AssetType.VIDEO)) {
            // 0 without a video asset, so only positions at or below 0 are reported until
            // setDuration or resetOffset supplies one.
            duration = ((VideoAsset)slot.getAsset(AssetType.VIDEO)).getDuration();
        }

        VideoProgressTracker tracker = new VideoProgressTracker(duration, listener);
        return tracker;
    }

    public VideoProgressTracker(int duration, AdFactory.AdEventListener listener) {
        this.duration = duration;
        this.listener = listener;
    }

    @Override
    public void pause() {
        // Forgets the last second, so the next progress call reports even within the same second.
        lastSecond = -1;
    }
    
    @Override
    public void resume() {}
    
    @Override
    public void release() {}

    public void notifyStart() {
        if(listener != null){
            listener.onVideoStart();
        }
    }
    
    public void setDuration(int duration) {
        this.duration = duration;
    }
    

    public void notifyEnd() {
        if(listener != null){
            listener.onVideoEnd();
        }
    }
    
    public void resetOffset(int offset) {
        // Replaces the duration, the same as setDuration.
        this.duration = offset;
    }

    @Override
    public void onProgress(int position) {
        if (listener == null) { return; }
        // 每秒最多通知一次
        int second = position / 1000;
        if (lastSecond != second) {
            lastSecond = second;
            // Positions past the duration send nothing but still use up that second.
            if (duration >= position) {
                listener.onVideoProgress(duration, position);
            }
        }
    }
}
