package com.ads.sdk.report;

import com.ads.util.AdLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    private JsonUtil() {
    }

    /** Puts value under the key's name in lower case. */
    public static void put(JSONObject json, Enum<?> key, Object value) {
        try {
            json.put(key.name().toLowerCase(), value);
        } catch (JSONException e) {
            AdLogger.error(e);
        }
    }
}
