/*
 * Parses one placement object once into fields, filling in stream defaults. matches then checks an
 * ad key against the placement's key list.
 */
package com.ads.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One placement (inventory entry) of the ad source: {"placement": name, "group": placement group,
 * "placement_key": key of its show-interval cap, "keys": [ad keys it serves], "stream_mode":
 * "STREAM" or "DEFAULT", "blocked": boolean, and for a stream "serving_freq", "min_stream_pos",
 * "max_stream_pos": the rows between its ads and its first and last 1-based ad rows}.
 */
public class AdInfo {
    private String key;
    private String groupKey;
    private String placementKey;
    private JSONArray keys;
    private StreamMode streamMode;
    private boolean blocked;
    private int servingFreq;
    private int minStreamPos;
    private int maxStreamPos;

    public static AdInfo parse(JSONObject json) {
        AdInfo info = new AdInfo();
        // A missing name, group or placement key is null, not an empty string.
        info.key = json.optString("placement", null);
        info.groupKey = json.optString("group", null);
        info.placementKey = json.optString("placement_key", null);
        info.keys = json.optJSONArray("keys");
        // Case-insensitive, so "stream" also selects STREAM; any other or missing value gives
        // DEFAULT.
        info.streamMode = "STREAM".equalsIgnoreCase(json.optString("stream_mode")) ? StreamMode.STREAM : StreamMode.DEFAULT;
        // A missing "blocked" reads as false.
        info.blocked = json.optBoolean("blocked");
        // Defaults: 7 rows between ads, first ad row 2, last ad row 1000000.
        info.servingFreq = json.optInt("serving_freq", 7);
        info.minStreamPos = json.optInt("min_stream_pos", 2);
        info.maxStreamPos = json.optInt("max_stream_pos", 1000000);
        return info;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null when the placement is not enabled.
     */
    public String getGroupKey() {
        return groupKey;
    }

    public String getPlacementKey() {
        return placementKey;
    }

    public boolean matches(String adKey) {
        // Uses an exact, case-sensitive comparison. A placement without "keys" matches no ad key.
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                if (keys.optString(i).equals(adKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    public StreamMode getStreamMode() {
        return streamMode;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public int getServingFreq() {
        return servingFreq;
    }

    public int getMinStreamPos() {
        return minStreamPos;
    }

    public int getMaxStreamPos() {
        return maxStreamPos;
    }
}
