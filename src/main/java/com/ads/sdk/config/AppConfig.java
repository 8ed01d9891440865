/*
 * Wraps the app JSON object and reads each value from it at call time, so every getter falls back
 * to its default when the key is missing. Only the AdFilter is parsed once, in the constructor.
 * The inner Schedule and CoverSettings read the same object, and getSchedule creates a Schedule
 * only when "fetch_interval" is present. Per-key lookups such as max_caps, timeouts and
 * placement_settings go through a nested object and fall back when either that object or the key
 * is missing.
 */
package com.ads.sdk.config;

import com.ad.stream.model.format.AdFormat;
import com.ads.sdk.config.placement.PlacementSetting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's app settings, read from the "app" object of the serving config. Every getter gives
 * a default when its key is absent.
 */
public class AppConfig {
    /**
     * One day in ms, 86,400,000; multiplying by 1000L makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final JSONObject json;
    private final AdFilter filter;

    public AppConfig(JSONObject json) {
        this.json = json;
        JSONObject filterJson = json.optJSONObject("filter");
        // A missing "filter" object gives an AdFilter built from an empty object: disabled, a
        // one-hour window and no group rules.
        filter = new AdFilter(filterJson != null ? filterJson : new JSONObject());
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled", true);
    }

    public boolean isPreloadEnabled() {
        return json.optBoolean("preload_enabled", true);
    }

    public boolean isTrackingEnabled() {
        return json.optBoolean("tracking_enabled", true);
    }

    public AdFilter getFilter() {
        return filter;
    }

    public long getMaxCacheSize() {
        // Defaults to 300 MiB, which is 314,572,800 bytes.
        return json.optLong("max_cache_size", 300L * 1024 * 1024);
    }

    public long getMinCacheSize() {
        // Defaults to 50 MiB, which is 52,428,800 bytes.
        return json.optLong("min_cache_size", 50L * 1024 * 1024);
    }

    public long getCacheTtl() {
        // Seven days, 604,800,000 ms, the same default as retention and file age.
        return json.optLong("cache_ttl", 7 * DAY);
    }

    public String getCacheDir() {
        return json.optString("cache_dir", "ads");
    }

    public double getExploreRatio() {
        return json.optDouble("explore_ratio", 0.1);
    }

    public double getThreshold() {
        return json.optDouble("threshold", 0.5);
    }

    /** Ad list staleness, ms. */
    public long getRefreshInterval() {
        return json.optLong("refresh_interval", 600000);
    }

    /** Serving-config refresh period, ms. */
    public long getUpdateInterval() {
        return json.optLong("update_interval", 60000);
    }

    public String getSettingsKey() {
        // Null, not an empty string, when the key is absent.
        return json.optString("settings_key", null);
    }

    public long getRetentionMs() {
        return json.optLong("retention", 7 * DAY);
    }

    public long getFileMaxAge() {
        return json.optLong("file_max_age", 7 * DAY);
    }

    public boolean isFormatBlocked(AdFormat format) {
        JSONArray blocked = json.optJSONArray("blocked_formats");
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            // Matches the enum's exact name and is case-sensitive. A missing "blocked_formats"
            // blocks nothing.
            if (format.name().equals(blocked.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Minimum re-show interval of the placement, ms; 0 means none. */
    public long getMaxCapFor(String placementKey) {
        JSONObject caps = json.optJSONObject("max_caps");
        return caps != null ? caps.optLong(placementKey, 0) : 0;
    }

    /** Time a preloaded ad of the group stays valid, ms; 0 means no expiry. */
    public long getTimeout(String groupKey) {
        JSONObject timeouts = json.optJSONObject("timeouts");
        // Returns 15000 ms both when "timeouts" is missing and when it has no entry for the group.
        return timeouts != null ? timeouts.optLong(groupKey, 15000) : 15000;
    }

    public PlacementSetting getPlacementSetting(String groupKey) {
        JSONObject settings = json.optJSONObject("placement_settings");
        JSONObject setting = settings != null ? settings.optJSONObject(groupKey) : null;
        // Null unless "placement_settings" holds an object for the group. A new PlacementSetting
        // is built on each call.
        return setting != null ? new PlacementSetting(setting) : null;
    }

    public JSONObject getSlotConfig() {
        return json.optJSONObject("slot_config");
    }

    public int getTrackingRetryCount() {
        return json.optInt("tracking_retry_count", 1);
    }

    public int getTrackingRetryDelay() {
        return json.optInt("tracking_retry_delay", 3000);
    }

    public Schedule getSchedule() {
        // Null when "fetch_interval" is absent. Otherwise it returns a Schedule that reads the key
        // from the same object when asked.
        return json.has("fetch_interval") ? new Schedule() : null;
    }

    public CoverSettings getCoverSettings() {
        // Returns a new view on every call; its value is read only when getCoverTimeout runs.
        return new CoverSettings();
    }

    public int getViewableThreshold() {
        return json.optInt("viewable_threshold", 50);
    }

    public int getVideoViewableThreshold() {
        return json.optInt("video_viewable_threshold", 50);
    }

    public long getImpressionDelay() {
        return json.optLong("impression_delay", 2000);
    }

    public long getVideoImpressionDelay() {
        return json.optLong("video_impression_delay", 2000);
    }

    public boolean isInlineViewability() {
        return json.optBoolean("inline_viewability", false);
    }

    public double getMoatSampleRate() {
        return json.optDouble("moat_sample_rate", 0);
    }

    public String getClickUrl() {
        return json.optString("click_url", null);
    }

    public boolean isOpenInWebView() {
        return json.optBoolean("open_in_webview", false);
    }

    public boolean shouldAutoStart() {
        return json.optBoolean("auto_start", true);
    }

    /** The background fetch period. */
    public class Schedule {
        public long getIntervalMillis() {
            // Has no default, so a missing value or one that is not a number reads as 0.
            return json.optLong("fetch_interval");
        }
    }

    /** How far into a video its cover frame is taken. */
    public class CoverSettings {
        public long getCoverTimeout() {
            // Defaults to 1000 ms when "cover_timeout" is absent.
            return json.optLong("cover_timeout", 1000);
        }
    }
}
