/*
 * Builds payloads by copying a bundle's plain values into a fresh JSONObject and naming the event;
 * all four payload getters share that one conversion, so changing it changes every report kind.
 * isThirdPartyDisabled reads the separate tracking source instead.
 */
package com.ad.stream.event;

import android.os.Bundle;

import com.ad.stream.tracking.TrackingPayload;
import com.ads.util.AdLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns AD_EVENT and VIDEO_VIEW bundles into report payloads: every plain extra of the bundle
 * (strings, numbers, flags) under its own key, with the tracked event's name as "ad_event".
 */
public final class EventBundle {
    private EventBundle() {
    }

    public static JSONObject getEventPayload(Bundle data) {
        JSONObject payload = new JSONObject();
        try {
            for (String key : data.keySet()) {
                Object value = data.get(key);
                // Null values and nested bundles, arrays or parcelables are skipped. The ordinal
                // is a Number and is copied too: {"ad_event_type": 2} gives {"ad_event_type": 2,
                // "ad_event": "first_quartile"}.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    payload.put(key, value);
                }
            }
            if (data.containsKey("ad_event_type")) {
                payload.put("ad_event", EventType.eventName(EventType.values()[data.getInt("ad_event_type")]));
            }
        } catch (JSONException e) {
            // A failed put leaves the keys copied so far, and that partial payload is still
            // returned.
            AdLogger.error(e);
        }
        return payload;
    }

    public static JSONObject getThirdPartyPayload(Bundle data) {
        return getEventPayload(data);
    }

    public static JSONObject getVideoViewPayload(Bundle data) {
        return getEventPayload(data);
    }

    public static JSONObject getThirdPartyVideoViewPayload(Bundle data) {
        return getEventPayload(data);
    }

    /** Third parties are not told when the tracking source says CAN_TRACKING "0". */
    public static boolean isThirdPartyDisabled(Bundle data) {
        String source = data.getString("tracking_source");
        try {
            // A missing source gives false, and so does a source with no CAN_TRACKING value.
            return source != null && "0".equals(TrackingPayload.parse(source).getString("CAN_TRACKING"));
        } catch (JSONException e) {
            return false;
        }
    }
}
