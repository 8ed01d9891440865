/*
 * Matches ad requests against a local campaign store and, when no ready campaign is found, parks
 * them in per-group queues until a campaign profile becomes ready or a timeout task fires. The
 * public load methods go through requestAdDelayed, which either calls requestAdNow at once or
 * schedules it on the delayed scheduler, and successful matches then load their image assets
 * through AssetLoader before the caller hears of success. deliverCampaign, driven by
 * PROFILE_READY, hands a newly ready campaign to waiting requests, while cancelRequests, run by
 * timeout tasks, retries a request once against the store and then fails it. The pendingGroups map
 * is shared by these paths and guarded by synchronizing on the map itself. A manager built with
 * enabled false keeps most fields null, and SDK_SHUT_DOWN later switches it off and fails every
 * queued request.
 */
package com.a.d.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;

import com.ads.sdk.config.AdFilter;
import com.ads.sdk.config.AppConfig;
import com.ads.sdk.config.placement.PlacementSetting;
import com.ads.sdk.config.AdConfig;
import com.ads.delivery.AdDeliveryHelper;
import com.a.d.imagecache.ImageCache;
import com.ad.stream.model.format.AdFormat;
import com.ad.stream.model.format.DisplayMode;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSettings;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.BillingType;
import com.ads.sdk.model.StreamMode;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ad.stream.model.option.AdOption;
import com.ads.sdk.tasks.ScheduledTask;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.ListUtils;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.RequestInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Registers itself with SdkCore as both profile provider and profile listener in the constructor,
 * and receives dispatcher events through onEvent for the types in subscribedEvents.
 */
public class PreloadManager implements
        EventDispatcher.EventListener,
        SdkCore.ProfileProvider,
        SdkCore.ProfileListener {

    /**
     * Stays null when the manager is built disabled, as do campaignStore, core, imageCache and
     * pendingGroups.
     */
    private AdConfig config = null;
    private CampaignStore campaignStore = null;
    private SdkCore core = null;
    private ImageCache imageCache = null;
    /**
     * Holds timeout tasks for queued requests and campaign expiry; while it is null no timeouts
     * are scheduled, so queued requests wait until deliverCampaign, removeTaggedRequest or
     * shutdown removes them.
     */
    private DelayedTaskQueue scheduler = null;

    private DelayedTaskQueue delayedScheduler = null; //Scheduler for events that will start after SDK initialize

    /**
     * Keys of campaigns whose files were already checked this session; cleared on SESSION_END so
     * the check runs again next session.
     */
    private Set<String> requestedCampaigns = new HashSet<>();

    private Map<String, PreloadGroup> pendingGroups = null; // Group Key -> Preload Group

    private boolean enabled = true;

    /**
     * Written by the callback in loadAdSync and read right after the call returns.
     */
    private AdSlot lastCampaign = null;

    private int delayedRequests = 0; // numbers the delayed requests, each keeps its own task

    /**
     * Returned by getEventTypes; onEvent has a case for every entry.
     */
    private final EventDispatcher.EventType[] subscribedEvents = new EventDispatcher.EventType[] {
            EventDispatcher.EventType.SESSION_START,
            EventDispatcher.EventType.SESSION_END,
            EventDispatcher.EventType.DATA_PH_CFG_CHANGED,
            EventDispatcher.EventType.DATA_ADLIST_CHANGED,
            EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED,
            EventDispatcher.EventType.SDK_SHUT_DOWN,
            EventDispatcher.EventType.CONFIG_UPDATE_FINISH
    };

    /**
     * Receives the outcome of a match; onError gets an integer code and, on some asset failures,
     * the campaign that failed.
     */
    private interface ResultCallback {
        void onError(Object successCampaign, int errorCode);
        void onResult(String tag, AdSlot campaign);
    }

    /**
     * Reports whether AssetLoader got every image of a campaign.
     */
    private interface LoadCallback {
        void onLoaded(String unitId, AdSlot campaign, RequestInfo requestInfo);

        void onFailed(AdSlot campaign, int erroCode);
    }

    public static interface AdCallback {
        public void onReady(AdSlot campaign);

        public void onFailed(int errorCode);
    }

    /**
     * Starts at 2; loadAdSync overwrites it with 1 on success or with the error code passed to
     * onError.
     */
    public static class ResultHolder {
        public int status = 2;
    }

    class PendingRequest {
        /**
         * Typed as Object, so every use first checks that it is a ResultCallback before calling
         * it.
         */
        public Object callback = null; //Result callback
        public RequestInfo requestInfo = null;
        public AdManager.RequestType requestType = null;
        public String placement = null;
        public String tag = null;
        /**
         * Set by PreloadGroup.enqueue from the wall clock and used for sorting and for choosing a
         * group in deliverCampaign.
         */
        public long expiresAt = 0;
        /**
         * Passed to requestAdNow, and reused when a timed-out request is retried.
         */
        public int style;
        /**
         * -1 marks a request queued by requestAdNow; queuePreload stores the preload count passed
         * in by preload.
         */
        public int cacheDays;
    }

    /**
     * Waiting requests for one placement group, kept sorted by expiresAt so index 0 is the one
     * served first.
     */
    class PreloadGroup {
        public String key = null;
        public List<PendingRequest> requests = null;

        public PreloadGroup(String key) {
            this.key = key;
            this.requests = new ArrayList<>();
        }

        public void enqueue(PendingRequest request) {
            // Requests are unique by tag within a group. A second request with the same tag is
            // not stored, and its callback fails with 7 at once.
            for (PendingRequest exist : this.requests) {
                if (exist.tag.equals(request.tag)) {
                    if (request.callback instanceof ResultCallback) {
                        ((ResultCallback) request.callback).onError(null, 7);
                    }
                    return; //already there
                }
            }

            //Update the expire time before enqueue
            long now = System.currentTimeMillis();
            // Any positive cacheDays adds 86400000 ms. For example, a preload with count 2 queued
            // at time 1000 gets 86401000, while a dynamic request (-1) queued at 2000 gets 2000
            // and sorts ahead of it.
            request.expiresAt = (request.cacheDays > 0 ? 86400000 : 0) + now;
            this.requests.add(request);

            //Sort by expire time
            Collections.sort(this.requests, new Comparator() {
                // Compares with < and == instead of subtracting, so two long times never have to
                // be narrowed to an int result.
                public int compareRequests(PendingRequest r1, PendingRequest r2) {
                    return (r1.expiresAt < r2.expiresAt ? -1:
                            (r1.expiresAt == r2.expiresAt ? 0 : 1));
                }

                @Override
                public int compare(Object p0, Object p1) {
                    return compareRequests((PendingRequest) p0, (PendingRequest) p1);
                }
            });
        }

        /**
         * Removes only the first request with this tag and fails its callback with 7.
         */
        public void removeByTag(String tag) {
            for (PendingRequest request : this.requests) {
                if (request.tag.equals(tag)) {
                    if (request.callback instanceof ResultCallback) {
                        ((ResultCallback) request.callback).onError(null, 7);
                    }
                    // Breaking straight after removing keeps the for-each loop from stepping on
                    // the changed list, which would throw ConcurrentModificationException.
                    this.requests.remove(request);
                    break;
                }
            }
        }

        /**
         * Removes the first request whose tag matches req's tag, without calling any callback.
         */
        public void remove(PendingRequest req) {
            for (PendingRequest r : this.requests) {
                if (r.tag.equals(req.tag)) {
                    this.requests.remove(r);
                    break;
                }
            }
        }
    }

    /**
     * The constructor collects the campaign's image load requests, starts them all, and calls the
     * listener's onLoaded once every bitmap is ready or onFailed as soon as one file is missing.
     */
    class AssetLoader {
        public String groupKey = null;
        public AdSlot campaign = null;
        public LoadCallback listener = null;
        public RequestInfo requestInfo = null;
        public int remaining = 0;

        private ArrayList<ImageCache.LoadRequest> pendingAssets = null;

        public AssetLoader(String groupKey, AdSlot campaign, LoadCallback listener, RequestInfo requestInfo) {
            this.groupKey = groupKey;
            this.campaign = campaign;
            this.listener = listener;
            this.requestInfo = requestInfo;

            this.pendingAssets = new ArrayList<>();

            // PANORAMIC loads the call-to-action image and the cover, DEFAULT loads every image
            // asset, and any other mode loads nothing and so reports onLoaded at once.
            DisplayMode displayMode = campaign.getDisplayMode();
            switch (displayMode) {
                case PANORAMIC: { //PANORAMIC ad need to load CTA and cover
                    //Load CTA
                    ImageAsset ctaAsset = (ImageAsset)campaign.getAsset(AssetType.ACTION_BUTTON);
                    if (ctaAsset != null) {
                        loadImageAsset(campaign, ctaAsset);
                    }

                    //Load Cover
                    String fName = AdDeliveryHelper.buildCoverFileName(this.campaign, false);
                    // Cache key is the campaign key, an underscore, then the file name, the same
                    // scheme as loadImageAsset.
                    String uniqueId = this.campaign.getKey() + "_" + fName;
                    String filePath = FileStorage.getInstance(core.getContext()).getRootPath() + fName;
                    File localCover = new File(filePath);
                    // The cover is queued only when its file already exists on disk, so an absent
                    // cover does not fail the load.
                    if (localCover.exists()) {
                        addAsset(this.campaign, uniqueId, filePath);
                    }
                }
                    break;
                case DEFAULT: {
                    Map<AssetType, Asset> assets = campaign.getAssets();
                    for (Map.Entry<AssetType, Asset> each : assets.entrySet()) {
                        Asset asset = each.getValue();
                        if (asset.getType() == Asset.ContentType.IMAGE) {
                            loadImageAsset(campaign, (ImageAsset) asset);
                        }
                    }
                }
                    break;
                default:
                    break;
            }


            // The count is fixed before any load starts, so callbacks fired during requestBitmap
            // decrement a correct total; with zero assets onLoaded runs inside the constructor.
            this.remaining = pendingAssets.size();
            if (this.remaining == 0) {
                if (this.listener != null) {
                    this.listener.onLoaded(this.groupKey, this.campaign, this.requestInfo);
                }
            } else {
                for (ImageCache.LoadRequest request : pendingAssets) {
                    imageCache.requestBitmap(request);
                }
            }
        }

        /**
         * filePath is null when no Context is available, which happens when core is null.
         */
        private void loadImageAsset(AdSlot campaign, ImageAsset img) {
            String fName = img.getFileName();
            String uniqueId = campaign.getKey() + "_" + fName;
            String filePath = (getContext() == null ? null :
                    FileStorage.getInstance(getContext()).getRootPath() + fName);
            addAsset(campaign, uniqueId, filePath);
        }

        /**
         * Each queued request sends its completion to onAssetDone and a missing file to the
         * failure path of this loader.
         */
        private void addAsset(AdSlot campaign, String uniqueId, String filePath) {
            pendingAssets.add(new ImageCache.LoadRequest() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    onAssetDone();
                }

                @Override
                public String getKey() {
                    return uniqueId;
                }

                @Override
                public String getFilePath() {
                    return filePath;
                }

                @Override
                public void onFileMissing(int pageId, String url) {
                    if (AdConfig.debugEnabled
                            && core.getPreviewController() != null) {
                        core.getPreviewController().updatePreview(
                                String.format("Campaign(%s) Asset not valid mark NEED_CREATIVE %s",
                                        AssetLoader.this.campaign.getKey(), url != null ? "name("+url+")" : ""));
                    }

                    for (ImageCache.LoadRequest request : pendingAssets) {
                        imageCache.cancel(request);
                    }

                    notifyFailed(campaign);
                }
            });

        }

        /**
         * Counts down per finished bitmap; with three assets remaining goes 3 to 2 to 1 to 0, and
         * only the third completion calls onLoaded.
         */
        public void onAssetDone() {
            this.remaining--;
            if (this.remaining == 0) { //The last asset
                if (this.listener != null) {
                    this.listener.onLoaded(this.groupKey, this.campaign, this.requestInfo);
                }
            }
        }

        public void notifyFailed(AdSlot campaign) {
            if (this.listener != null) {
                this.listener.onFailed(campaign, 2);
            }
        }
    }

    /**
     * refreshAdList needs core and config to be set, so it runs after them; when enabled is false
     * nothing is stored and the manager is not registered with core.
     */
    public PreloadManager(SdkCore core, AdConfig adConfig,
                          ImageCache imageCache, boolean enabled) {
        this.enabled = enabled;

        if (this.enabled) {
            this.core = core;
            this.config = adConfig;

            this.campaignStore = new CampaignStore(this.config.getSessionId());
            this.imageCache = imageCache;
            this.pendingGroups = new HashMap<>();

            this.refreshAdList();

            this.core.setProfileProvider(this);
            this.core.setProfileListener(this);
        }
    }

    /**
     * Uses elapsedRealtime, not wall-clock time; at elapsed 5000 with a delay of 15000 the
     * deadline is 20000.
     */
    private long deadlineFromNow(long delayMills) {
        return SystemClock.elapsedRealtime() + delayMills;
    }

    /**
     * At its deadline the task looks the campaign up again by key; if files are missing it marks
     * the campaign NEED_CREATIVE, otherwise it runs deliverCampaign to serve requests that are
     * waiting.
     */
    private ScheduledTask createCampaignTask(final AdSlot slot, final long deadline) {
        ScheduledTask shownTask = new ScheduledTask() {
            @Override
            public void run() {
                AdSlot newSlot = core.getStore().findCampaign(slot.getKey());
                if (newSlot != null) {
                    if (!ListUtils.hasAllAssets(getContext(), newSlot.getAssets())) {
                        invalidateAsset(newSlot.getKey(), null);
                    } else {
                        deliverCampaign(newSlot);
                    }
                }
            }

            @Override
            public boolean isDue(long currentDeadline) {
                return (currentDeadline - this.getDeadline()) >= 0;
            }

            @Override
            public long getDeadline() {
                return deadline;
            }

            @Override
            public String getTag() {
                return slot.getKey();
            }
        };

        return shownTask;
    }

    /**
     * At its deadline the task runs cancelRequests for this group and tag, retrying the matching
     * requests once and then failing them.
     */
    private ScheduledTask createPreloadTask(final String groupKey, final String tag, final long deadline) {
        ScheduledTask preloadTask = new ScheduledTask() {
            @Override
            public void run() {
                cancelRequests(groupKey, this.getTag());
            }

            @Override
            public boolean isDue(long currentDeadline) {
                return (currentDeadline - this.getDeadline()) >= 0;
            }

            @Override
            public long getDeadline() {
                return deadline;
            }

            @Override
            public String getTag() {
                return tag;
            }
        };

        return preloadTask;
    }

    /**
     * Works on a JSON copy of the payload: for non-VPAID formats it writes the group's dismiss
     * time into effect_setting when a placement media type fits the format, parses a slot from the
     * result and sets its last shown time; on any exception it returns the slot it was given.
     */
    private AdSlot applyEffectSettings(AdInfo adInfo, AdSlot slot) {
        long now = System.currentTimeMillis();
        AdSlot returnSlot = null;
        try {
            JSONObject jsonSlot = new JSONObject(slot.getPayload().toString());

            // Override the dismiss time with the placement setting of the group
            if (!AdFormat.isVpaid(slot.getFormat())) {
                if (adInfo != null) {
                    AppConfig appConfig = AdManager.getInstance(getContext()).getAppConfig();
                    if (appConfig != null) {
                        PlacementSetting placementSetting = appConfig.getPlacementSetting(adInfo.getGroupKey());
                        if (placementSetting != null) {
                            long dismissTime = placementSetting.getDismissTime();

                            // The first media type that fits wins because of the break; with types
                            // IMAGE then VIDEO and a video slot, IMAGE is skipped and VIDEO sets
                            // the dismiss time.
                            for (String mediaType : placementSetting.getMediaTypes()) {
                                boolean needToOverride = false;

                                if (mediaType.equals("VIDEO") &&
                                        AdFormat.isVideo(slot.getFormat())) {
                                    needToOverride = true;
                                } else if (mediaType.equals("IMAGE") &&
                                        !AdFormat.isVideo(slot.getFormat())) {
                                    needToOverride = true;
                                }

                                if (needToOverride) {
                                    try {
                                        // optJSONObject gives null when effect_setting is absent,
                                        // so put throws, the inner catch swallows it and the
                                        // dismiss time is left unchanged.
                                        JSONObject effectSetting = jsonSlot.optJSONObject("effect_setting");
                                        effectSetting.put(AdOption.DISMISS_TIME.toString().toLowerCase(Locale.US), dismissTime);
                                    } catch (Exception ex) {
                                    }
                                    break;
                                }

                            }
                        }
                    }
                }
            }

            returnSlot = AdSlot.parse(jsonSlot);
            returnSlot.setLastShown(now);
        } catch (Exception x) {
            AdLogger.error(x);
        }

        return (returnSlot == null ? slot : returnSlot);
    }

    /**
     * Fails every queued request in every group with the given code and then empties the map.
     */
    private void cancelAllRequests(int error) {
        if (this.pendingGroups != null) {
            synchronized (this.pendingGroups) {
                for (String groupKey : pendingGroups.keySet()) {
                    PreloadGroup group = this.pendingGroups.get(groupKey);
                    if (group != null) {
                        // Copies the list first because group.remove changes group.requests while
                        // the loop runs.
                        List<PendingRequest> reqList = new ArrayList<>();
                        for (PendingRequest r : group.requests) {
                            reqList.add(r);
                        }

                        for (PendingRequest r : reqList) {
                            if (r.callback instanceof ResultCallback) {
                                ((ResultCallback) r.callback).onError(null, error);
                            }

                            group.remove(r);
                        }
                    }
                }

                this.pendingGroups.clear();
            }
        }
    }

    //Handle pending requests when the profile is ready
    private void deliverCampaign(AdSlot campaign) {
        // Returns early when the manager was built disabled, since config and imageCache are null
        // then.
        if (this.config == null || this.imageCache == null) {
            return;
        }

        if (this.pendingGroups == null || campaign == null ||
                campaign.getPlacements() == null) {
            return;
        }

        long now = this.config.getClock().now();

        // The campaign must be scheduled now, deliverable for the delivery mode and network type,
        // match the placement tags and have no capped label; if any check fails every waiting
        // request stays queued.
        boolean capAllowed = AdDeliveryHelper.isScheduled(campaign, now);
        boolean canShow = AdDeliveryHelper.canShow(
                campaign, this.config.getDeliveryMode(), core.getNetworkType())
                && AdDeliveryHelper.matchesTags(campaign.getTagConfig(), new HashSet<>(this.config.getPlacementTags()))
                && !AdDeliveryHelper.isAnyLabelCapped(campaign.getCapLabels(), now, core.getStore().getCapManager());

        if (!capAllowed || !canShow) {
            return;
        }


        synchronized (this.pendingGroups) {
            BillingType adType = campaign.getBillingType();
            String[] groupKeys = campaign.getPlacements();

            // CPH and CPD campaigns go to every waiting request of every group they list; in a
            // streaming group each served request also records a stream event keyed
            // tag_billingType.
            if (adType == BillingType.CPH || adType == BillingType.CPD) { //Handle pending requests by keys
                for (String groupKey : groupKeys) {
                    PreloadGroup group = this.pendingGroups.get(groupKey);
                    if (group != null) {
                        AdInfo adInfo = this.config.getAdInfoByGroup(groupKey);
                        StreamMode streamMode = null;
                        if (adInfo != null) {
                            streamMode = adInfo.getStreamMode();
                        }

                        AdSlot screenAd = applyEffectSettings(adInfo, campaign);
                        for (PendingRequest request : group.requests) {
                            if (request.callback instanceof ResultCallback) {
                                ((ResultCallback) request.callback).onResult(request.tag, screenAd);
                            }

                            if (streamMode != null && streamMode == StreamMode.STREAM) {
                                this.campaignStore.recordStreamEvent(
                                        this.config.getClock().now(), campaign,
                                        request.tag + "_" + adType);
                            }
                        }

                        group.requests.clear();
                    }
                }
            } else { //Handle pending requests of one group
                // Zero means no group chosen yet; the loop keeps the group whose head request
                // expires earliest, so with heads at 5000 in group A and 3000 in group B, group B
                // is served.
                long earliestTimeout = 0;
                String taskTag = null;
                PreloadGroup targetGroup = null;
                for (String groupKey : groupKeys) {
                    PreloadGroup group = this.pendingGroups.get(groupKey);
                    if (group != null && group.requests.size() != 0) {
                        if (earliestTimeout == 0 || earliestTimeout >
                                group.requests.get(0).expiresAt) {
                            //First available one or the earlier timeout
                            earliestTimeout = group.requests.get(0).expiresAt;
                            targetGroup = group;
                            taskTag = groupKey;
                        }
                    }
                }

                PreloadGroup group = targetGroup;
                if (group != null) {
                    // Comes from the app config timeout for the chosen group, or 0 when there is
                    // no app config.
                    long matchTimeout = lookupTimeout(taskTag);
                    AdInfo adInfo = this.config.getAdInfoByGroup(taskTag);
                    AdSlot screenAd = applyEffectSettings(adInfo, campaign);

                    for (int i = 0; i < group.requests.size(); i++) {
                        PendingRequest request = group.requests.get(i);

                        // Deliver to the first request, fail the others
                        if (i == 0) {
                            // Dynamic requests mark the campaign as shown and schedule a campaign
                            // task after the group timeout, which re-checks the campaign and
                            // delivers it again to whatever is waiting then.
                            if (request.cacheDays == -1) {
                                //Request by api loadAd(), we need to record the show timestamp
                                campaign.setLastShown(now);

                                if (scheduler != null) {
                                    ScheduledTask task = createCampaignTask(campaign, deadlineFromNow(matchTimeout));
                                    scheduler.enqueue(task);
                                }
                            }

                            if (request.callback instanceof ResultCallback) {
                                ((ResultCallback) request.callback).onResult(request.tag, screenAd);
                            }
                        } else {
                            if (request.callback instanceof ResultCallback) {
                                ((ResultCallback) request.callback).onError(null, 7);
                            }
                        }
                    }

                    // The group stays in the map with an empty list, ready for later requests.
                    group.requests.clear();
                }
            }
        }
    }

    /**
     * Runs the same gate checks in the same order as requestAdNow, but skips the local store and
     * always queues a request tagged preload_ plus the placement key, with a timeout task when a
     * scheduler is set.
     */
    private void queuePreload(String placementKey, int cacheDays, ResultCallback callback, long timeout) {
        if (!enabled) {
            callback.onError(null, 8);
            return;
        }

        if (this.config.getAppConfig() == null) { //AppConfig not ready
            callback.onError(null, 12);
            return;
        }

        if (!this.config.getAppConfig().isEnabled()) {
            callback.onError(null, 11);
            return;
        }

        if (!this.config.isOnline()) {
            callback.onError(null, 4);
            return;
        }

        if (this.config.getSettings() == null) {
            callback.onError(null, 5);
            return;
        }

        AdInfo adInfo = this.config.getAdInfoByPlacement(placementKey);
        //Placement is not enabled
        if (adInfo == null || adInfo.getGroupKey() == null) {
            callback.onError(null, 6);
            return;
        }

        // A blocked group stops the request only while the configured cache directory is not
        // cached.
        if (!FileStorage.isCached(this.getContext(), this.config.getAppConfig().getCacheDir())
                && this.campaignStore.isGroupBlocked(adInfo.getGroupKey())) {
            callback.onError(null, 13);
            return; //Not request campaign if the placement group is blocked
        }

        // pendingGroups is non-null here because the enabled check above returns first for a
        // disabled manager.
        synchronized (this.pendingGroups) {
            String groupKey = adInfo.getGroupKey();
            if (!this.pendingGroups.containsKey(groupKey)) {
                this.pendingGroups.put(groupKey, new PreloadGroup(groupKey));
            }

            PreloadGroup group = this.pendingGroups.get(groupKey);
            PendingRequest request = new PendingRequest();
            request.tag = "preload_" + placementKey;
            request.callback = callback;
            request.placement = placementKey;
            request.cacheDays = cacheDays;

            group.enqueue(request);

            if (scheduler != null) {
                ScheduledTask preloadTask = createPreloadTask(groupKey, request.tag,
                        deadlineFromNow(timeout));
                scheduler.enqueue(preloadTask);
            }
        }
    }


    /**
     * Schedules a campaign task after the group timeout for campaigns other than CPD and CPH; the
     * timeout falls back to 15000 ms when adInfo, core or its app config is missing, and a timeout
     * of 0 schedules nothing.
     */
    private void scheduleExpiry(String placementKey, AdSlot campaign) {
        AdInfo adInfo = AdManager.getInstance(getContext())
                .getAdInfo(placementKey);
        if (this.scheduler != null && this.config != null) {
            BillingType adType = campaign.getBillingType();
            if (adType == BillingType.CPD || adType == BillingType.CPH) {
                //For CPD/CPH, do not cancel the campaign
            } else {
                long timeout = (adInfo != null && core != null &&
                        core.getAppConfig() != null ?
                        core.getAppConfig()
                                .getTimeout(adInfo.getGroupKey()) : 15000);

                //For 0 (no timeout), not schedule any tasks
                if (timeout != 0) {
                    this.scheduler.enqueue(createCampaignTask(campaign, deadlineFromNow(timeout)));
                }
            }
        }
    }

    /**
     * Shows a preview note in debug mode and then marks the campaign NEED_CREATIVE.
     */
    private void invalidateAsset(String newSlotId, String url) {
        if (AdConfig.debugEnabled && core.getPreviewController() != null) {
            core.getPreviewController().updatePreview(
                    String.format("Campaign(%s) Asset not valid mark NEED_CREATIVE %s",
                            newSlotId, url != null ? "name("+url+")" : ""));
        }

        markNeedCreative(newSlotId);
    }

    /**
     * Runs requestAdNow at once when core is not ready, the timeout is zero or less, or there is
     * no delayed scheduler; otherwise it queues a task due at now plus timeout that can run
     * earlier.
     */
    private void requestAdDelayed(final String tag, final String placementKey,
                                  final int style, final ResultCallback callback,
                                  final AdManager.RequestType type, long timeout,
                                  RequestInfo requestInfo, boolean bypass_cache) {

        if (!enabled) {
            callback.onError(null, 8);
            return;
        }

        if (!this.core.isReady() || timeout <= 0 ||
                this.delayedScheduler == null) { //Request right away

            this.core.activate();
            requestAdNow(tag, placementKey, style, callback, type, timeout, requestInfo, bypass_cache, false);
            return;
        }

        long createdAt = SystemClock.elapsedRealtime();
        long expiresAt = deadlineFromNow(timeout);
        final int serial = ++delayedRequests;

        ScheduledTask task = new ScheduledTask() {
            @Override
            public void run() {
                // If the task runs 3000 ms after creation with a timeout of 10000, requestAdNow
                // gets 7000 and may still queue the request; at or past the deadline it gets 0
                // with forceGive set, so a miss fails with 9.
                long realTimeout = SystemClock.elapsedRealtime() - createdAt;
                long targetDeadline = timeout - realTimeout;
                if (targetDeadline <= 0) {
                    PreloadManager.this.requestAdNow(tag, placementKey, style, callback, type,
                            0, requestInfo, bypass_cache, true);
                } else {
                    PreloadManager.this.requestAdNow(tag, placementKey, style, callback,
                            type, targetDeadline, requestInfo, bypass_cache, false);
                }
            }

            @Override
            public boolean isDue(long currentDeadline) {
                return (currentDeadline - this.getDeadline()) >= 0;
            }

            @Override
            public long getDeadline() {
                return expiresAt;
            }

            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public String getKey() {
                // A later request with the same tag must not replace this one's task.
                return tag + "#" + serial;
            }
        };

        this.delayedScheduler.enqueue(task);
        this.core.activate();
    }

    /**
     * Checks the gates in order (disabled 8, no app config 12, app disabled 11, offline 4, no
     * settings 5, unknown placement 6, blocked group 13), then picks from the local store, and on
     * a miss either queues the request or fails it.
     */
    private void requestAdNow(String tag, String placementKey, int style, final ResultCallback callback,
                              AdManager.RequestType type, long timeout, RequestInfo requestInfo, boolean bypass_cache,
                              boolean forceGive) {

        if (!enabled) {
            callback.onError(null, 8);
            return;
        }

        if (this.config.getAppConfig() == null) { //AppConfig not ready
            callback.onError(null, 12);
            return;
        }

        if (!this.config.getAppConfig().isEnabled()) {
            callback.onError(null, 11);
            return;
        }

        if (!this.config.isOnline()) {
            callback.onError(null, 4);
            return;
        }

        if (this.config.getSettings() == null) {
            callback.onError(null, 5);
            return;
        }

        AdInfo adInfo = this.config.getAdInfoByPlacement(placementKey);
        //Placement is not enabled
        if (adInfo == null || adInfo.getGroupKey() == null) {
            callback.onError(null, 6);
            return;
        }

        //The placement group is blocked
        if (!FileStorage.isCached(this.getContext(), config.getAppConfig().getCacheDir())
                && campaignStore.isGroupBlocked(adInfo.getGroupKey())) {
            callback.onError(null, 13);
            return;
        }

        String groupKey = adInfo.getGroupKey();
        AdSlot slotForTask = null;
        AdFilter filter = config.getAppConfig().getFilter();
        int networkType = core.getNetworkType();

        //Local Cache Matching logic
        List<String> tagList = this.config.getPlacementTags();
        // Picks again after a campaign is marked NEED_CREATIVE; the loop stops at the first usable
        // READY campaign or when the pick is null or not READY.
        while (true) {
            slotForTask = campaignStore.pickCampaign(this.config.getClock().now(), tag,
                    placementKey, style, this.config.getDeliveryMode(),
                    networkType, true, filter, type, tagList, this.config.getBlacklist());

            if (slotForTask == null || slotForTask.getStatus() != AdSlot.AdStatus.READY) {
                break;
            }

            // Files are checked only the first time a campaign key is picked this session; later
            // picks of the same key skip the check.
            if (!requestedCampaigns.contains(slotForTask.getKey())) {
                requestedCampaigns.add(slotForTask.getKey()); //only once per session
                if (!ListUtils.hasAllAssets(core.getContext(), slotForTask.getAssets())) {
                    //No file, mark it as need creative
                    this.invalidateAsset(slotForTask.getKey(), null);
                    continue;
                }
            }

            // Success path: schedule the expiry task, stamp the show time, then return a copy with
            // placement effect settings applied.
            scheduleExpiry(placementKey, slotForTask);

            //Update last shown time
            slotForTask.setLastShown(this.config.getClock().now());

            callback.onResult(tag, applySettings(placementKey, slotForTask));
            return;
        }

        // Queues only when the placement is not blocked and time remains, so timeout 0 calls such
        // as loadAdSync and the retries in cancelRequests never wait.
        if (!adInfo.isBlocked() && timeout > 0) { //Enqueue the task
            //No ad found, fallback to preload Queue
            if (!bypass_cache) {
                Bundle body = new Bundle();
                body.putInt("type", EventDispatcher.EventType.FLYING_AD_REQUEST.ordinal());
                body.putString("group", groupKey);
                body.putString("placement", placementKey);
                this.core.onEvent(body);
            }

            synchronized (this.pendingGroups) {
                // slotForTask is non-null here only when the pick returned a campaign that is not
                // READY; a CPH campaign then decides the group through its first placement.
                if (slotForTask != null && slotForTask.getBillingType() == BillingType.CPH) {
                    groupKey = slotForTask.getPlacements()[0];
                }

                if (!this.pendingGroups.containsKey(groupKey)) {
                    this.pendingGroups.put(groupKey, new PreloadGroup(groupKey));
                }

                PreloadGroup group = this.pendingGroups.get(groupKey);
                PendingRequest request = new PendingRequest();
                request.tag = tag;
                request.callback = callback;
                request.requestInfo = requestInfo;

                request.requestType = type;
                request.placement = placementKey;
                request.style = style;
                request.cacheDays = -1; //Marks a dynamic request
                group.enqueue(request);

                if (scheduler != null) {
                    ScheduledTask pendingTask = createPreloadTask(groupKey, request.tag,
                            deadlineFromNow(timeout));
                    scheduler.enqueue(pendingTask);
                }
                return;
            }
        }

        // Reached when nothing was picked and the request was not queued; a flying request event
        // is sent only when flying is enabled for the placement and the cache was not bypassed.
        if (config.isFlyingEnabled(adInfo) && !bypass_cache) {
            Bundle body = new Bundle();
            body.putInt("type", EventDispatcher.EventType.FLYING_AD_REQUEST.ordinal());
            body.putString("group", groupKey);
            body.putString("placement", placementKey);
            this.core.onEvent(body);
        }

        // Requests past their deadline fail with 9; others fail with 2.
        if (forceGive) {
            callback.onError(null, 9);
            return;
        }

        callback.onError(null, 2);
    }

    /**
     * preloadCounts must be at least as long as placementKeys, since it is read by the same index;
     * null or empty keys are skipped, yet the event still carries the full arrays.
     */
    private void preloadAll(String[] placementKeys, int []preloadCounts, long timeout) {
        for (int i = 0; i < placementKeys.length; ++i) {
            String placementKey = placementKeys[i];
            if (placementKey == null || placementKey.equals("")) {
                continue;
            }

            // The callback only logs the result; nothing is passed back to the caller of preload.
            this.queuePreload(placementKey, preloadCounts[i], new ResultCallback() {
                @Override
                public void onError(Object successCampaign, int errorCode) {
                    AdLogger.debug("Preload failed - error [%d]", errorCode);
                }

                @Override
                public void onResult(String PlacementKey, AdSlot campaign) {
                    AdLogger.debug("Preload success - key [%s], ad id [%d], " +
                                    "campaign id [%s], unit id [%d]",
                            PlacementKey, campaign.getId(),
                            campaign.getKey(), campaign.getUnitId());
                }
            }, timeout);
        }

        Bundle body = new Bundle();
        body.putInt("type", EventDispatcher.EventType.PRELOAD_PROCESS.ordinal());
        body.putStringArray("placement", placementKeys);
        body.putIntArray("preload_count", preloadCounts);

        this.core.onEvent(body);
    }

    /**
     * Returns 0 when there is no app config.
     */
    private long lookupTimeout(String groupKey) {
        long timeout = 0;
        if (this.config.getAppConfig() != null) {
            timeout = this.config.getAppConfig().getTimeout(groupKey);
        }
        return timeout;
    }

    /**
     * Looks the placement up through AdManager and applies the effect settings of its group.
     */
    private AdSlot applySettings(String placementKey, AdSlot slot) {
        AdInfo adInfo = AdManager.getInstance(getContext())
                .getAdInfo(placementKey);
        return applyEffectSettings(adInfo, slot);
    }

    /**
     * Runs while holding the pendingGroups lock; the nested requestAdNow gets timeout 0, so it
     * never takes the enqueue branch and the retry cannot be queued again.
     */
    private void cancelRequests(String groupKey, String tag) {
        /* Retry the timed out requests with the tag against the local store */
        if (PreloadManager.this.pendingGroups != null) {
            synchronized (PreloadManager.this.pendingGroups) {
                PreloadGroup shouldClear = pendingGroups.get(groupKey);
                if (shouldClear != null) {
                    List<PendingRequest> canceled = new ArrayList<>();
                    for (PendingRequest r : shouldClear.requests) {
                        if (r.tag.equals(tag)) {
                            canceled.add(r); //Cannot remove while iterating
                        }
                    }

                    for (PendingRequest req : canceled) {
                        if (req.callback instanceof ResultCallback) {
                            final ResultCallback cb =
                                    (ResultCallback) req.callback;
                            // bypass_cache true keeps the retry from sending a flying request
                            // event, and forceGive true turns a miss into 9.
                            requestAdNow(tag, req.placement, req.style,
                                    new ResultCallback() {
                                        @Override
                                        public void onError(Object successCampaign, int errorCode) {
                                            if (cb != null) {
                                                if (errorCode == 2) {
                                                    errorCode = 9;
                                                }
                                                cb.onError(successCampaign, errorCode);
                                            }
                                        }

                                        @Override
                                        public void onResult(String tag, AdSlot campaign) {
                                            // A retry that finds a campaign still loads its
                                            // images, and only then reports success to the
                                            // original callback; a missing file marks the campaign
                                            // NEED_CREATIVE and fails it.
                                            new AssetLoader(tag, campaign, new LoadCallback() {
                                                @Override
                                                public void onFailed(AdSlot campaign, int erroCode) {
                                                    markNeedCreative(campaign.getKey());
                                                    if (cb != null) {
                                                        cb.onError(campaign, erroCode);
                                                    }
                                                }

                                                @Override
                                                public void onLoaded(String unitId, AdSlot campaign, RequestInfo requestInfo) {
                                                    if (cb != null) {
                                                        cb.onResult(unitId, campaign);
                                                    }
                                                }
                                            }, req.requestInfo);
                                        }
                                    }, req.requestType, 0, req.requestInfo, true, true);
                        }
                        // The request leaves its group whatever the callback type, so a timed-out
                        // request is handled once.
                        shouldClear.remove(req);
                    }
                }
            }
        }
    }

    private void onSessionStart() {
        this.campaignStore.startSession();
    }

    /**
     * Takes the campaign out of core's ready profiles and sets NEED_CREATIVE; returns at once when
     * the manager was built disabled.
     */
    private void markNeedCreative(String campaignId) {
        if (this.config == null) {
            return;
        }

        AdSlot slot = core.getStore().findCampaign(campaignId);
        if (slot != null) {
            core.removeReadyProfile(slot);
            core.getStore().updateStatus(slot, AdSlot.AdStatus.NEED_CREATIVE);
        }
    }

    /**
     * Clearing requestedCampaigns makes the first-pick file check run again in the next session.
     */
    private void onSessionEnd() {
        this.campaignStore.endSession();
        this.requestedCampaigns.clear();

        ImageCache.clearPendingIds();
    }

    //Reload the campaign store with the current ads and settings
    private void refreshAdList() {
        // If settings, app config or its slot config is missing, the store keeps whatever it
        // loaded last.
        List<AdSlot> ads = this.core.getStore().getCurrentAdList();
        AdSettings settings = this.config.getSettings();
        AppConfig appConfig = this.config.getAppConfig();

        if (settings == null || appConfig == null || appConfig.getSlotConfig() == null) {
            return;
        }

        this.campaignStore.loadCampaigns(ads, settings, appConfig.getSlotConfig(),
                this.core.getStore().getCapManager());
    }

    /**
     * Returns null when core is null, which is the case for a manager built disabled.
     */
    private Context getContext() {
        return core != null ? core.getContext() : null;
    }

    /**
     * Hands the tasks queued by requestAdDelayed and preload to the delayed scheduler's flush.
     */
    private void drainPendingTasks() {
        if (this.delayedScheduler != null) {
            this.delayedScheduler.flush();
        }
    }

    /*---- Public API ----*/
    public synchronized AdSlot loadAdSync(String tag, String placementKey, int count,
                                          AdManager.RequestType type, ResultHolder resultStatus) {
        // Passes timeout 0, so requestAdDelayed takes the immediate path and the callback runs
        // before this call returns, which is why lastCampaign can be read right after.
        requestAdDelayed(tag, placementKey, count, new ResultCallback() {
            @Override
            public void onError(Object successCampaign, int errorCode) {
                PreloadManager.this.lastCampaign = null;
                if (resultStatus != null) {
                    resultStatus.status = errorCode;
                }
            }

            @Override
            public void onResult(String tag, AdSlot campaign) {
                // No listener is given, so nothing here waits for or reports the image loads.
                new AssetLoader(tag, campaign, null, null);
                PreloadManager.this.lastCampaign = campaign;
                if (resultStatus != null) {
                    resultStatus.status = 1;
                }
            }
        }, type, 0, null, false);

        return PreloadManager.this.lastCampaign;
    }


    /*--- EventDispatcher.EventListener interfaces ---*/
    @Override
    public List<EventDispatcher.EventType> getEventTypes() {
        return Arrays.asList(this.subscribedEvents);
    }

    @Override
    public void onEvent(Bundle body) {
        if (!enabled) {
            return;
        }

        // The int under "type" is used as an ordinal of EventType, so a value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        EventDispatcher.EventType eventType = EventDispatcher.EventType.values()[
                body.getInt("type")
        ];

        switch (eventType) {
            case SESSION_START:
                this.onSessionStart();
                break;
            case SESSION_END:
                this.onSessionEnd();
                break;
            case DATA_ADLIST_CHANGED:
            case DATA_PH_CFG_CHANGED:
            case DATA_SERVING_CFG_CHANGED:
                this.refreshAdList();
                break;
            case SDK_SHUT_DOWN:
                // enabled is cleared before draining, so delayed tasks that run now fail with 8,
                // and the requests still queued then fail with 7.
                enabled = false;
                this.drainPendingTasks();
                this.cancelAllRequests(7);
                break;
            case CONFIG_UPDATE_FINISH: //Now we can process the pending tasks before SDK initialized
                this.drainPendingTasks();
                break;
            default:
                break;
        }
    }

    /**
     * Ignored on a disabled manager, so no timeout tasks are ever scheduled for it.
     */
    public void setScheduler(DelayedTaskQueue scheduler) {
        if (enabled) {
            this.scheduler = scheduler;
        }
    }

    /*---- SdkCore.ProfileListener interfaces ---*/
    @Override
    public void onProfileEvent(AdSlot slot, SdkCore.ProfileEvent event) {
        // Only PROFILE_READY is handled; it serves requests waiting for that campaign.
        switch (event) {
            case PROFILE_READY:
                this.deliverCampaign(slot); //handle pending requests
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing on a disabled manager, where campaignStore is null.
     */
    public void cancelPlacement(String placementKey) {
        if (campaignStore != null) {
            campaignStore.removeGroup(placementKey);
        }
    }

    /**
     * Creates an empty group when none exists, then removes the first request with the tag, whose
     * callback fails with 7.
     */
    public synchronized void removeTaggedRequest(String placementId, int placementStyle, String tag) {
        if (!enabled) {
            return;
        }

        AdInfo adInfo = this.config.getAdInfoByPlacement(placementId);
        if (adInfo == null || adInfo.getGroupKey() == null) {
            return;
        }

        String groupKey = adInfo.getGroupKey();
        synchronized (this.pendingGroups) {
            if (!this.pendingGroups.containsKey(groupKey)) {
                this.pendingGroups.put(groupKey, new PreloadGroup(groupKey));
            }

            PreloadGroup group = this.pendingGroups.get(groupKey);
            group.removeByTag(tag);
        }
    }

    public synchronized void loadAd(String unitId, final String placementKey, final int style,
                                    final AdCallback callback, AdManager.RequestType type,
                                    long timeout) {
        // An empty unitId becomes placement key, underscore, style; placement "home" with style 3
        // gives "home_3".
        if (unitId == null || unitId.equals("")) {
            unitId = String.format("%s_%d", placementKey, style);
        }

        requestAdDelayed(unitId, placementKey, style, new ResultCallback() {
            @Override
            public void onError(Object successCampaign, int errorCode) {
              if (callback != null) {
                  callback.onFailed(errorCode);
              }
            }

            @Override
            public void onResult(String unitId, AdSlot campaign) {
                // The caller hears onReady only after every image is loaded; a missing file marks
                // the campaign NEED_CREATIVE and reports the error code instead.
                new AssetLoader(unitId, campaign, new LoadCallback() {
                    @Override
                    public void onFailed(AdSlot campaign, int erroCode) {
                        markNeedCreative(campaign.getKey());
                        if (callback != null) {
                            callback.onFailed(erroCode);
                        }
                    }

                    @Override
                    public void onLoaded(String unitId, AdSlot campaign, RequestInfo requestInfo) {
                        if (callback != null) {
                            callback.onReady(campaign);
                        }
                    }
                }, null);
            }
        }, type, timeout, null, false);
    }

    /**
     * Follows loadAd but keeps unitId as given, carries requestInfo through to the request and the
     * loader, and passes the failed campaign to the listener.
     */
    public synchronized void loadAdWithListener(String unitId, final String placementKey,
                                                final int style, final ADHelperListener callback,
                                                AdManager.RequestType type,
                                                long timeout, RequestInfo requestInfo) {
        requestAdDelayed(unitId, placementKey, style, new ResultCallback() {
            @Override
            public void onError(Object successCampaign, int errorCode) {
                if (callback != null) {
                    callback.onFailed(successCampaign, errorCode);
                }
            }

            @Override
            public void onResult(String unitId, AdSlot campaign) {
                new AssetLoader(unitId, campaign, new LoadCallback() {
                    @Override
                    public void onFailed(AdSlot campaign, int erroCode) {
                        markNeedCreative(campaign.getKey());
                        if (callback != null) {
                            callback.onFailed(campaign, erroCode);
                        }
                    }

                    @Override
                    public void onLoaded(String unitId, AdSlot campaign, RequestInfo requestInfo) {
                        if (callback != null) {
                            callback.onADLoaded(unitId, campaign, requestInfo);
                        }
                    }
                }, requestInfo);
            }
        }, type, timeout, requestInfo, false);
    }

    public synchronized void preload(final String []placementKeys, final int[] preloadCounts) {
        if (!this.core.isReady() || this.delayedScheduler == null) {
            // The direct path here and the delayed path below mirror the order used in
            // requestAdDelayed, which also runs at once when no delayed scheduler is set.
            preloadAll(placementKeys, preloadCounts, 60000L);
        } else {
            // The delayed path gives preloading a 60000 ms budget measured from now.
            final long createdAt = SystemClock.elapsedRealtime();// milliseconds;
            final long expiresAt = deadlineFromNow(60000L);

            ScheduledTask task = new ScheduledTask() {
                @Override
                public void run() {
                    // Passes the budget left when the task runs; run after 20000 ms it passes
                    // 40000, and past the budget it passes 0, which still queues the requests with
                    // timeout tasks that are due at once.
                    long realTimeout = SystemClock.elapsedRealtime() - createdAt;
                    long targetDeadline = 60000L - realTimeout;
                    if (targetDeadline < 0) {
                        targetDeadline = 0;
                    }

                    PreloadManager.this.preloadAll(placementKeys, preloadCounts, targetDeadline);
                }

                @Override
                public boolean isDue(long currentDeadline) {
                    return (currentDeadline - this.getDeadline()) >= 0;
                }

                @Override
                public long getDeadline() {
                    return expiresAt;
                }

                @Override
                public String getTag() {
                    // Tagged with its creation time, so two preload calls made at the same
                    // millisecond share a tag.
                    return "" + createdAt;
                }
            };
            this.delayedScheduler.enqueue(task);
            this.core.activate();
        }
    }

    /**
     * Returns the map itself, not a copy, and null for a disabled manager; other code here locks
     * the map before touching it.
     */
    @Override
    public synchronized Map<String, PreloadGroup> getPreloadGroups() {
        return this.pendingGroups;
    }

    /**
     * Ignored on a disabled manager; while unset, requestAdDelayed and preload always run
     * immediately.
     */
    public void setDelayedScheduler(DelayedTaskQueue scheduler) {
        if (enabled) {
            this.delayedScheduler = scheduler;
        }
    }
}
