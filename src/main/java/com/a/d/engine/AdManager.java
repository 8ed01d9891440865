/*
 * Builds one ad engine per process and turns calls from the host app and the ad views into event
 * bundles on a single dispatcher. The constructor creates the config, repository, core, preload
 * manager and scheduler in a fixed order. It puts the listening parts on the dispatcher, then
 * reports the current network and SDK_INIT. Every event is a Bundle whose "type" is an
 * EventDispatcher.EventType ordinal, plus keyed extras. Activity resume and pause calls keep a set
 * of resumed activities that opens a session and, after a delay with none resumed, ends it on the
 * main thread.
 */
package com.a.d.engine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.a.d.imagecache.ImageCache;
import com.a.d.p.c.layouts.BaseAdView;
import com.ad.stream.event.EventType;
import com.ads.macros.AdRepository;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.AppConfig;
import com.ads.sdk.config.DataCache;
import com.ads.sdk.engine.AdScheduler;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.util.ProfileNotifier;
import com.ads.util.ListUtils;
import com.lannetro.cache.AdPlaybackTracker;
import com.torrobex.sdk.InterstitialAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's facade, one per process: it builds and wires the engine (event dispatcher, config,
 * ad store, core, preload manager, ad scheduler, player controller) and turns the ad views' and
 * the API's calls into events.
 */
public class AdManager {
    /** The kind of an ad request; every caller passes null. */
    public enum RequestType {
    }

    /** Hears the ad views being attached and detached; nobody sets one yet. */
    public interface AdListener {
        void onAdAttached(BaseAdView adView);

        void onAdDetached(BaseAdView adView);
    }

    /**
     * Assigned only inside the synchronized init, so concurrent first calls still build a single
     * instance.
     */
    private static AdManager instance;

    private final EventDispatcher dispatcher;
    private final AdConfig config;
    private final AdRepository store;
    private final SdkCore core;
    private final PreloadManager preloadManager;
    private final AdScheduler scheduler;
    private final PlayerController playerController;
    private final Context context;
    /**
     * No member of this class assigns it, so getAdListener returns null.
     */
    private AdListener adListener;
    /** Time of the last impression, by placement. */
    private final Map<String, Long> impressionTimes = new HashMap<String, Long>();
    /** The playback trackers of ad units, so that another view of the same unit reuses its tracker. */
    private final Map<String, AdPlaybackTracker> trackers = new HashMap<String, AdPlaybackTracker>();

    /** How long the app may stay in the background before its session ends. */
    private static final long SESSION_END_DELAY = 2000;

    /**
     * Runs the delayed session end and the delayed VPAID ready notices on the main thread,
     * whatever thread scheduled them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the identity hash codes of the activities resumed now, so no reference to an activity
     * is kept and its equals is not used.
     */
    private final Set<Integer> resumedActivities = new HashSet<Integer>();
    /**
     * The elapsedRealtime at which the open session began, or -1 when none is open; resume and
     * endSession test it against zero.
     */
    private long sessionStart = -1;
    /**
     * A ConcurrentHashMap, so threads can read and add entries without holding this object's lock.
     */
    private final Map<String, Set<String>> methodSettings = new ConcurrentHashMap<String, Set<String>>();
    private Object activity;
    /**
     * Insertion-ordered, so the order of getListeners follows registration order.
     */
    private final Set<InterstitialAd.__InterstitialAdListener> listeners = new LinkedHashSet<InterstitialAd.__InterstitialAdListener>();

    /**
     * Passes false for test mode, but if init already ran, the instance it built, with its test
     * mode, is returned unchanged.
     */
    public static AdManager getInstance(Context context) {
        return init(context, false);
    }

    /** Builds the SDK once per process; the test mode of the first call stays. */
    public static synchronized AdManager init(Context context, boolean testMode) {
        if (instance == null) {
            // Keeps the application context, so an activity passed in is not held for the life of
            // the process.
            instance = new AdManager(context.getApplicationContext(), testMode);
        }
        return instance;
    }

    private AdManager(Context context, boolean testMode) {
        this.context = context;
        dispatcher = new EventDispatcher();
        config = new AdConfig(context, testMode);
        // The repository keeps its data in the app-private "ad_data" directory and needs the
        // config and the dispatcher, so those are built first.
        store = new AdRepository(config, dispatcher, new DataCache(context.getDir("ad_data", Context.MODE_PRIVATE)));
        core = new SdkCore(context, dispatcher, config, store);
        // The repository and the core refer to each other, so the core is handed to the repository
        // only after both exist.
        store.setSdk(core);
        store.setLogger(core.getReportSender());
        // The core's worker is started before the core is added as a dispatcher listener.
        core.startWorker();
        dispatcher.addListener(core);
        preloadManager = new PreloadManager(core, config, new ImageCache(Integer.MIN_VALUE), true);
        // Both queues post to the main looper, so the preload manager's scheduled tasks run on the
        // main thread.
        preloadManager.setScheduler(new DelayedTaskQueue(new Handler(Looper.getMainLooper())));
        preloadManager.setDelayedScheduler(new DelayedTaskQueue(new Handler(Looper.getMainLooper())));
        dispatcher.addListener(preloadManager);
        scheduler = new AdScheduler(context);
        dispatcher.addListener(scheduler);
        playerController = new PlayerController(context);
        // The repository starts only once every listener is on the dispatcher.
        store.start();

        // Calling the receiver directly, with a null intent, sends the starting network type
        // before any broadcast arrives; onReceive never reads the intent.
        networkReceiver.onReceive(context, null);
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // SDK_INIT is dispatched after NETWORK_CHANGED, so listeners already have the network type
        // when they see it.
        dispatcher.dispatchEvent(event(EventDispatcher.EventType.SDK_INIT));
    }

    /** Tells the core the network type (NETWORK_CHANGED) at start and on each connectivity change. */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            Bundle networkChanged = event(EventDispatcher.EventType.NETWORK_CHANGED);
            // -1 means offline: there is no active network, or it is not connected. Otherwise the
            // value is the ConnectivityManager network type.
            networkChanged.putInt("network_type", network != null && network.isConnected() ? network.getType() : -1);
            dispatcher.dispatchEvent(networkChanged);
        }
    };

    /**
     * Every event begins as a Bundle whose "type" is the EventType ordinal, so reordering that
     * enum changes the numbers that listeners read.
     */
    private static Bundle event(EventDispatcher.EventType type) {
        Bundle event = new Bundle();
        event.putInt("type", type.ordinal());
        return event;
    }

    public AppConfig getAppConfig() {
        return core.getAppConfig();
    }

    public AdInfo getAdInfo(String placementId) {
        return config.getAdInfoByPlacement(placementId);
    }

    public PreloadManager getPreloadManager() {
        return preloadManager;
    }

    /** A placement the app asks ads for; the core lists them. */
    public void registerPlacement(String placementId) {
        config.addPlacementId(placementId);
    }

    /** The SDK session's id, the "token" of ad requests. */
    public String getSessionKey() {
        return core.getSessionId();
    }

    /** The app process's session id, the "app_session" of ad requests. */
    public String getAppSessionId() {
        return config.getSessionId();
    }

    /** Whether the SDK runs in test mode. */
    public boolean isTestMode() {
        return config.isTestMode();
    }

    /** The request's serial number for the placement; -1 when no session is open. */
    public int nextSerialNumber(String placementId) {
        return core.incrementCount(placementId);
    }

    /** Whether the SDK has been shut down. */
    public boolean isShutDown() {
        return core.isShutDown();
    }

    /** Whether the placement's last ad was shown less than its cap interval ago. */
    public boolean isInGuardTime(String placementId) {
        AdInfo info = config.getAdInfoByPlacement(placementId);
        Long shown;
        // impressionTimes is a plain HashMap, so both reads and writes lock on it.
        synchronized (impressionTimes) {
            shown = impressionTimes.get(placementId);
        }
        AppConfig appConfig = core.getAppConfig();
        // Example: shown at 10000 ms, now 12000 ms, cap 5000 ms gives 2000 < 5000, so the
        // placement is in guard time. An unknown placement, no recorded impression or no app
        // config yet all give false.
        return info != null && shown != null && appConfig != null
                && System.currentTimeMillis() - shown < appConfig.getMaxCapFor(info.getPlacementKey());
    }

    /** Whether the slot may still be shown for the placement. */
    public boolean isAdAvailable(String placementId, String slotKey) {
        return core.canShow(placementId, slotKey);
    }

    public void clearPlacement(String placementId) {
        // Only cancels the preload work; the placement id stays registered in the config.
        preloadManager.cancelPlacement(placementId);
    }

    public void activatePlacement(String placementId) {
        Bundle active = event(EventDispatcher.EventType.ACTIVE_PLACEMENT);
        // Sent as a one-element array under "placement".
        active.putStringArray("placement", new String[] { placementId });
        dispatcher.dispatchEvent(active);
    }

    /** The method names found per class kind, shared by the stream helpers. */
    public Map<String, Set<String>> getMethodSettings() {
        // Returns the live map, not a copy, so changes made by any caller are seen by all.
        return methodSettings;
    }

    /** The full-screen ad activity's controller while one is open. */
    public synchronized Object getActivity() {
        return activity;
    }

    public synchronized void setActivity(Object activity) {
        this.activity = activity;
    }

    /** Registered by an ad's show(): the last one registered is that of the ad shown full screen next. */
    public synchronized void registerListener(InterstitialAd.__InterstitialAdListener listener) {
        // Removing first moves an already registered listener to the end, because adding an
        // existing element to a LinkedHashSet keeps its old position.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public synchronized void unregisterListener(InterstitialAd.__InterstitialAdListener listener) {
        listeners.remove(listener);
    }

    /** The registered interstitial listeners, the last registered last. */
    public synchronized List<InterstitialAd.__InterstitialAdListener> getListeners() {
        // A copy, so callers can iterate while others register or unregister.
        return new ArrayList<InterstitialAd.__InterstitialAdListener>(listeners);
    }

    /** An ad event of a view (AD_EVENT); the request's shouldTrack says whether it is tracked. */
    public void trackEvent(String token, AdRequest request) {
        Bundle event = event(EventDispatcher.EventType.AD_EVENT);
        event.putInt("ad_event_type", request.eventType.ordinal());
        event.putString("campaign_id", request.adSlot.getKey());
        // The response is the slot's action for this vendor and event type.
        event.putParcelable("response", request.adSlot.getAction(request.vendor, request.eventType));
        event.putString("placement", request.placementId);
        event.putString("token", token);
        event.putString("tracking_source", request.extraInfo);
        event.putInt("can_tracking", request.shouldTrack ? 1 : 0);
        // Copies each key of pendingEvent into the bundle: Booleans stay booleans, and every other
        // value becomes its string form, so numbers arrive as strings. A key equal to one set
        // above, such as "token", overwrites it.
        if (request.pendingEvent != null) {
            Iterator<String> keys = request.pendingEvent.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = request.pendingEvent.opt(key);
                if (value instanceof Boolean) {
                    event.putBoolean(key, (Boolean) value);
                } else {
                    event.putString(key, String.valueOf(value));
                }
            }
        }
        dispatcher.dispatchEvent(event);
    }

    /** The outcome of an ad request (AD_REQUEST); startTime is on the elapsedRealtime clock. */
    public void reportRequest(String token, String placementId, int place, int result, long startTime,
                              int serialNo, String appSession) {
        Bundle event = event(EventDispatcher.EventType.AD_REQUEST);
        event.putString("token", token);
        event.putString("placement", placementId);
        event.putInt("place", place);
        event.putInt("result", result);
        // Example: a request started at elapsedRealtime 5000 and reported at 5750 gives
        // elapsed_time 750.
        event.putLong("elapsed_time", SystemClock.elapsedRealtime() - startTime);
        event.putInt("serial_no", serialNo);
        event.putString("app_session", appSession);
        dispatcher.dispatchEvent(event);
    }

    /** A resumed activity opens the session (SESSION_START) when none is open. */
    public synchronized void onActivityResume(Activity activity) {
        // Cancels a pending session end, so returning within SESSION_END_DELAY keeps the same
        // session.
        mainHandler.removeCallbacks(endSession);
        resumedActivities.add(System.identityHashCode(activity));
        dispatcher.dispatchEvent(event(EventDispatcher.EventType.ACTIVITY_RESUME));
        if (sessionStart < 0) {
            sessionStart = SystemClock.elapsedRealtime();
            // SESSION_START follows ACTIVITY_RESUME, and only for the first resume while no
            // session is open.
            dispatcher.dispatchEvent(event(EventDispatcher.EventType.SESSION_START));
        }
    }

    /** When no activity is left resumed for SESSION_END_DELAY, the session ends (SESSION_END). */
    public synchronized void onActivityPause(Activity activity) {
        resumedActivities.remove(System.identityHashCode(activity));
        dispatcher.dispatchEvent(event(EventDispatcher.EventType.ACTIVITY_PAUSE));
        if (resumedActivities.isEmpty()) {
            // Only schedules the end; endSession checks the state again when it runs.
            mainHandler.postDelayed(endSession, SESSION_END_DELAY);
        }
    }

    private final Runnable endSession = new Runnable() {
        @Override
        public void run() {
            synchronized (AdManager.this) {
                // Checks again because a resume may have come after the post. The sessionStart
                // test keeps a second queued run from sending SESSION_END twice.
                if (resumedActivities.isEmpty() && sessionStart >= 0) {
                    Bundle end = event(EventDispatcher.EventType.SESSION_END);
                    // Whole seconds, truncated: 65400 ms gives 65.
                    end.putInt("duration", (int) ((SystemClock.elapsedRealtime() - sessionStart) / 1000));
                    // Reset before dispatching, so the next resume opens a new session.
                    sessionStart = -1;
                    dispatcher.dispatchEvent(end);
                }
            }
        }
    };

    public void setAudienceTargetingTags(List<String> tags) {
        // The tags are stored before the event goes out, so listeners that read the config see the
        // new tags.
        config.setPlacementTags(tags);
        dispatcher.dispatchEvent(event(EventDispatcher.EventType.AUDIENCE_TARGETING_UPDATE));
    }

    /** The app's listener decides over the landing pages of clicks (see AdEventHandler). */
    public void setAdUrlLoadingListener(Object listener) {
        core.setOwner(listener);
    }

    /** The alarm's periodic fetch (TASK_BACKGROUND_FETCH). */
    public void triggerBackgroundFetch() {
        dispatcher.dispatchEvent(event(EventDispatcher.EventType.TASK_BACKGROUND_FETCH));
    }

    /** A named custom event with its data (EVENT_TRACKING). */
    public void trackEvent(String eventName, JSONObject data) {
        Bundle event = event(EventDispatcher.EventType.EVENT_TRACKING);
        event.putString("event_name", eventName);
        // A null data throws here, before anything is dispatched.
        event.putString("event_data", data.toString());
        dispatcher.dispatchEvent(event);
    }

    /** A video's progress (VIDEO_VIEW). */
    public void reportVideoView(String token, String placement, boolean started, AdSlot slot, int reportType,
                                int currentTime, int percentage, boolean hasMoat, int duration) {
        Bundle event = event(EventDispatcher.EventType.VIDEO_VIEW);
        event.putString("token", token);
        event.putString("placement", placement);
        event.putBoolean("started", started);
        event.putString("campaign_id", slot.getKey());
        // The video action is looked up with no vendor.
        event.putParcelable("response", slot.getAction(null, EventType.VIDEO_VIEW));
        event.putInt("report_type", reportType);
        event.putInt("current_time", currentTime);
        event.putInt("percentage", percentage);
        event.putBoolean("has_moat", hasMoat);
        event.putInt("duration", duration);
        dispatcher.dispatchEvent(event);
    }

    public PlayerController getPlayerController() {
        return playerController;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void markImpression(String placementId, long timeMillis) {
        synchronized (impressionTimes) {
            // isInGuardTime compares this value with System.currentTimeMillis, so timeMillis
            // belongs on that clock.
            impressionTimes.put(placementId, timeMillis);
        }
    }

    /** An ad view was attached to or detached from a window (AD_VIEW_ATTACHED_TO_WINDOW_STATE). */
    public void setAttached(boolean attached, AdSlot slot) {
        Bundle event = event(EventDispatcher.EventType.AD_VIEW_ATTACHED_TO_WINDOW_STATE);
        // 1 for attached, 0 for detached.
        event.putInt("result", attached ? 1 : 0);
        event.putString("campaign_id", slot.getKey());
        dispatcher.dispatchEvent(event);
    }

    /** The tracker another view of this ad unit registered, or null. */
    public AdPlaybackTracker getTracker(String adUnitId) {
        synchronized (trackers) {
            return trackers.get(adUnitId);
        }
    }

    /** True when every asset file of the slot is downloaded. */
    public boolean isCached(AdSlot slot) {
        return ListUtils.hasAllAssets(context, slot.getAssets());
    }

    /** True once the SDK has stopped, which ends the manual looping of videos. */
    public boolean isPlaybackFinished() {
        return core.isShutDown();
    }

    /** The SDK's config, which the actions take to open a URL. */
    public AdConfig getConfig() {
        return config;
    }

    /**
     * The source tag a video card shows instead of its countdown (the wifi tag). Nothing in this
     * tree sets one, so video cards show the countdown.
     */
    public String getSourceUrl() {
        return null;
    }

    /** The view of this token's ad hands its tracker to the full-screen view (getTracker). */
    public void registerRenderer(String token, AdPlaybackTracker renderer) {
        synchronized (trackers) {
            // Stored under the token here and looked up by ad unit id in getTracker. A later put
            // with the same key replaces the tracker.
            trackers.put(token, renderer);
        }
    }

    /** A VPAID creative has loaded: after delayMs its slot is announced ready (DATA_ASSET_READY). */
    public void scheduleAd(final AdSlot slot, int delayMs) {
        // The slot is captured in the runnable and announced on the main thread once delayMs has
        // passed.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileNotifier.notifyReady(config, dispatcher, slot);
            }
        }, delayMs);
    }
}
