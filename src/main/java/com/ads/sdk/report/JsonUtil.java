/*
 * A static helper that writes a value under an enum key's lower-cased name, logging and dropping
 * any JSONException; TOTAL_FILE_SIZE becomes "total_file_size".
 */
package com.ads.sdk.report;

import com.ads.util.AdLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class JsonUtil {
    private JsonUtil() {
    }

    /** Puts value under the key's name in lower case. */
    public static void put(JSONObject json, Enum<?> key, Object value) {
        try {
            json.put(key.name().toLowerCase(Locale.US), value);
        } catch (JSONException e) {
            AdLogger.error(e);
        }
    }
}
