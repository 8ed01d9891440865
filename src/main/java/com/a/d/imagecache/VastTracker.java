/*
 * Turns player callbacks into VAST tracking events for an AdEventListener. Start, quartile,
 * completion and rewind events are each sent at most once, until onPause clears every flag and the
 * reported post set. Quartile offsets come from the slot's video duration at creation and are
 * recomputed by onProgress; onVolume compares the position with them and also sends progress post
 * URLs whose offset has been reached, in array order. After onSkip marks completion, most
 * callbacks do nothing; with isInteractive set, start, quartile and completion events are not
 * sent, but post URLs still are.
 */
package com.a.d.imagecache;

import com.ad.stream.event.EventType;
import com.lannetro.cache.AdPlaybackTracker;
import com.a.d.p.c.layouts.AdFactory;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.action.Action;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VideoAsset;
import com.ads.util.AdLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * 视频播放跟踪处理工具
 * 
 *
 */
public class VastTracker implements AdPlaybackTracker.VideoTrackerListener {
    private AdFactory.AdEventListener listener = null;
    /**
     * Indices into posts already handled, including those with blank URLs; they always form 0 to
     * size-1, so size() is the next index to examine.
     */
    private Set<Integer> reportedUrls = new HashSet<Integer>();
    private JSONArray posts = null;
    /**
     * Returned by isActive; onPause resets it to false.
     */
    private boolean muted = false;
    private boolean startSent = false;
    /**
     * Positions, in the duration's units, past which each quartile fires; all 0 without a video
     * asset, so any position above 0 fires all three at once.
     */
    private int quartile1Offset;
    private int midpointOffset;
    private int quartile3Offset;
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;
    private boolean completed = false;
    private boolean rewindSent = false;
    private boolean allPostsSent = false;
    private boolean isInteractive = false;

    /**
     * Progress posts come from the slot's PROGRESS action for any asset; a slot without one gives
     * null posts and no URLs are sent.
     */
    public static VastTracker create(AdSlot slot, AdFactory.AdEventListener listener, boolean isInteractive) {
        Action progressAction = slot.getAction("*", EventType.PROGRESS);
        int duration = 0;
        if (slot.hasAsset(AssetType.VIDEO)) {
            duration = ((VideoAsset)slot.getAsset(AssetType.VIDEO)).getDuration();
        }

        VastTracker tracker = new VastTracker(duration, listener, progressAction != null ? progressAction.getPosts() : null);
        tracker.isInteractive = isInteractive;
        return tracker;
    }

    public VastTracker(int duration, AdFactory.AdEventListener listener, JSONArray posts) {
        // Integer division, e.g. duration 30000 gives 7500, 15000 and 22500.
        quartile1Offset = duration / 4;
        midpointOffset = duration / 2;
        quartile3Offset = duration * 3 / 4;
        this.listener = listener;
        this.posts = posts;
    }

    @Override
    public void onStart() {
        //检查重置开始
        if (!completed && !rewindSent) {
            rewindSent = true;
            if (listener != null) {
                listener.onVastRewind();
            }
        }
    }
    
    /**
     * 更新视频总时间
     * @param duration
     */
    @Override
    public void onProgress(int duration) {
        //更新视频总时间
        quartile1Offset = duration / 4;
        // Only offsets change; quartiles already sent stay sent even if the new offsets lie beyond
        // the current position.
        midpointOffset = duration / 2;
        quartile3Offset = duration * 3 / 4;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void onPause() {
        // With every flag and the reported posts cleared, a later play reports all events again
        // from the beginning.
        muted = false;
        startSent = false;
        firstQuartileSent = false;
        midpointSent = false;
        thirdQuartileSent = false;
        completed = false;
        rewindSent = false ;
        allPostsSent = false;
        reportedUrls.clear();
    }

    @Override
    public void onEnd(int position) {
        // The start event is sent from this callback, once, and skipped after completion or for
        // interactive ads.
        if (completed) {return;}
        if (!isInteractive) {
            if (!startSent) {
                notifyStart();
                startSent = true;
            }
        }
    }
    
    @Override
    public boolean isActive() {
        return muted;
    }

    @Override
    public void onVolume(int position) {
        if (completed) {return;}
        if (!isInteractive) {
            // Strictly greater: with offset 7500, position 7500 sends nothing and 7501 fires; a
            // jump past several offsets fires each in the same call.
            if (position > quartile1Offset && !firstQuartileSent) {
                notifyFirstQuartile();
                firstQuartileSent = true;
            }
            
            if (position > midpointOffset && !midpointSent) {
                notifyMidpoint();
                midpointSent = true;
            }
            
            if (position > quartile3Offset && !thirdQuartileSent) {
                notifyThirdQuartile();
                thirdQuartileSent = true;
            }
        }
        
        // Posts are checked for interactive ads too.
        if (posts != null && posts.length() > 0 && !allPostsSent) {
            try {
                int index = reportedUrls.size();
                ArrayList<String> urls = new ArrayList<String>();
                for (int i = index; i < posts.length(); i++) {
                    boolean reported = reportedUrls.contains(i);
                    if (!reported) {
                        //不要触发超出播放位置
                        long offset = posts.getJSONObject(i).optLong("offset");
                        // Stops at the first post not yet reached, so later posts wait even with
                        // smaller offsets: offsets 0, 5000, 3000 at position 4000 send only the
                        // first.
                        if (position < offset) {break;}
                        
                        // Marked before the URL check, so a blank URL is used up without being
                        // sent.
                        reportedUrls.add(i);
                        String url = posts.getJSONObject(i).optString("url");
                        if (url != null && !url.trim().isEmpty()) {
                            urls.add(url);
                        }
                    }
                }
                
                // All URLs reached in this call go out in one listener call.
                if (listener != null && urls.size() > 0) {
                    listener.onVastVideoProgress(urls);
                }
                
                // E.g. posts at offsets 0, 5000, 10000: position 6000 reports two, 12000 the
                // third, and this block is then skipped.
                if (reportedUrls.size() == posts.length()) {
                    allPostsSent = true;
                }
            } catch (Exception e) {
                AdLogger.error(e);
            }
        }
    }

    @Override
    public void onSkip(int position) {
        // For interactive ads completed stays false, so post URLs and the fullscreen and exit
        // events keep firing after a skip.
        if (completed) { return; }
        if (!isInteractive) {
            if (!completed) {
                notifyComplete();
                completed = true;
            }
        }
    }

    @Override
    public void onFullscreen(int position){
        // Fullscreen reports a pause and exit a resume, both only before completion.
        if(!completed && listener != null){
            listener.onVastVideoPause();
        }
    }
    
    @Override
    public void onExit(int position){
        if(!completed && listener != null){
            listener.onVastVideoResume();
        }
    }

    public void notifyStart() {
        if(listener != null){
            listener.onVastVideoStart();
        }
    }
    
    public void notifyFirstQuartile() {
        if(listener != null){
            listener.onVastVideoFirstQuartile();
        }
    }
    
    public void notifyMidpoint() {
        if(listener != null){
            listener.onVastVideoMidpoint();
        }
    }
    
    public void notifyThirdQuartile() {
        if(listener != null){
            listener.onVastVideoThirdQuartile();
        }
    }
    
    public void notifyComplete() {
        if(listener != null){
            listener.onVastVideoComplete();
        }
    }
}
