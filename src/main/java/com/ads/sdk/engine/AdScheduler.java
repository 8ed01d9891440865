/*
 * Polls registered ad views on the main-thread handler every 100 ms and, within each group keyed
 * by style name, lets one ad play while pausing the others. addAd records a view, snapshots its
 * position and starts the timer, and removeAd stops the view and drops it. Each tick of
 * scheduleRunnable refreshes positions, picks the best ad by visible height or lower ad type
 * ordinal, and changes the playing ad only when no position moved since the previous tick.
 * Activity resume starts polling; activity pause marks the scheduler as background after one
 * second, so the next tick pauses everything. addAd, removeAd, refreshAll and each tick take lock.
 */
package com.ads.sdk.engine;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.EventDispatcher.EventListener;
import com.a.d.engine.EventDispatcher.EventType;
import com.ads.sdk.ui.view.AdPosition;
import com.a.d.p.c.layouts.BaseAdView;
import com.ads.util.AdLogger;
import com.ads.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdScheduler implements EventListener
{
    /**
     * Built on the context's main looper, so every tick runs on the UI thread; stays null for a
     * null context, and then addAd and onEvent do nothing.
     */
    private Handler handler = null;

    /**
     *  组
     *  组名和视频容器(帧,可见高度)
     *  注：
     *   组名：标识广告播放组，用于确定一个广告是否优于另一个广告进行播放。组名以广告样式名称命名。
     *   视频容器：用来刷新视频最新位置信息、是否可见等
     *  更新策略：
     *   定时刷新位置信息
     *  只刷新在组里的视频，所以视频显示播放以及位置变化时，需要将播放器加入组里，以便可以刷新和统一管理
     */
    private Map<String, List<BaseAdView>> groups = new HashMap<String, List<BaseAdView>>();
    /**
     * Holds at most one ad per group key; an entry is added when a tick picks a best ad, and it is
     * removed, with the view hidden, by stopPlaying or pauseGroup.
     */
    private Map<String, BaseAdView> playingAds = new HashMap<String, BaseAdView>();

    /**
     * True while a tick is posted or running, so addAd and resume never queue a second poll;
     * cleared when a tick stops rescheduling itself or throws.
     */
    private boolean timerRunning = false;
    /**
     * Starts true, so ticks before the first ACTIVITY_RESUME only pause everything and stop the
     * timer.
     */
    private boolean inBackground = true;
    /**
     * When false, addAd, removeAd and onEvent ignore calls, and the next tick pauses all ads.
     */
    private boolean enabled = true;
    private Object lock = new Object();

    /**
     * Iteration state used only inside a single tick.
     */
    private Iterator<String> groupIterator = null;
    private String currentGroup = null;

    /**
     * Debug logs in a tick are printed at most once every 1.5 seconds.
     */
    private long lastLogTime = 0;

    /**
     * 上次的位置缓存
     */
    private Map<Integer, AdPosition> lastPositions = new HashMap<Integer, AdPosition>();

    /**
     * A null context leaves handler null, which turns scheduling off.
     */
    public AdScheduler(Context context) {
        if(context!=null){
            handler = new Handler(context.getMainLooper());
        }
    }

    /**
     * Returns null when the group has no playing ad.
     */
    private BaseAdView getPlayingAd(String group) {
        BaseAdView ret = null;
        if(playingAds.containsKey(group)) {
            ret = playingAds.get(group);
        }
        return ret;
    }

    /**
     * Acts only when the group's playing ad has this instance id, so removing an ad that isn't
     * playing leaves the current player alone.
     */
    private void stopPlaying(String group, int id) {
        if(playingAds.containsKey(group) && playingAds.get(group).getInstanceId() == id) {
            if(AdConfig.DEBUG) {
                AdLogger.warn("pause ["+ playingAds.get(group).getInstanceId() + "] [" + id + "]");
            }
            // stop and remove pre media view
            playingAds.get(group).hide();
            playingAds.remove(group);
        }
    }

    /**
     * Passes each playing ad's style name, and depends on it matching the key the ad was stored
     * under, which is the style name addAd used.
     */
    private void pauseAll() {
        // 遍历副本,pauseGroup会从playingAds中移除
        Iterator<String> iter = new ArrayList<String>(playingAds.keySet()).iterator();
        while(iter.hasNext()) {
            pauseGroup(playingAds.get(iter.next()).getStyleName());
        }
    }

    /**
     * Hides whichever ad plays in the group, whatever its id.
     */
    private void pauseGroup(String group) {
        if(playingAds.containsKey(group)) {
            // stop and remove pre media view
            playingAds.get(group).hide();
            playingAds.remove(group);
        }
    }

    /**
     * 刷新当前广告的位置
     *
     * @param ad 广告媒体层
     * @return 位置信息,视图不存在时为null
     */
    private AdPosition snapshotPosition(final BaseAdView ad) {
        // Returns null for a null ad or one without a video container; in the latter case it also
        // clears the ad's view info, so a tick skips that ad.
        AdPosition ret = null;
        if(ad!=null) {
            ret = new AdPosition();
            Rect rect = new Rect();
            View container = ad.getVideoContainer();
            if(container==null) {
                ad.setViewInfo(null);
                ret = null;
            } else {
                // 广告层可见区域及可见高度
                container.getGlobalVisibleRect(rect);
                ret.visibleRect = rect;
                ret.visibleHeight = ViewUtils.getVisibleHeight(container);
                ad.setViewInfo(ret);
            }
        }
        return ret;
    }

    /**
     * 初始化所有广告的显示状态
     */
    private void refreshAll() {
        synchronized (lock) {
            Iterator<String> iter = groups.keySet().iterator();
            while(iter.hasNext()) {
                List<BaseAdView> ads = groups.get(iter.next());
                int size = ads.size();
                for(int i = 0; i < size; i++){
                    ads.get(i).markInvisible();
                }
            }
        }
    }

    /**
     * 刷新当前组的广告视图信息
     * @param group 要刷新的组
     */
    private void refreshGroup(String group) {
        // Each snapshot is stored on the ad through setViewInfo, and the tick reads it back with
        // getViewInfo.
        if(groups.containsKey(group)) {
            // 刷新当前组最新的视图信息
            List<BaseAdView> ads = groups.get(group);
            int size = ads.size();
            for(int i = 0; i < size; i++){
                snapshotPosition(ads.get(i));
            }
        }
    }

    /**
     *  切换到后台
     */
    Runnable backgroundRunnable = new Runnable()
    {
        // Posted one second after ACTIVITY_PAUSE unless a resume cancels it; the next tick then
        // sees inBackground and pauses every group.
        @Override
        public void run() {
            inBackground = true;
            refreshAll();
        }
    };

    /**
     * 事件类型
     */
    private final  EventType[] events = new EventType[]{
        EventType.ACTIVITY_RESUME,
        EventType.ACTIVITY_PAUSE,
    };
    /**
     * 定时器
     *  根据广告的位置信息,确定广告播放权和停止
     */
    private Runnable scheduleRunnable = new Runnable()
    {
        // One scheduling pass over all groups; it reposts itself every 100 ms while some group has
        // ads and the app is in the foreground.
        @Override
        public void run() {
            synchronized (lock) {
                try{
                    boolean print = false;
                    // 限制日志打印频率
                    if(AdConfig.DEBUG && Math.abs(System.currentTimeMillis() - lastLogTime) > 1500) {
                        print = true;
                    }
                    if(print) {
                        lastLogTime = System.currentTimeMillis();
                    }
                    // This branch does not repost, so polling stays off until addAd or
                    // ACTIVITY_RESUME starts it again.
                    if(!enabled || handler == null || inBackground) {
                        if(AdConfig.DEBUG) {
                            AdLogger.warn("pauseAll [" + enabled + "] [" + inBackground + "]");
                        }
                        timerRunning = false;

                        pauseAll();

                    } else {
                        // Set only by a non-empty group, so when every group is empty the timer
                        // stops.
                        boolean needRefresh = false;
                        groupIterator = groups.keySet().iterator();

                        if(print) {
                            AdLogger.warn("group size=[" + groups.size() + "]");
                        }

                        while (groupIterator.hasNext()) {
                            // 暂停播放不合适的广告
                            currentGroup = groupIterator.next();
                            List<BaseAdView> list = groups.get(currentGroup);
                            int size = list.size();
                            BaseAdView bestAd = null;
                            BaseAdView ad = null;

                            if(print) {
                                AdLogger.warn("group[" + currentGroup +"] size=[" + size + "]");
                            }

                            if(size > 0) {
                                needRefresh = true;
                                // 定位更新
                                refreshGroup(currentGroup);
                                // 位置是否稳定
                                boolean flag = true;

                                // 判断找到最佳广告
                                for (int i = size - 1; i >= 0; i--) {
                                    // 倒序遍历,确定播放权
                                    ad = list.get(i);
                                    // Ads without view info are neither candidates nor paused
                                    // here, and their last position is left as it was.
                                    if(ad.getViewInfo() == null) {
                                        continue;
                                    }

                                    // 播放中广告位置信息变化
                                    if(flag && lastPositions.containsKey(ad.getInstanceId()) && !lastPositions.get(ad.getInstanceId()).equals(ad.getViewInfo())) {
                                        // Any ad whose position differs, by equals, from the
                                        // previous tick clears flag; the playing ad is then left
                                        // unchanged until layout stops moving, for example while
                                        // scrolling.
                                        flag = false;
                                    }

                                    // A candidate replaces bestAd when it is taller on screen or
                                    // has a lower type ordinal; either test alone suffices.
                                    // Example: the loop starts from the end and sees B (height
                                    // 200, ordinal 2), then A (height 300, ordinal 1); A wins on
                                    // height. With B (200, ordinal 0) and A (100, ordinal 1), B
                                    // stays. On a full tie the later-indexed ad, seen first, is
                                    // kept.
                                    if(ad.isAutoPlay() && (ad.isReadyToDisplay())) {
                                        // 比较可见高度和AdType
                                        if(bestAd == null
                                                || bestAd.getViewInfo() == null
                                                || bestAd.getViewInfo().visibleHeight < ad.getViewInfo().visibleHeight   // 可见高度
                                                || bestAd.getAdTypeOrdinal() > ad.getAdTypeOrdinal()) {
                                            if(print && bestAd!=null && bestAd.getViewInfo()!=null) {
                                                if (bestAd.getViewInfo().visibleHeight < ad.getViewInfo().visibleHeight) {
                                                    AdLogger.warn("group[" + currentGroup + "] change from=[" + bestAd.getInstanceId() + "][" + bestAd.getViewInfo().visibleHeight + "] to [" + ad.getInstanceId() + "][" + ad.getViewInfo().visibleHeight + "]");
                                                } else {
                                                    AdLogger.warn("group[" + currentGroup + "] change from=[" + bestAd.getInstanceId() + "][" + bestAd.getAdTypeOrdinal() + "] to [" + ad.getInstanceId() + "][" + ad.getAdTypeOrdinal() + "]");
                                                }
                                            }
                                            bestAd = ad;
                                        }
                                    } else {
                                        // pause Playing Ad
                                        if(print) {
                                            AdLogger.warn("group[" + currentGroup + "] ad=[" + ad.getInstanceId() + "] stop");
                                        }
                                        // Ads that are not autoplay or not ready stop rendering on
                                        // every tick.
                                        ad.pauseRender();
                                    }
                                }

                                // 播放或停止广告
                                if(flag) {
                                    // Only reached when every position held still since the
                                    // previous tick.
                                    if(bestAd!=null) {
                                        if(print) {
                                            AdLogger.warn("group[" + currentGroup +"], playAd=[" + bestAd.getInstanceId() + "] isStarted["+bestAd.isAttached()+"]");
                                        }
                                        BaseAdView playingAd = getPlayingAd(currentGroup);
                                        // group中满足显示条件的广告发生了改变
                                        if(playingAd!=null && !playingAd.equals(bestAd)) {
                                            // The best ad changed, so the old one is hidden and
                                            // its playingAds entry is removed, which lets the put
                                            // below store the new ad.
                                            stopPlaying(currentGroup, playingAd.getInstanceId());
                                        }

                                        if(!playingAds.containsKey(currentGroup)) {
                                            playingAds.put(currentGroup, bestAd);
                                        }

                                        // show is called only once per attachment; later ticks
                                        // leave an attached ad alone.
                                        if(!bestAd.isAttached()) {
                                            bestAd.show();
                                        }
                                    } else {
                                        // 没有可播放的,pause
                                        if(print) {
                                            AdLogger.warn("group[" + currentGroup + "], pause");
                                        }

                                        // The group has ads but none is playable, so its player is
                                        // hidden.
                                        pauseGroup(currentGroup);

                                    }
                                }

                                 // This runs even while positions are moving, so the current best
                                 // ad keeps rendering although the player switch is put off.
                                 if (bestAd!=null) {
                                     // 不管有没有播放，至少恢复一个广告的渲染播放
                                     bestAd.resumeRender();
                                }

                                // 记录广告最新的位置信息，统一处理位置信息
                                for(int i = 0; i < size; i++) {
                                    // A second pass after selection: visibility flags and stored
                                    // positions are updated only after the stability check has
                                    // read the old positions.
                                    ad = list.get(i);
                                    if(ad.getViewInfo() == null) {
                                        continue;
                                    }
                                    // An ad counts as visible only if it is playable and at least
                                    // one pixel of its height shows.
                                    if(ad.isPlayable() && ad.getViewInfo().visibleHeight > 0) {
                                        ad.markVisible();
                                    } else {
                                        ad.markInvisible();
                                    }
                                    // Stored for the next tick's stability comparison.
                                    lastPositions.put(ad.getInstanceId(), ad.getViewInfo());
                                }
                            } else {
                                if(print) {
                                    AdLogger.warn("pause group[" + currentGroup + "]");
                                }
                                // A group can be empty here because the empty list stays in groups
                                // until removeAd drops it.
                                pauseGroup(currentGroup);
                            }
                        }// end while

                        if(print) {
                            AdLogger.warn("size=" + groups.size());
                        }
                        // 如果还在刷新，一直保持定时
                        if(needRefresh && !inBackground) {
                            // Polling continues at 100 ms intervals while timerRunning stays true.
                            handler.postDelayed(scheduleRunnable, 100);
                        } else {
                            timerRunning = false;

                            if(AdConfig.DEBUG) {
                                AdLogger.warn("stop "+needRefresh + " " + inBackground);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // 抛了异常,停止调度
                    timerRunning = false;
                    // The exception ends polling with timerRunning false, so the next addAd or
                    // resume restarts it.
                    AdLogger.error(ex);
                }
            }
        }
    };

    @Override
    public List<EventType> getEventTypes() {
        // The scheduler receives only activity resume and pause events.
        return Arrays.asList(events);
    }

    @Override
    public void onEvent(Bundle data) {
        if(enabled) {
            // The bundle's "type" int is used as an index into EventType.values(), so a value out
            // of range throws.
            EventType type = EventType.values()[data.getInt("type")];
            if(type == EventType.ACTIVITY_RESUME) {
                if(AdConfig.DEBUG) {
                    AdLogger.warn("ACTIVITY_RESUME [" + inBackground + "]");
                }
                if(handler!=null) {
                    // Cancels a pending background switch, so a pause followed by a resume within
                    // one second never pauses the ads.
                    handler.removeCallbacks(backgroundRunnable);
                    inBackground = false;
                    // 恢复轮询
                    if(!timerRunning) {
                        timerRunning = true;
                        handler.postDelayed(scheduleRunnable, 100);
                    }
                }
            } else if(type == EventType.ACTIVITY_PAUSE) {
                if(AdConfig.DEBUG) {
                    AdLogger.warn("ACTIVITY_PAUSE [" + inBackground + "]");
                }
                // 进入后台，暂停轮询
                if(handler!=null) {
                    // The one-second delay lets a quick resume, such as a brief dialog, cancel the
                    // switch.
                    handler.postDelayed(backgroundRunnable, 1000);
                }
            }
        }
    }

    /**
     * 将播放器加入到组中，以便策略模块刷新广告信息
     * 参与广告播放管理
     */
    public void addAd(BaseAdView ad) {
        // Does nothing when the scheduler is disabled or has no handler.
        if(enabled && handler!=null){
            synchronized (lock){
                // 自定义的,key为style.name
                String styleName = ad.getStyleName();
                List<BaseAdView> list = null;
                // 当前组容器存在
                if(groups.containsKey(styleName)) {
                    list = groups.get(styleName);
                    // 广告已经加入过组内,重复请求
                    if(list.indexOf(ad) != -1) {
                        // indexOf compares with equals, so adding the same view twice keeps one
                        // entry and leaves its position untouched.
                        return;
                    }
                } else {
                    list = new ArrayList<BaseAdView>();
                    groups.put(styleName, list);
                }

                // Snapshots before the first tick, so the first stability check compares against
                // the position at add time.
                AdPosition info = snapshotPosition(ad);
                // 广告入组
                list.add(ad);
                if(AdConfig.DEBUG) {
                    AdLogger.warn("add ["+ ad.getInstanceId() + "] " + timerRunning);
                }

                // 加入轮询
                if(info!=null) {
                    // A view with no container gets no stored position, and its first later
                    // snapshot can't mark the group as moving.
                    lastPositions.put(ad.getInstanceId(), info);
                } else {
                    lastPositions.remove(ad.getInstanceId());
                }

                // Starts polling if it is stopped; the first tick runs 100 ms later.
                if(!timerRunning) {
                    timerRunning = true;
                    handler.postDelayed(scheduleRunnable, 100);
                }
            }
        }
    }

    /**
     * Only sets the flag; a running timer pauses all ads on its next tick.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * 销毁广告，从组中移除
     */
    public void removeAd(BaseAdView ad) {
        // Ignored while disabled, which leaves the ad grouped and possibly playing.
        if(enabled){
            synchronized (lock){
                String styleName = ad.getStyleName();
                // 播放中的广告，不播放
                stopPlaying(styleName, ad.getInstanceId());

                if(groups.containsKey(styleName)) {
                    List<BaseAdView> list = groups.get(styleName);
                    // remove uses equals, like the duplicate check in addAd.
                    list.remove(ad);
                    if(AdConfig.DEBUG) {
                        AdLogger.warn("remove ["+ ad.getInstanceId() + "]");
                    }
                    // Empty groups are dropped, so a tick stops counting them toward needRefresh.
                    if(list.size() == 0) {
                        groups.remove(styleName);
                    }
                }
                lastPositions.remove(ad.getInstanceId());
                // Marks the ad invisible even when it was not in any group.
                ad.markInvisible();
            }
        }
    }

    // 调试代码
    @Override
    public String toString() {
        // Debug dump of timer, background, playing ads and every grouped ad with its view info.
        StringBuilder str = new StringBuilder();
        str.append("=====================").append("\n");
        str.append("mIsTimerRunning[").append(timerRunning).append("]").append("\n");
        str.append("background     [").append(inBackground).append("]").append("\n");
        if(playingAds!=null){
            str.append("PlayingAd :    [").append("\n");
            Iterator<String> iter = playingAds.keySet().iterator();
            while (iter.hasNext()) {
                BaseAdView ad = playingAds.get(iter.next());
                str.append("\t").append(ad).append(ad.getViewInfo()).append("\n");
            }
            str.append("]").append("\n");
        }
        str.append("size           ["+groups.size()+"]").append("\n");

        if(groups.size() > 0) {
            str.append("[").append("\n");
            Iterator<String> iter = groups.keySet().iterator();
            while (iter.hasNext()) {
                List<BaseAdView> list = groups.get(iter.next());
                int size = list.size();
                for(int i = 0; i < size; i++) {
                    BaseAdView ad = list.get(i);
                    // inParent is true only when the ad's video container exists and reports
                    // itself attached.
                    str.append("\t").append(ad).append("inParent["+(ad.getVideoContainer()!=null && ad.getVideoContainer().isAttached())+"]").append(ad.getViewInfo()).append("\n");
                }
            }
            str.append("]").append("\n");
        }
        str.append("=====================").append("\n");
        return str.toString();
    }

}
