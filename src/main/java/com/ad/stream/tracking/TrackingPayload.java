/*
 * Wraps the ad's macro JSON, keeping the original text for toString and the parsed object for
 * lookups. parse returns null for a null string and throws JSONException for malformed text; after
 * clear, hasKey is false and getString and getArray return null.
 */
package com.ad.stream.tracking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingPayload {
    private String source = null;
    private JSONObject json = null;

    public static TrackingPayload parse(String source) throws JSONException {
        TrackingPayload retValue = null;
        if (source != null) {
            retValue = new TrackingPayload();
            retValue.source = source;
            retValue.json = new JSONObject(retValue.source);
        }
        return retValue;
    }

    public void clear() {
        source = null;
        json = null;
    }

    public boolean hasKey(String key) {
        return (json != null) && json.has(key);
    }

    public String getString(String key) {
        return (json != null) ? json.optString(key) : null;
    }

    public JSONArray getArray(String key) {
        return (json != null) ? json.optJSONArray(key) : null;
    }

    @Override
    public String toString() {
        return (source != null) ? source : "";
    }
}
