/*
 * Wraps one profile's JSON object. parse validates it and derives the format, asset collection,
 * options, schedule, tag config and cap labels once, while most getters read the JSON on every
 * call with their own defaults. Runtime state lives in fields and is never written back to the
 * JSON, so toString and getPayload do not carry it. That state covers status, profile id,
 * validity, impression and click counts, remaining count and last shown time. The nested
 * TagConfig, Schedule and CapLabels parse their own keys of a profile.
 */
package com.ads.sdk.model;

import android.content.Context;

import com.ad.stream.event.EventType;
import com.ad.stream.model.format.AdFormat;
import com.ad.stream.model.format.DisplayMode;
import com.ad.stream.model.option.AdOption;
import com.ad.stream.model.option.AdOptions;
import com.ad.stream.tracking.TrackingActionFactory;
import com.ads.delivery.FrequencyCapManager;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetCollection;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageSource;
import com.ads.sdk.model.asset.MediaAsset;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad profile (campaign) as the server sends it. The object is built from, and written back
 * as, one JSON object (getPayload, getJson and toString all give that live object):
 * <pre>
 * {"key": String (required; the campaign id), "id": int ad id (-1 none),
 *  "request_id": int, "custom_id": int (-1 none), "provider_id": int, "unit_id": int,
 *  "unit_ids": [int], "index": int source unit (-1 none),
 *  "adlist_ref": String, "priority": int, "format": AdFormat name,
 *  "ad_type": "CPH" | "CPD", "start_time": ms, "end_time": ms, "placements": [group],
 *  "placement_ids": [inventory id], "placement_key": String, "need_creative": boolean,
 *  "enabled": boolean (true), "label": String, "max_impressions": int (-1 no limit),
 *  "remaining_count": int (-1 unlimited), "asset_count": int (-1), "total_size": long,
 *  "item_id": String, "creative_id": String, "moat_sample_rate": double (-1), "repeat": boolean,
 *  "duration": int, "extra": {..},
 *  "assets": {asset name: {"type": "IMAGE" | "VIDEO" | "TEXT" | "VPAID", ...}},
 *  "effect_setting": {AdOption name in lower case: value},
 *  "delivery_setting": Schedule, "tags": [[tag]], "caps": {label: {window: cap}},
 *  "cap_labels": [label], "min_click_rate": double,
 *  "actions": {vendor ("*" = own): {event name: action object}},
 *  "repeatable_events": [event name], "tracking_source": String (a JSON object of
 *  CAN_TRACKING, TRACKING_URLS and macro values)}
 * </pre>
 * Assets of an unknown name or type are left out.
 * Schedule: {"include": [int], "exclude": [int], "hourly": boolean, "timezone_offset": hours,
 * "days": [day of week, Sunday 0], "hours": [hour], "start_time", "end_time", "expire_time"}.
 * The keys of an asset are in its class, those of an action in the action classes.
 */
public class AdSlot {
    public enum AdStatus { NEED_CREATIVE, READY, MARK_DELETED }

    public enum Action { DISMISS }

    private final JSONObject json;
    private final AssetCollection assets = new AssetCollection();
    private AdFormat format;
    private AdOptions options;
    private Schedule schedule;
    private TagConfig tagConfig;
    private CapLabels capLabels;
    /**
     * New slots start as NEED_CREATIVE; only setStatus changes it.
     */
    private AdStatus status = AdStatus.NEED_CREATIVE;
    /**
     * Stays -1 until setProfileId is called; it is not read from the JSON.
     */
    private int profileId = -1;
    private boolean valid = true;
    private boolean cacheable = true;
    /**
     * impressionCount, clickCount and lastShown start at 0 and are only set from outside; no
     * method here increments them.
     */
    private int impressionCount;
    private int totalImpressions;
    private int clickCount;
    /**
     * Set from "remaining_count" in parse (-1 when absent), then changed only through
     * setRemainingCount.
     */
    private int remainingCount;
    private long lastShown;

    /**
     * Private, so slots are made only by parse, which stores the JSON first so that later steps
     * can read it.
     */
    private AdSlot(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns null for a profile that is not valid: no "key", or an asset or effect setting that
     * does not parse.
     */
    public static AdSlot parse(JSONObject json) {
        try {
            AdSlot slot = new AdSlot(json);
            // Only checks that "key" exists. A missing key throws, and the catch below returns
            // null.
            json.getString("key");
            // A missing format is passed on as an empty string.
            slot.format = AdFormat.parse(json.optString("format", ""));
            JSONObject assets = json.optJSONObject("assets");
            if (assets != null) {
                Iterator<String> names = assets.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    AssetType type = AssetType.fromName(name);
                    // getId() works here because the constructor has already stored the JSON. An
                    // asset is dropped when its name has no AssetType or create returns null for
                    // it. A name whose value is not an object throws and rejects the whole
                    // profile.
                    Asset asset = Asset.create(slot.getId(), name, assets.getJSONObject(name));
                    if (type != null && asset != null) {
                        slot.assets.put(type, asset);
                    }
                }
            }
            // A missing "effect_setting" is parsed as an empty object. One that is present but not
            // an object throws, so parse returns null.
            slot.options = AdOptions.parse(json.has("effect_setting") ? json.getJSONObject("effect_setting") : new JSONObject());
            if (slot.options == null) {
                return null;
            }
            // Without a delivery_setting the profile may be delivered at any time, in any mode.
            slot.schedule = Schedule.parse(json.has("delivery_setting") ? json.getJSONObject("delivery_setting") : new JSONObject());
            // Tags, caps and cap labels are read from the top level of the profile, not from a
            // nested object.
            slot.tagConfig = TagConfig.parse(json);
            slot.capLabels = CapLabels.parse(json);
            slot.remainingCount = json.optInt("remaining_count", -1);
            return slot;
        } catch (Exception e) {
            // Any exception in the steps above, a JSON type mismatch included, is logged and
            // rejects the profile.
            AdLogger.error(e);
            return null;
        }
    }

    public String getKey() {
        // Reads the JSON each time; parse rejected every profile that lacked the key.
        return json.optString("key");
    }

    public int getId() {
        // Returns -1 for a profile without an ad id. Asset creation in parse uses this value.
        return json.optInt("id", -1);
    }

    public int getRequestId() {
        return json.optInt("request_id");
    }

    public int getCustomId() {
        return json.optInt("custom_id", -1);
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public int getProviderId() {
        return json.optInt("provider_id");
    }

    public int getUnitId() {
        return json.optInt("unit_id");
    }

    public int[] getUnitIds() {
        JSONArray array = json.optJSONArray("unit_ids");
        // An absent or empty "unit_ids" gives an empty array.
        int[] ids = new int[array != null ? array.length() : 0];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.optInt(i);
        }
        return ids;
    }

    public int getIndex() {
        return json.optInt("index", -1);
    }

    public String getAdListRef() {
        // Null, not an empty string, when absent.
        return json.optString("adlist_ref", null);
    }

    public int getPriority() {
        return json.optInt("priority");
    }

    public AdFormat getFormat() {
        return format;
    }

    public DisplayMode getDisplayMode() {
        // Only formats that AdFormat.isPanoramic accepts map to PANORAMIC.
        return AdFormat.isPanoramic(format) ? DisplayMode.PANORAMIC : DisplayMode.DEFAULT;
    }

    public BillingType getBillingType() {
        String type = json.optString("ad_type");
        // Uses an exact, case-sensitive match. A missing "ad_type" reads as an empty string and
        // gives UNKNOWN.
        return type.equals("CPH") ? BillingType.CPH : type.equals("CPD") ? BillingType.CPD : BillingType.UNKNOWN;
    }

    public Asset getAsset(AssetType type) {
        return assets.getAsset(type);
    }

    public boolean hasAsset(AssetType type) {
        return assets.hasAsset(type);
    }

    public AssetCollection getAssets() {
        return assets;
    }

    public void setAsset(AssetType type, Asset asset) {
        assets.put(type, asset);
    }

    public int getAssetCount() {
        return json.optInt("asset_count", -1);
    }

    public long getTotalSize() {
        return json.optLong("total_size");
    }

    public ImageSource getImageSource() {
        return null;
    }

    public String getCachePrefix() {
        return getKey();
    }

    public JSONObject getPayload() {
        return json;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** The action for the vendor's event, or null when the profile has none. */
    public com.ads.sdk.model.action.Action getAction(String vendor, EventType event) {
        JSONObject actions = json.optJSONObject("actions");
        JSONObject byVendor = actions == null ? null : actions.optJSONObject(vendor);
        JSONObject action = byVendor == null ? null : byVendor.optJSONObject(event.name());
        // Any missing level yields null, and the event key is the enum's name. The flag passed to
        // the factory is false only for the own vendor "*".
        return action == null ? null : TrackingActionFactory.createAction(!"*".equals(vendor), action);
    }

    /** Whether the event is tracked again after its first time. */
    public boolean isRepeatable(EventType event) {
        JSONArray events = json.optJSONArray("repeatable_events");
        for (int i = 0; events != null && i < events.length(); i++) {
            // Compares the enum name exactly with each listed entry.
            if (event.name().equals(events.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The tracking source, a JSON string; "{}" when the profile has none. */
    public String getExtraInfo() {
        return json.optString("tracking_source", "{}");
    }

    /** The bytes of the slot's asset files in the asset folder. */
    public long computeCacheSize(Context context) {
        long size = 0;
        for (Asset asset : assets.values()) {
            if (asset instanceof MediaAsset) {
                // Only MediaAsset entries count. A file that does not exist adds 0, since
                // File.length() returns 0 for it.
                size += new File(FileStorage.getInstance(context).getRootPath() + ((MediaAsset) asset).getFileName()).length();
            }
        }
        return size;
    }

    public JSONObject getExtra() {
        // Null when the profile has no "extra" object.
        return json.optJSONObject("extra");
    }

    public boolean hasOption(AdOption option) {
        // options is non-null for every slot that parse returns, because parse rejects a null
        // result.
        return options.hasOption(option);
    }

    public double getOption(AdOption option) {
        return options.getDouble(option);
    }

    public boolean getOptionFlag(AdOption option) {
        return options.getBoolean(option);
    }

    public String getItemId() {
        return json.optString("item_id");
    }

    public String getCreativeId() {
        return json.optString("creative_id");
    }

    public double getMoatSampleRate() {
        return json.optDouble("moat_sample_rate", -1);
    }

    public boolean isRepeat() {
        return json.optBoolean("repeat");
    }

    public int getDuration() {
        return json.optInt("duration");
    }

    public AdStatus getStatus() {
        return status;
    }

    public void setStatus(AdStatus status) {
        this.status = status;
    }

    public long getStartTime() {
        // Both times come from the profile's own "start_time" and "end_time", defaulting to 0. The
        // schedule's times come from "delivery_setting" instead.
        return json.optLong("start_time");
    }

    public long getEndTime() {
        return json.optLong("end_time");
    }

    public String[] getPlacements() {
        return getStrings("placements");
    }

    public String[] getPlacementIds() {
        return getStrings("placement_ids");
    }

    private String[] getStrings(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            // Null when the key is absent and an empty array when the list is empty, unlike
            // getUnitIds, which gives an empty array in both cases.
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    public String getPlacementKey() {
        return json.optString("placement_key", null);
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean needsCreative() {
        return json.optBoolean("need_creative");
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isEnabled() {
        // True when "enabled" is absent.
        return json.optBoolean("enabled", true);
    }

    public String getLabel() {
        return json.optString("label");
    }

    public int getMaxImpressions() {
        return json.optInt("max_impressions", -1);
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    public void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    public void setTotalImpressions(int totalImpressions) {
        this.totalImpressions = totalImpressions;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }

    public long getLastShown() {
        return lastShown;
    }

    public void setLastShown(long lastShown) {
        this.lastShown = lastShown;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        // Replaces the parsed schedule on this object only; the "delivery_setting" JSON is not
        // changed.
        this.schedule = schedule;
    }

    public TagConfig getTagConfig() {
        return tagConfig;
    }

    public CapLabels getCapLabels() {
        return capLabels;
    }

    /**
     * Targeting tags and frequency caps, read from a profile or a unit: "tags" is a list of tag
     * lists (lists ORed, tags in a list ANDed), "caps" maps a cap label to {sliding window: cap}.
     */
    public static class TagConfig {
        /**
         * A named ArrayList type, so that an array of tag lists can be created; Java does not
         * allow arrays of a generic type. It adds no behavior.
         */
        public static class TagList extends ArrayList<String> {
        }

        private TagList[] tagLists;
        /**
         * Maps each label to a {window: cap} object. It stays JSON and is read on each getCaps
         * call.
         */
        private JSONObject caps;

        public static TagConfig parse(JSONObject json) {
            TagConfig config = new TagConfig();
            JSONArray lists = json.optJSONArray("tags");
            // One TagList per entry of "tags"; an entry that is not an array becomes an empty
            // list.
            config.tagLists = new TagList[lists != null ? lists.length() : 0];
            for (int i = 0; i < config.tagLists.length; i++) {
                config.tagLists[i] = new TagList();
                JSONArray tags = lists.optJSONArray(i);
                for (int j = 0; tags != null && j < tags.length(); j++) {
                    config.tagLists[i].add(tags.optString(j));
                }
            }
            // A missing "caps" becomes an empty object, so getCapKeys and getCaps work for
            // profiles without caps.
            config.caps = json.optJSONObject("caps") != null ? json.optJSONObject("caps") : new JSONObject();
            return config;
        }

        public TagList[] getTagLists() {
            // Returns the array itself, which is empty when the profile has no tags.
            return tagLists;
        }

        public Set<String> getCapKeys() {
            // Returns a new set of the cap labels on each call.
            Set<String> keys = new HashSet<>();
            Iterator<String> iter = caps.keys();
            while (iter.hasNext()) {
                keys.add(iter.next());
            }
            return keys;
        }

        /** The label's caps by sliding window (seconds), from {"window": cap}. */
        public Map<Integer, FrequencyCapManager.CapState> getCaps(String label) {
            Map<Integer, FrequencyCapManager.CapState> states = new HashMap<>();
            // Null when the label has no caps, which yields an empty map.
            JSONObject windows = caps.optJSONObject(label);
            Iterator<String> iter = windows == null ? null : windows.keys();
            while (iter != null && iter.hasNext()) {
                String window = iter.next();
                // Window keys must be decimal integers; any other key throws NumberFormatException
                // out of this method.
                int slidingWindow = Integer.parseInt(window);
                // Example: {"daily": {"86400": 3}} gives getCaps("daily") = {86400:
                // CapState("daily", 86400, 3)}. A cap that is not a number reads as 0.
                states.put(slidingWindow, new FrequencyCapManager.CapState(label, slidingWindow, windows.optInt(window)));
            }
            return states;
        }
    }

    /**
     * When and where a profile may be delivered (the "delivery_setting" object; keys in the class
     * comment of AdSlot).
     */
    public static class Schedule {
        /**
         * Each set is null when its list is absent, which differs from an empty list. matches
         * treats null as no restriction and an empty set as matching nothing.
         */
        private Set<Integer> included;
        private Set<Integer> excluded;
        private Set<Integer> days;
        private Set<Integer> hours;
        private boolean hourly;
        private float timezoneOffset;
        private long startTime;
        private long endTime;
        private long expireTime;

        public static Schedule parse(JSONObject json) {
            Schedule schedule = new Schedule();
            schedule.included = toSet(json.optJSONArray("include"));
            schedule.excluded = toSet(json.optJSONArray("exclude"));
            schedule.days = toSet(json.optJSONArray("days"));
            schedule.hours = toSet(json.optJSONArray("hours"));
            schedule.hourly = json.optBoolean("hourly");
            // In hours, read as a double and narrowed to float; 0 when absent.
            schedule.timezoneOffset = (float) json.optDouble("timezone_offset", 0);
            // Defaults: start 0, end Long.MAX_VALUE, expire -1.
            schedule.startTime = json.optLong("start_time", 0);
            schedule.endTime = json.optLong("end_time", Long.MAX_VALUE);
            schedule.expireTime = json.optLong("expire_time", -1);
            return schedule;
        }

        private static Set<Integer> toSet(JSONArray array) {
            if (array == null) {
                return null;
            }
            Set<Integer> set = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                set.add(array.optInt(i));
            }
            return set;
        }

        public Set<Integer> getIncludedValues() {
            return included;
        }

        public Set<Integer> getExcludedValues() {
            return excluded;
        }

        public boolean isHourly() {
            return hourly;
        }

        public float getTimezoneOffset() {
            return timezoneOffset;
        }

        /**
         * A missing "days" or "hours" list allows every day or hour.
         */
        public boolean matches(int dayOfWeek, int hour) {
            // Example: with days [1, 2] and no hours list, matches(1, 23) is true and matches(0,
            // 10) is false.
            return (days == null || days.contains(dayOfWeek)) && (hours == null || hours.contains(hour));
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getExpireTime() {
            return expireTime;
        }
    }

    /**
     * The frequency-cap labels of a profile or unit ("cap_labels") and the least click rate it
     * must keep ("min_click_rate").
     */
    public static class CapLabels {
        /**
         * A set, so a label listed twice is kept once.
         */
        private Set<String> labels = new HashSet<>();
        private double rate;

        public static CapLabels parse(JSONObject json) {
            CapLabels capLabels = new CapLabels();
            JSONArray array = json.optJSONArray("cap_labels");
            for (int i = 0; array != null && i < array.length(); i++) {
                capLabels.labels.add(array.optString(i));
            }
            // Reads 0 when "min_click_rate" is absent.
            capLabels.rate = json.optDouble("min_click_rate", 0);
            return capLabels;
        }

        public Set<String> getLabels() {
            // Returns the live set, not a copy.
            return labels;
        }

        public double getMinClickRate() {
            return rate;
        }
    }
}
