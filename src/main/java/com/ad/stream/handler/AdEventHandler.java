/*
 * Handles ad-related messages from the SDK core's dispatcher. handleMessage reads an ordinal from
 * the bundle's type key and routes it to one of five handlers: ad events, ad requests, flying-ad
 * requests, ad removal and video views. Ad requests are reported and counted per serving group in
 * an in-memory map, which a delayed task swaps out about a minute after the first count, merges
 * into AdConfig and saves. Ad events and video views go to the first-party and third-party
 * senders, update the store on impressions and clicks, then run the event's response action with a
 * tracking context. Ad removal clears the cache after a ten-second delay.
 */
package com.ad.stream.handler;

import android.os.Bundle;
import android.os.Message;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ad.stream.event.EventBundle;
import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSettings;
import com.ads.sdk.model.action.Action;
import com.ad.stream.tracking.TrackingContext;
import com.ad.stream.tracking.TrackingHelper;
import com.ad.stream.tracking.TrackingPayload;
import com.ads.util.AdLogger;
import com.ad.stream.util.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdEventHandler implements SdkCore.MessageHandler {

    private SdkCore core = null;

    /**
     * Impression counts keyed by serving group key, looked up through placementIds, not by
     * placement; the flush task replaces the whole map instance under this object's monitor.
     */
    private Map<String, Integer> impressionCounts = null;
    /**
     * Caches placement to serving group key, filled lazily on the first count and never evicted; a
     * placement absent from the settings is not cached, so it is looked up again on every count.
     */
    private Map<String, String> placementIds = null;
    /**
     * Set while a cache-clear task is posted, so further removals inside that window post no extra
     * task.
     */
    private boolean removePending = false;
    /**
     * Set while a flush task is posted; counts arriving meanwhile go into the map that the pending
     * flush will take.
     */
    private boolean flushPending = false;

    private Object lock = null;

    /**
     * One minute, the delay between the first count and the merge of counts into the config.
     */
    private final long flushDelayMs = 60 * 1000;
    /**
     * Ten seconds, the delay between an ad removal and the cache clear.
     */
    private final long resetDelayMs = 10 * 1000;

    private ConcurrentHashMap<String, Boolean> trackedAds = null;

    public AdEventHandler(SdkCore core) {
        this.core = core;
        this.impressionCounts = new HashMap<String, Integer>();
        this.placementIds = new HashMap<>();
        this.lock = new Object();
        this.trackedAds = new ConcurrentHashMap();
    }

    private void onAdRemove(Bundle data) {
        // Only the first removal in a window posts a task; e.g. removals at 0 s and 4 s clear the
        // cache once at 10 s, and a removal at 12 s posts a new clear for 22 s.
        if (!removePending) {
            removePending = true;
            core.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    core.getCacheManager().clear();
                    // Reset after the clear, so a later removal posts a new task.
                    removePending = false;
                }
            }, resetDelayMs);
        }
    }

    /**
     * @return true if the associated event is countable
     */
    private boolean isCountable(EventType eventType) {
        // Returns false for click tracking, playback and error events, so onAdEvent reports only
        // the other types, such as IMPRESSION and CLICK.
        switch (eventType) {
            case CLICK_TRACKING:
            case START:
            case FIRST_QUARTILE:
            case MIDPOINT:
            case THIRD_QUARTILE:
            case COMPLETE:
            case SKIP:
            case REWIND:
            case PROGRESS:
            case PAUSE:
            case RESUME:
            case AD_ERROR:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reports the request with every field read from the bundle, then counts it for the
     * placement's serving group; missing int and long keys read as 0.
     */
    private void onAdRequest(Bundle data) {
        String token = data.getString("token");
        String placement = data.getString("placement");
        int place = data.getInt("place");
        int result = data.getInt("result");
        long elapsedTime = data.getLong("elapsed_time");
        int serialNo = data.getInt("serial_no");
        String appSession = data.getString("app_session");

        core.getReportSender().reportAdRequest(placement, token, place, result, elapsedTime,
                serialNo, appSession);

        countImpression(placement);
    }

    /**
     * Does nothing when AdSettings is null, which is the case until the serving config has set the
     * inventories.
     */
    private void countImpression(String placement) {
        final AdConfig config = core.getConfig();
        final AdSettings settings = config.getSettings();
        if (settings != null) {
            // The settings lookup runs only for placements whose group key isn't cached yet.
            if (!placementIds.containsKey(placement)) {
                AdInfo ph = settings.findPlacement(placement);
                if (ph != null)
                    placementIds.put(placement, ph.getGroupKey());
            }
            String placementId = placementIds.get(placement);
            if (placementId != null) {
                // Uses the same monitor as the flush task's swap and getImpressionCount, so an
                // increment can't land in a map that was already taken for merging.
                synchronized (this) {
                    // A group not yet in the map starts at 0, so its first count stores 1.
                    if (!impressionCounts.containsKey(placementId))
                        impressionCounts.put(placementId, 0);
                    impressionCounts.put(placementId,
                            impressionCounts.get(placementId) + 1);
                }
            }

            // The first count after a flush schedules the next one; e.g. counts at 0 s, 20 s and
            // 50 s are all merged by a single task at 60 s.
            if (!flushPending) {
                flushPending = true;
                core.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Integer> temp = null;
                        // The swap hands the task the counts gathered so far, while new counts go
                        // into a fresh map during the merge.
                        synchronized (AdEventHandler.this) {
                            temp = impressionCounts;
                            impressionCounts = new HashMap<String, Integer>();
                        }
                        // Saves only when the merge reports a change; AdConfig's merge returns
                        // true for any non-empty map.
                        if (config.mergeImpressionCounts(temp)) {
                            config.save();
                        }
                        // Reset only after the merge and save, so the next count can schedule a
                        // new flush.
                        flushPending = false;
                    }
                }, flushDelayMs);
            }
        }
    }

    private void onFlyingAdRequest(Bundle data) throws IOException {
        // The group key carries the serving group and the placement key carries the triggering
        // placement; both go to the prefetcher unchanged.
        String placement = data.getString("group");
        String triggerPlacement = data.getString("placement");
        core.getPrefetcher().requestFlyingAd(placement, triggerPlacement);
    }

    private void onAdEvent(Bundle data) throws IOException {
        // ad_event_type is an ordinal into EventType; an out-of-range value throws, and
        // handleMessage catches and reports it.
        EventType eventType = EventType.values()[data
                .getInt("ad_event_type")];
        String campaignId = data.getString("campaign_id");
        Action rsp = data.getParcelable("response");
        String placementId = data.getString("placement");
        String trackingSource = data.getString("tracking_source");

        // Tracking is on when can_tracking is absent or equals 1; any other value only turns
        // reporting off, while store updates and the response action still run.
        boolean canTracking = false;
        if (data.containsKey("can_tracking")) {
            int o = data.getInt("can_tracking");
            if (o == 1) {
                canTracking = true;
            }
        } else {
            canTracking = true;
        }

        if (canTracking) {
            // The first-party and third-party reports sit in separate try blocks, so a failure in
            // one is logged and the other is still attempted.
            if (isCountable(eventType)) {
                try {
                    core.getReportSender().reportEvent(eventType, EventBundle.getEventPayload(data));
                } catch (Exception e) {
                    AdLogger.error(e);
                }

                try {
                    if(!EventBundle.isThirdPartyDisabled(data)){
                        core.getReportSender().reportThirdPartyEvent(eventType, EventBundle.getThirdPartyPayload(data));
                    }
                } catch (Exception e) {
                    AdLogger.error(e);
                }
            }
        }

        // An impression updates the store by campaign and, when the placement's group allows
        // flying ads, prefetches the group's next ad with this placement as the trigger.
        if (eventType == EventType.IMPRESSION) {
            core.getStore().onImpression(campaignId);

            AdInfo recommendEntry = core.getConfig().getAdInfoByPlacement(placementId);
            if (recommendEntry != null && core.isFlyingEnabled(recommendEntry)) {
                core.getPrefetcher().requestFlyingAd(recommendEntry.getGroupKey(), placementId);
            }

        } else if (eventType == EventType.CLICK) {
            core.getStore().onClick(campaignId);

            // Opening the landing page defaults to true; only an explicit false under this key
            // ends handling here, before the response action runs.
            boolean shouldOpenLandingPage = true;
            if (data.containsKey("shoudl_open_landing_page")) {
                shouldOpenLandingPage = data
                        .getBoolean("shoudl_open_landing_page");
            }

            if (!shouldOpenLandingPage) {
                return;
            }

            if (rsp != null) {
                String url = rsp.getUrl();
                // A vpaid_url takes the place of the response's URL and is also stored on the
                // action under specific_url.
                if (data.containsKey("vpaid_url")) {
                    url = data.getString("vpaid_url");
                    rsp.putExtra("specific_url", url);
                }

                // With a tracking source and an owner, the URL's macros are filled from the parsed
                // payload and the owner's public shouldOverrideUrlLoading(String) is called by
                // reflection; a true result ends handling without running the action.
                if (trackingSource != null) {
                    Object owner = core.getOwner();
                    if (owner != null) {
                        try {
                            TrackingPayload payload = TrackingPayload.parse(trackingSource);

                            url = TrackingHelper.replaceMacros(url, this.core.getConfig(), payload);
                            // the owner may take over opening the landing page
                            Class c = owner.getClass();
                            Method m = c.getMethod("shouldOverrideUrlLoading", String.class);
                            Object result = m.invoke(owner, url);
                            if ((Boolean) result) {
                                return; // no further processing
                            }
                        } catch (Throwable e) {
                            // Any failure here, such as an owner without that method, is reported,
                            // and handling goes on to run the action.
                            ErrorReporter.report(core.getCallback(), e);
                        }
                    }
                }

            }
        }

        // Runs the response action, when the event has one, for every event type that reaches
        // here, attaching the tracking payload when one was given.
        if (rsp == null) {
            return;
        }
        try {
            // The tracking source is parsed again here, apart from the click branch, so every
            // event type that has a response action gets the payload.
            TrackingContext trackingContext = new TrackingContext(core);
            if (trackingSource != null) {
                trackingContext.setPayload(TrackingPayload.parse(trackingSource));
            }
            rsp.execute(trackingContext);
        } catch (Throwable t) {
            ErrorReporter.report(core.getCallback(), t);
        }
    }

    /**
     * Reports video views without the can_tracking check or the isCountable filter, keeping
     * first-party and third-party reports apart, then runs the response action as onAdEvent does.
     */
    private void onVideoView(Bundle data) {
        try {
            core.getReportSender().reportVideoView(EventBundle.getVideoViewPayload(data));
        } catch (Exception e) {
            AdLogger.error(e);
        }

        try {
            if(!EventBundle.isThirdPartyDisabled(data)){
                core.getReportSender().reportThirdPartyVideoView(EventBundle.getThirdPartyVideoViewPayload(data));
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
        
        Action rsp = data.getParcelable("response");
        String trackingSource = data.getString("tracking_source");

        if (rsp != null) {
            try {
                TrackingContext trackingContext = new TrackingContext(core);
                if (trackingSource != null) {
                    trackingContext.setPayload(TrackingPayload.parse(trackingSource));
                }
                rsp.execute(trackingContext);
            } catch (Throwable t) {
                ErrorReporter.report(core.getCallback(), t);
            }
        }
    }

    /**
     * Counts only the current window: once a flush swaps the map, merged counts are gone from
     * here; e.g. 3 counts before a flush read as 0 right after it.
     */
    public int getImpressionCount(String placementId) {
        synchronized (this) {
            return (!impressionCounts.containsKey(placementId)) ? 0
                    : impressionCounts.get(placementId);
        }
    }

    /**
     * Returns the map of the current window itself; the flush task replaces that map, so a
     * reference held by a caller stops receiving counts after the next flush.
     */
    public Map<String, Integer> getImpressionCounts() {
        return impressionCounts;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after shutdown are dropped without being handled.
            if (!core.isShutDown()) {
                Bundle data = msg.getData();
                // The type key is an ordinal into EventDispatcher.EventType. Unhandled types are ignored, and
                // any exception is reported instead of thrown.
                EventDispatcher.EventType type = EventDispatcher.EventType.values()[data
                        .getInt("type")];
                switch (type) {
                    case AD_EVENT:
                        onAdEvent(data);
                        break;

                    case AD_REQUEST:
                        onAdRequest(data);
                        break;

                    case FLYING_AD_REQUEST:
                        onFlyingAdRequest(data);
                        break;

                    case AD_REMOVE:
                        onAdRemove(data);
                        break;
                    case VIDEO_VIEW:
                        onVideoView(data);
                        break;
                    default:
                        break;
                }

            }
        } catch (Throwable t) {
            ErrorReporter.report(core.getCallback(), t);
        }
    }

    public Object getLock() {
        return lock;
    }

    public ConcurrentHashMap<String, Boolean> getTrackedAds() {
        return trackedAds;
    }

}
