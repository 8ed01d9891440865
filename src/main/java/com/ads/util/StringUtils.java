package com.ads.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static String[] getStringArray(JSONObject json, String key) throws JSONException {
        JSONArray array = json.getJSONArray(key);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /** The file name without its directory and extension. */
    public static String getBaseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The extension without the dot, or "" when there is none. */
    public static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
