/*
 * Central engine that takes SDK events as Bundles, turns each into a Message on a background
 * HandlerThread, and routes it by event-type ordinal to one of six handler objects. The
 * constructor builds the shared services (thread pool, HTTP client, download manager, report
 * sender, prefetcher, state tracker), and the handlers reach them through the getters and the
 * PlacementInfo methods. startWorker must run before onEvent, because the Handler that messages
 * target is created only there. The class also records which ad slots have been reported ready, so
 * each slot key produces its reports and notifications only once, and it reports download traffic.
 */
package com.a.d.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import com.ads.sdk.config.AppConfig;
import com.ad.stream.sdk.SdkInfo;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.StateTracker;
import com.ads.sdk.download.DownloadManager;
import com.ads.sdk.download.DownloadItem;
import com.ads.sdk.download.HttpClient;
import com.a.d.engine.EventDispatcher.EventListener;
import com.a.d.engine.EventDispatcher.EventType;
import com.ads.delivery.AdDeliveryHelper;
import com.ad.stream.handler.AdEventHandler;
import com.ad.stream.handler.NetworkChangeHandler;
import com.ad.stream.handler.PlacementHandler;
import com.ad.stream.handler.PlacementInfo;
import com.ad.stream.handler.SdkLifecycleHandler;
import com.ad.stream.handler.SessionHandler;
import com.ad.stream.handler.TrackingHandler;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.preview.PreviewController;
import com.ads.sdk.report.JsonUtil;
import com.ads.sdk.report.ReportBuilder;
import com.ads.sdk.report.ReportField;
import com.ads.sdk.report.ReportSender;
import com.ads.sdk.resource.ResourceRegistry;
import com.ads.sdk.stats.StatsSnapshot;
import com.ads.macros.AdRepository;
import com.ad.stream.tracking.TrackingContext;
import com.ad.stream.tracking.TrackingHelper;
import com.ads.util.AdLogger;
import com.ads.util.DeviceUtil;
import com.ad.stream.util.ErrorReporter;
import com.ads.sdk.util.ProfileNotifier;
import com.ads.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Serves as the event listener fed by EventDispatcher and as the PlacementInfo view of the current
 * configuration that the handler objects read.
 */
public class SdkCore implements EventListener, PlacementInfo {

    private Context context = null;
    private EventDispatcher callback = null;
    private DownloadManager cacheManager = null;
    private AdConfig config = null;
    private AdRepository adStore = null;
    private StateTracker stateTracker = null;
    private Prefetcher scheduler = null;
    private HttpClient httpClient = null;
    private ReportSender reportSender = null;
    private PreviewController previewController = null;
    private TaskRouter taskRouter = null;

    /**
     * Maps an EventType ordinal to its handler; filled once by initHandlers and read on the worker
     * thread for each message.
     */
    private SparseArray<MessageHandler> handlers = null;
    /**
     * Stays null until startWorker runs, so onEvent and anything that posts to getHandler need
     * startWorker to have been called first.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    private ProfileListener profileListener = null;
    private ProfileProvider profileProvider = null;
    private ResourceRegistry resourceRegistry = null;
    private ExecutorService executor = null;
    private int networkType = 0;
    /**
     * 1 means single mode and 2 means multi mode; with the default of 2, incrementCount returns -1
     * until setSdkMode switches to 1.
     */
    private int sdkMode = 2;
    private String[] activeGroups = null;
    /**
     * Held weakly so this core does not keep the owner alive; getOwner returns null once the owner
     * has been collected.
     */
    private WeakReference<Object> ownerRef = null;
    private boolean shutDown = false;
    private Object userData = null;
    /**
     * Per-key call counters; every access goes through a synchronized method, so they share the
     * instance lock with getSessionId and refreshSessionId.
     */
    private Map<String, Integer> callCounts = null;
    private String sessionId = null;

    private SdkLifecycleHandler sdkLifecycleHandler = null;
    private PlacementHandler dataHandler = null;
    private SessionHandler sessionHandler = null;
    private AdEventHandler adHandler = null;
    private NetworkChangeHandler networkHandler = null;
    private TrackingHandler trackingHandler = null;

    /**
     * Keys of slots already handled by onProfileReady; a key stays here until removeReadyProfile
     * drops it, which blocks repeat reports for the same slot.
     */
    private Map<String, Boolean> readyProfiles = new HashMap<String, Boolean>();

    /**
     * Every type listed here also has an entry in initHandlers (30 in each), so adding an event
     * type needs both a new entry here and a new handlers.put, or its messages will be dropped by
     * the worker.
     */
    private final EventType[] subscribedEvents = new EventType[]{
            EventType.SDK_INIT, EventType.SDK_FINI, EventType.SESSION_START, EventType.SESSION_END,
            EventType.DATA_ADLIST_CHANGED, EventType.DATA_SERVING_CFG_CHANGED, EventType.DATA_PH_CFG_CHANGED, EventType.DATA_ASSET_READY,
            EventType.ACTIVE_PLACEMENT, EventType.TASK_BACKGROUND_FETCH, EventType.TASK_ADPREVIEW, EventType.TASK_SNAPSHOT, EventType.TASK_DOWNLOAD_PREVIEW_OK,
            EventType.DOWNLOAD_STRATEGY_CHANGED, EventType.AD_EVENT, EventType.AD_REQUEST, EventType.FLYING_AD_REQUEST, EventType.AD_REMOVE,
            EventType.VIDEO_VIEW, EventType.NETWORK_CHANGED, EventType.EVENT_TRACKING, EventType.AUDIENCE_TARGETING_UPDATE,
            EventType.LIMIT_AD_TRACKING_CHANGED, EventType.SDK_NON_READY_STATUS, EventType.PRELOAD_PROCESS, EventType.SDK_SHUT_DOWN,
            EventType.SDK_DOWNLOAD_TRAFFIC, EventType.ACTIVITY_RESUME, EventType.ACTIVITY_PAUSE, EventType.AD_MODE_CHANGED
    };

    /**
     * Filled on first call to getDeviceId and reused afterwards.
     */
    private String deviceId = null;

    @Override
    public List<String> getPlacementIds() {
        // Like most PlacementInfo getters, this dereferences config without a null check; only
        // isRewarded, getExtras, isFlyingEnabled and getAppConfig tolerate a null config.
        return config.getPlacementIds();
    }

    public boolean isSingleMode() {
        return sdkMode == 1;
    }

    public boolean isMultiMode() {
        return sdkMode == 2;
    }

    public String[] getActiveGroups() {
        return activeGroups;
    }

    @Override
    public long getCurrentTime() {
        return config.getClock().now();
    }

    @Override
    public String getAppId() {
        return config.getAppId();
    }

    @Override
    public String getBaseUrl() {
        return config.getBaseUrl();
    }

    @Override
    public int getSdkMode() {
        return sdkMode;
    }

    @Override
    public int getNetworkType() {
        return networkType;
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled();
    }

    @Override
    public String getTitle() {
        return config.getTitle();
    }

    @Override
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = DeviceUtil.getDeviceId(context);
        }
        return deviceId;
    }

    @Override
    public int getSdkVersion() {
        return SdkInfo.versionCode;
    }

    public Object getOwner() {
        // Returns null both when no owner was ever set and when the weakly held owner has been
        // collected.
        return (ownerRef != null) && (ownerRef.get() != null) ? ownerRef.get() : null;
    }

    @Override
    public boolean isRewarded() {
        return (config != null) ? config.isRewarded() : false;
    }

    @Override
    public JSONObject getExtras() {
        return (config != null) ? config.getExtras() : null;
    }


    public void notifyNetworkChange() {
        if (profileListener != null) {
            // The slot argument is null for NETWORK_CHANGE, so listeners must handle a null slot
            // for this event.
            profileListener.onProfileEvent(null, ProfileEvent.NETWORK_CHANGE);
        }
    }

    public Map<String, PreloadManager.PreloadGroup> getPreloadGroups() {
        // Needs setProfileProvider to have been called first; with no provider this throws
        // NullPointerException.
        return profileProvider.getPreloadGroups();
    }

    @Override
    public String getFormat() {
        return config.getFormat();
    }

    public void shutDown() {
        // isShutDown only becomes true here.
        shutDown = true;
        scheduler.shutDown();
    }

    public boolean isShutDown() {
        return shutDown;
    }

    public boolean isReady() {
        return stateTracker.isReady();
    }

    public void activate() {
        stateTracker.activate();
    }

    public boolean isActive() {
        return stateTracker.isActive();
    }

    public void deactivate() {
        stateTracker.deactivate();
    }

    public Object getUserData() {
        return userData;
    }

    @Override
    public List<EventType> getEventTypes() {
        return Arrays.asList(subscribedEvents);
    }

    /**
     * PROFILE_READY carries the ready slot from onProfileReady; NETWORK_CHANGE is sent with a null
     * slot from notifyNetworkChange.
     */
    public enum ProfileEvent {PROFILE_READY, NETWORK_CHANGE}

    public interface ProfileListener {
        void onProfileEvent(AdSlot slot, ProfileEvent event);
    }

    public interface ProfileProvider {
        Map<String, PreloadManager.PreloadGroup> getPreloadGroups();
    }

    /**
     * Implemented by each of the six handler objects stored in handlers; handleMessage runs on the
     * worker thread.
     */
    public interface MessageHandler {
        void handleMessage(Message message);
    }

    /**
     * The executor is created first because HttpClient needs it, and the same headers map is
     * handed to the HTTP client, the download manager and the report sender. Prefetcher,
     * TaskRouter and ReportSender receive this before adStore and stateTracker are assigned, so
     * their constructors see those two fields as null. The HandlerThread is only created here;
     * startWorker starts it.
     */
    public SdkCore(Context context, EventDispatcher callback, AdConfig config, AdRepository adStore) {
        this.executor = createExecutor();
        this.context = context;
        this.callback = callback;
        this.config = config;

        Map<String, String> headers = buildHeaders(this.config);
        this.httpClient = new HttpClient(this.executor, headers);

        resourceRegistry = new ResourceRegistry();

        // Default cache limits, overridden by the app configuration when present
        long maxCacheSize = 50 * 1024 * 1024 * 6L;
        long minCacheSize = 50 * 1024 * 1024L;

        // When an app configuration exists, both limits are replaced by its values, whatever they
        // are, so the defaults apply only without one.
        if (this.config.getAppConfig() != null) {
            maxCacheSize = this.config.getAppConfig().getMaxCacheSize();
            minCacheSize = this.config.getAppConfig().getMinCacheSize();
        }

        this.cacheManager = new DownloadManager(this.context, maxCacheSize, minCacheSize, headers);
        this.scheduler = new Prefetcher(this);
        this.taskRouter = new TaskRouter(this);
        this.handlerThread = new HandlerThread("SchedulerThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.reportSender = new ReportSender(this, this.config.getReportUrls(), headers);
        this.adStore = adStore;
        this.stateTracker = new StateTracker(this);
        this.callCounts = new HashMap<String, Integer>();

        // Gives the core a session id from the start; later calls to refreshSessionId replace it
        // under the instance lock.
        refreshSessionId();
        // Runs last so that the handler objects are built against a core whose services are
        // already in place.
        initHandlers();
    }

    /**
     * Sizes the pool from the CPU count: with 4 processors the core size is 9 and the maximum is
     * 17. ThreadPoolExecutor adds threads beyond the core size only when its queue is full, which
     * an unbounded LinkedBlockingQueue never is, so at most corePool threads run.
     */
    private ExecutorService createExecutor() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        int corePool = (cpuCount * 2) + 1;
        int maxPool = (cpuCount * 2 * 2) + 1;
        int kaTime = 60;
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(
                corePool, maxPool, kaTime, TimeUnit.SECONDS, new LinkedBlockingQueue());
        // Lets idle core threads end after the 60-second keep-alive as well; the method exists
        // from API level 9, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            tpe.allowCoreThreadTimeOut(true);
        }
        return tpe;
    }

    // Routes each event type (by ordinal) to the handler responsible for it
    private void initHandlers() {
        this.sdkLifecycleHandler = new SdkLifecycleHandler(this);
        this.dataHandler = new PlacementHandler(this);
        this.sessionHandler = new SessionHandler(this);
        this.adHandler = new AdEventHandler(this);
        this.networkHandler = new NetworkChangeHandler(this);
        this.trackingHandler = new TrackingHandler(this);

        this.handlers = new SparseArray<MessageHandler>();
        // Keys are ordinals, which matches onEvent using the bundle's "type" int as Message.what,
        // so senders must put EventType.ordinal() under "type", as onDownloadTraffic does.
        this.handlers.put(EventType.SDK_INIT.ordinal(), this.sdkLifecycleHandler);
        this.handlers.put(EventType.SDK_FINI.ordinal(), this.sdkLifecycleHandler);
        this.handlers.put(EventType.TASK_ADPREVIEW.ordinal(), this.sdkLifecycleHandler);
        this.handlers.put(EventType.TASK_SNAPSHOT.ordinal(), this.sdkLifecycleHandler);
        this.handlers.put(EventType.TASK_DOWNLOAD_PREVIEW_OK.ordinal(), this.sdkLifecycleHandler);
        this.handlers.put(EventType.SDK_NON_READY_STATUS.ordinal(), this.sdkLifecycleHandler);
        this.handlers.put(EventType.SDK_SHUT_DOWN.ordinal(), this.sdkLifecycleHandler);
        this.handlers.put(EventType.SDK_DOWNLOAD_TRAFFIC.ordinal(), this.sdkLifecycleHandler);

        this.handlers.put(EventType.SESSION_START.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.SESSION_END.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.TASK_BACKGROUND_FETCH.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.AUDIENCE_TARGETING_UPDATE.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.LIMIT_AD_TRACKING_CHANGED.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.PRELOAD_PROCESS.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.ACTIVITY_RESUME.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.ACTIVITY_PAUSE.ordinal(), this.sessionHandler);
        this.handlers.put(EventType.AD_MODE_CHANGED.ordinal(), this.sessionHandler);

        this.handlers.put(EventType.DATA_ADLIST_CHANGED.ordinal(), this.dataHandler);
        this.handlers.put(EventType.DATA_SERVING_CFG_CHANGED.ordinal(), this.dataHandler);
        this.handlers.put(EventType.DATA_PH_CFG_CHANGED.ordinal(), this.dataHandler);
        this.handlers.put(EventType.DATA_ASSET_READY.ordinal(), this.dataHandler);
        this.handlers.put(EventType.ACTIVE_PLACEMENT.ordinal(), this.dataHandler);

        this.handlers.put(EventType.AD_EVENT.ordinal(), this.adHandler);
        this.handlers.put(EventType.AD_REQUEST.ordinal(), this.adHandler);
        this.handlers.put(EventType.FLYING_AD_REQUEST.ordinal(), this.adHandler);
        this.handlers.put(EventType.AD_REMOVE.ordinal(), this.adHandler);
        this.handlers.put(EventType.VIDEO_VIEW.ordinal(), this.adHandler);

        this.handlers.put(EventType.NETWORK_CHANGED.ordinal(), this.networkHandler);
        this.handlers.put(EventType.DOWNLOAD_STRATEGY_CHANGED.ordinal(), this.networkHandler);
        this.handlers.put(EventType.EVENT_TRACKING.ordinal(), this.trackingHandler);
    }

    /**
     * Adds User-Agent only when the configured value is non-empty. If getUserAgent returns null,
     * isEmpty throws, the exception is logged, and an empty map is returned, so requests then go
     * out without that header.
     */
    public Map<String, String> buildHeaders(AdConfig config) {
        Map<String, String> headers = new HashMap<String, String>();
        try {
            if (config != null) {
                String userAgent = config.getUserAgent();
                if (!userAgent.isEmpty()) {
                    headers.put("User-Agent", userAgent);
                }
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
        return headers;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    @Override
    public void onEvent(Bundle eventData) {
        // Bundle.getInt returns 0 when "type" is missing, which routes the message to the event
        // type with ordinal 0. With handler still null, Message.obtain leaves no target and
        // sendToTarget throws NullPointerException.
        Message msg = Message.obtain(handler, eventData.getInt("type"));
        // The whole bundle goes along as the message data, so handlers read their own keys from
        // it.
        msg.setData(eventData);
        msg.sendToTarget();
    }

    public void setProfileListener(ProfileListener listener) {
        this.profileListener = listener;
    }

    public void setProfileProvider(ProfileProvider provider) {
        this.profileProvider = provider;
    }

    /**
     * Does nothing when usage is zero or negative. Otherwise it dispatches an SDK_DOWNLOAD_TRAFFIC
     * event carrying the byte count and, when the app configuration enables tracking, sends a
     * traffic report. Any exception is logged and swallowed, so a failure here never reaches the
     * download code.
     */
    public void onDownloadTraffic(DownloadItem task, long usage, int error) {
        try {
            AdLogger.debug("Download traffic, file [%s], traffic [%d], error [%d]", task.getFileName(), usage, error);

            if (usage > 0) {
                Bundle data = new Bundle();
                data.putInt("type", EventType.SDK_DOWNLOAD_TRAFFIC.ordinal());
                data.putLong("download_traffic", usage);
                this.callback.dispatchEvent(data);
                AppConfig appConfig = getAppConfig();
                if (appConfig != null && appConfig.isTrackingEnabled()) {
                    JSONObject body = new JSONObject();
                    JsonUtil.put(body, ReportField.FILE_NAME, task.getFileName());
                    JsonUtil.put(body, ReportField.URL_PATH, task.getUrlPath());
                    JsonUtil.put(body, ReportField.TOTAL_FILE_SIZE, Long.valueOf(task.getTotalSize()));
                    JsonUtil.put(body, ReportField.DOWNLOADED_SIZE, Long.valueOf(task.getDownloadedSize()));
                    JsonUtil.put(body, ReportField.DATA_USAGE, Long.valueOf(usage));
                    // Computed as 3 minus the attempts left: with 1 attempt left, TRY_COUNT is 2.
                    JsonUtil.put(body, ReportField.TRY_COUNT, Integer.valueOf(3 - task.getAttemptsLeft()));
                    JsonUtil.put(body, ReportField.ERROR_CODE, Integer.valueOf(error));
                    this.reportSender.reportTraffic(body);
                }
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    /**
     * Removing the key lets a later onProfileReady for the same slot report and notify again.
     */
    public void removeReadyProfile(AdSlot slot) {
        this.readyProfiles.remove(slot.getKey());
    }

    /**
     * Acts only the first time a slot key is seen, and the key is recorded before any check, so
     * even a slot that ends up non-cacheable is not reprocessed until removeReadyProfile.
     * Deliverable slots send a reuse report with size 0. Slots whose asset count is -1 send a new
     * report using the slot's total size and, when present, its ad-list reference. All other slots
     * use the computed cache size: a positive size sends a reuse report, while 0 or less sends
     * nothing and marks the slot not cacheable. The store update and the ready notifications then
     * depend on isCacheable.
     */
    public void onProfileReady(AdSlot slot, boolean reused) {
        long payloadSize;
        if (AdConfig.debugEnabled) {
            AdLogger.warn("Profile Ready [%d] %s", slot.getProfileId(), Arrays.toString(slot.getUnitIds()));
        }
        if (!this.readyProfiles.containsKey(slot.getKey())) {
            this.readyProfiles.put(slot.getKey(), true);
            // Stays 0 in the deliverable branch, so the store is updated there with a payload size
            // of 0.
            payloadSize = 0;
            if (AdDeliveryHelper.isDeliverableType(slot)) {
                JSONObject deliveryEvent = ReportBuilder.create(slot);
                ReportBuilder.put(deliveryEvent, ReportField.REUSE, reused ? 1L : 0L);
                ReportBuilder.put(deliveryEvent, ReportField.TOTAL_FILE_SIZE, payloadSize);
                this.reportSender.reportReuse(deliveryEvent);
            } else if (slot.getAssetCount() == -1) {
                payloadSize = slot.getTotalSize();
                JSONObject report = ReportBuilder.create(slot);
                ReportBuilder.put(report, ReportField.TOTAL_FILE_SIZE, payloadSize);
                if (slot.getAdListRef() != null) {
                    ReportBuilder.put(report, ReportField.AD_LIST_REF, slot.getAdListRef());
                }
                this.reportSender.reportNew(report);
            } else {
                payloadSize = slot.computeCacheSize(this.context);
                if (payloadSize > 0) {
                    JSONObject report = ReportBuilder.create(slot);
                    ReportBuilder.put(report, ReportField.REUSE, reused ? 1L : 0L);
                    ReportBuilder.put(report, ReportField.TOTAL_FILE_SIZE, payloadSize);
                    this.reportSender.reportReuse(report);
                } else {
                    slot.setCacheable(false);
                }
            }
            if (slot.isCacheable()) {
                // payloadSize is the value from whichever branch ran; for example, a computed
                // cache size of 2048 is stored together with the reuse flag.
                this.adStore.updateStatusAndReuse(slot, AdSlot.AdStatus.READY, reused, payloadSize);
                ProfileNotifier.notifyReady(this.config, this.callback, slot);
                if (profileListener != null) {
                    profileListener.onProfileEvent(slot, ProfileEvent.PROFILE_READY);
                }
            }
        }
    }

    /**
     * Clears the previous reference first; passing null leaves that cleared reference in place, so
     * getOwner then returns null.
     */
    public void setOwner(Object owner) {
        if (ownerRef != null) {
            ownerRef.clear();
        }
        if (owner != null) {
            ownerRef = new WeakReference<Object>(owner);
        }
    }

    public void updatePreview(String url) {
        if (previewController != null) {
            previewController.updatePreview(url);
        }
    }

    public void setActiveGroups(String[] groupKeys) {
        this.activeGroups = groupKeys;
    }

    public boolean isFlyingEnabled(AdInfo ad) {
        return (config != null) ? config.isFlyingEnabled(ad) : false;
    }

    public boolean canShow(String placementId, String slotKey) {
        return (this.adStore != null) ? this.adStore.canShow(placementId, slotKey) : false;
    }

    /**
     * Synchronized on the instance, the same lock incrementCount uses, so a clear cannot
     * interleave with a count update.
     */
    public synchronized void clearCallCounts() {
        this.callCounts.clear();
    }

    public synchronized String getSessionId() {
        return this.sessionId;
    }

    public synchronized void refreshSessionId() {
        this.sessionId = StringUtils.generateId();
    }

    public int getImpressionCount(String groupKey) {
        return this.adHandler.getImpressionCount(groupKey);
    }

    /**
     * Call once: starting a HandlerThread a second time throws IllegalThreadStateException. The
     * Handler runs on that thread's looper, ignores message types with no registered handler, and
     * reports any Throwable instead of letting it end the worker thread.
     */
    public void startWorker() {
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    MessageHandler h = SdkCore.this.handlers.get(msg.what);
                    if (h != null) {
                        h.handleMessage(msg);
                    }
                } catch (Throwable th) {
                    ErrorReporter.report(SdkCore.this.callback, th);
                }
            }
        };
        // The report sender is initialised on the worker thread and receives this Handler together
        // with the app configuration and the private events directory.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppConfig appConfig = SdkCore.this.config.getAppConfig();
                    // getDir creates the directory if it does not exist.
                    File tmpDir = SdkCore.this.context.getDir("I2WEVENTS", Context.MODE_PRIVATE);
                    SdkCore.this.reportSender.init(SdkCore.this.handler, appConfig, tmpDir);
                } catch (Throwable th) {
                    ErrorReporter.report(SdkCore.this.callback, th);
                }
            }
        });
    }

    public void setSdkMode(int mode) {
        this.sdkMode = mode;
    }

    public void preload(Bundle payload) throws IOException {
        this.dataHandler.preload(payload);
    }

    public void setUserData(Object data) {
        this.userData = data;
    }

    /**
     * Returns -1 in multi mode without counting. In single mode the first call for a key returns 1
     * and the next returns 2; keys accumulate until clearCallCounts.
     */
    public synchronized int incrementCount(String unitOrEventType) {
        if (isMultiMode()) {
            return -1;
        }
        Integer count = this.callCounts.get(unitOrEventType);
        int count2 = (count == null ? 0 : count);
        count2 += 1;
        this.callCounts.put(unitOrEventType, count2);
        return count2;
    }

    public Context getContext() {
        return this.context;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public EventDispatcher getCallback() {
        return this.callback;
    }

    public AdConfig getConfig() {
        return this.config;
    }

    public AdRepository getStore() {
        return this.adStore;
    }

    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    public DownloadManager getCacheManager() {
        return this.cacheManager;
    }

    public TaskRouter getTaskRouter() {
        return this.taskRouter;
    }

    public ReportSender getReportSender() {
        return this.reportSender;
    }

    @Override
    public int getStatus() {
        return config.getStatus();
    }

    public Prefetcher getPrefetcher() {
        return this.scheduler;
    }

    /**
     * Creates the controller only once and attaches it to the report sender at that time; later
     * calls do nothing.
     */
    public void initPreview() {
        if (this.previewController == null) {
            this.previewController = new PreviewController(this.context, this.config, this);
            this.reportSender.attachPreview(this.previewController);
        }
    }

    /**
     * Stops the controller but keeps it, so a later initPreview does not build a new one.
     */
    public void stopPreview() {
        if (this.previewController != null) {
            this.previewController.stop();
        }
    }

    public PreviewController getPreviewController() {
        return this.previewController;
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }

    public void scheduleAlarm() {
        this.sessionHandler.scheduleAlarm();
    }

    /**
     * Like getImpressionCount, this comes from the ad handler, not from callCounts.
     */
    public Map<String, Integer> getImpressionCounts() {
        return this.adHandler.getImpressionCounts();
    }

    public AppConfig getAppConfig() {
        return (config != null) ? config.getAppConfig() : null;
    }

    /**
     * The lock comes from the ad handler, which also owns the tracked-ads map returned below, so
     * callers that touch that map can synchronize on the same object the ad handler uses.
     */
    public Object getTrackingLock() {
        return this.adHandler.getLock();
    }

    public ConcurrentHashMap<String, Boolean> getTrackedAds() {
        return this.adHandler.getTrackedAds();
    }

    public StatsSnapshot getStats() {
        return this.resourceRegistry.getStats();
    }

    public void flushPendingTracking() {
        try {
            // Builds a new TrackingContext from this core on every call; any Throwable is passed
            // to ErrorReporter rather than rethrown.
            TrackingHelper.flushPending(new TrackingContext(this));
        } catch (Throwable th) {
            ErrorReporter.report(this.callback, th);
        }
    }

    /**
     * Starts and stops only the report sender; the worker thread and the executor are unaffected.
     */
    public void startReporting() {
        this.reportSender.start();
    }

    public void stopReporting() {
        this.reportSender.stop();
    }

}
