package com.ads.sdk.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.ads.macros.MacroValues;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSettings;
import com.ads.sdk.model.AdSlot;
import com.ads.util.AdLogger;
import com.ads.util.Clock;
import com.ads.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK-wide configuration, with its static debug flags. The ad server's base URL comes from the
 * host app's manifest meta-data {@link #BASE_URL_KEY}; the serving-config and report URLs derive
 * from it.
 */
public class AdConfig {
    /** Name of the application meta-data that holds the ad server's base URL. */
    public static final String BASE_URL_KEY = "com.ads.sdk.AD_SERVER_URL";

    /** AdLogger's master switch. */
    public static boolean logEnabled = false;
    // Debug switches, all off. BaseAdView makes its debug overlay only under DEBUG, so
    // debugOverlayEnabled may be switched on only together with DEBUG.
    public static boolean DEBUG = false;
    public static boolean debug = false;
    public static boolean debugEnabled = false;
    public static boolean debugOverlayEnabled = false;
    public static boolean DEBUG_FLAG = false;
    public static boolean DEBUG_MOAT = false;
    /** Plays video on a SurfaceView rather than a TextureView. */
    public static boolean useSurfaceView = false;

    private final Context context;
    private final boolean testMode;
    private final String baseUrl;
    private final String userAgent = System.getProperty("http.agent", "Android " + Build.VERSION.RELEASE);
    private final String androidId;
    private final String sessionId = StringUtils.generateId();
    private final Clock clock = new Clock();
    private AppConfig appConfig;
    private boolean refreshPending;
    private AdSettings settings;
    private final Map<String, AdInfo> placements = new HashMap<String, AdInfo>();
    private final Map<String, Integer> impressionCounts = new HashMap<String, Integer>();
    private MacroValues macroValues;
    private List<String> placementTags = Collections.emptyList();
    private final List<String> placementIds = new ArrayList<String>();

    public AdConfig(Context context, boolean testMode) {
        this.context = context;
        this.testMode = testMode;
        String url = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            url = meta == null ? null : meta.getString(BASE_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            AdLogger.error(e);
        }
        baseUrl = url;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return context.getPackageName();
    }

    /** The ad server's base URL, or null when the manifest gives none. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The serving-config URLs; null without a base URL, so nothing is loaded. */
    public String[] getServerUrls() {
        return baseUrl == null ? null : new String[]{baseUrl + "/config"};
    }

    public String[] getReportUrls() {
        return baseUrl == null ? null : new String[]{baseUrl + "/report"};
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public String getDeviceId() {
        return androidId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getAndroidIdMd5() {
        return hash("MD5", androidId);
    }

    /** The advertising id; not fetched, so null. */
    public String getIdfa() {
        return null;
    }

    public String getIdfaMd5() {
        return hash("MD5", getIdfa());
    }

    public String getIdfaSha1() {
        return hash("SHA-1", getIdfa());
    }

    public boolean isDoNotTrack() {
        return false;
    }

    public String getGeoGroupId() {
        return null;
    }

    public int getGeoId() {
        return 0;
    }

    public String getIp() {
        return null;
    }

    public String getIpv6() {
        return null;
    }

    public String getUnitGroup() {
        return "";
    }

    public List<String> getInstalledPackages() {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    public Clock getClock() {
        return clock;
    }

    public void setServerTimeOffset(long ms) {
        clock.setOffset(ms);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /** Takes the "app" object of the serving config. */
    public void setAppConfig(JSONObject app) {
        appConfig = new AppConfig(app);
    }

    /**
     * Takes the "inventories" of the serving config, the placements; with them and the app
     * config, the settings say whether ads are served.
     */
    public synchronized void setInventories(JSONArray inventories) {
        placements.clear();
        for (int i = 0; inventories != null && i < inventories.length(); i++) {
            AdInfo info = AdInfo.parse(inventories.optJSONObject(i));
            placements.put(info.getKey(), info);
        }
        settings = new AdSettings(appConfig, placements);
    }

    /** Null until the serving config has arrived. */
    public synchronized AdSettings getSettings() {
        return settings;
    }

    public synchronized AdInfo getAdInfoByPlacement(String placement) {
        return placements.get(placement);
    }

    public synchronized AdInfo getAdInfoByGroup(String group) {
        for (AdInfo info : placements.values()) {
            if (group != null && group.equals(info.getGroupKey())) {
                return info;
            }
        }
        return null;
    }

    public synchronized boolean hasPlacement(String placement) {
        return placements.containsKey(placement);
    }

    /** Whether a shown ad is followed by prefetching the next one for the placement's group. */
    public boolean isFlyingEnabled(AdInfo info) {
        return info != null && !info.isBlocked();
    }

    /** Adds impression counts by serving group; true when any count changed. */
    public synchronized boolean mergeImpressionCounts(Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            Integer old = impressionCounts.get(count.getKey());
            impressionCounts.put(count.getKey(), (old == null ? 0 : old) + count.getValue());
        }
        return !counts.isEmpty();
    }

    /** Keeps the impression counts in the SDK's preferences. */
    public synchronized void save() {
        context.getSharedPreferences("ad_sdk_config", Context.MODE_PRIVATE).edit()
                .putString("impression_counts", new JSONObject(impressionCounts).toString()).apply();
    }

    /** The slot of a running preview; there is none outside one (isRunning is false). */
    public AdSlot getCurrentSlot() {
        return null;
    }

    public synchronized MacroValues getMacroValues() {
        if (macroValues == null) {
            macroValues = new MacroValues(this);
        }
        return macroValues;
    }

    public AdFilter getAdFilter() {
        return appConfig == null ? null : appConfig.getFilter();
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isRunning() {
        return false;
    }

    public boolean isOnline() {
        return true;
    }

    public boolean isUnlimited() {
        return false;
    }

    public boolean isForceRefresh() {
        return refreshPending;
    }

    public void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    /** The value ad schedules are matched against; -1 would mean not known yet. */
    public int getDeliveryMode() {
        return 0;
    }

    public List<String> getBlacklist() {
        return Collections.emptyList();
    }

    /** The audience targeting tags that the app set. */
    public synchronized List<String> getPlacementTags() {
        return placementTags;
    }

    public synchronized void setPlacementTags(List<String> tags) {
        placementTags = new ArrayList<String>(tags);
    }

    public int getPlacementLimit(String group) {
        return 0;
    }

    public double getMinScore() {
        return 0;
    }

    public double getSmoothing() {
        return 1;
    }

    public int getStatus() {
        return 0;
    }

    public String getTitle() {
        return null;
    }

    public String getFormat() {
        return null;
    }

    public boolean isRewarded() {
        return false;
    }

    public JSONObject getExtras() {
        return null;
    }

    /** The placements the app asks ads for. */
    public synchronized List<String> getPlacementIds() {
        return new ArrayList<String>(placementIds);
    }

    public synchronized void addPlacementId(String placementId) {
        if (!placementIds.contains(placementId)) {
            placementIds.add(placementId);
        }
    }

    private static String hash(String algorithm, String value) {
        if (value == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
