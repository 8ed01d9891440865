/*
 * Holds per-ad option values in a sparse array keyed by the ordinal of AdOption, filled once by
 * parse from a JSON object and read through typed getters. parse picks the value type per key:
 * ENGAGE_AREA becomes an EngageArea, SHUFFLE a Boolean, and every other key a Double, so any value
 * that doesn't fit its key's type aborts the whole parse and yields null.
 */
package com.ad.stream.model.option;

import android.util.SparseArray;

import com.ads.util.AdLogger;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 广告选项缓存对象，所有广告语义化选项都应在此进行定义
 */
public class AdOptions extends SparseArray<Object> {
    public static AdOptions parse(JSONObject options) {
        AdOptions retValue = null;
        try {
            retValue = new AdOptions();
            Iterator<String> keyIter = options.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                // An unknown key becomes INVALID and falls to the Double branch, so an unknown key
                // with a non-numeric value makes the whole parse fail.
                AdOption option = AdOption.parse(key);
                if (option == AdOption.ENGAGE_AREA) {
                    retValue.setOption(option, EngageArea.parse(options.getJSONObject(key)));
                } else if (option == AdOption.SHUFFLE) {
                    retValue.setOption(option, options.getBoolean(key));
                } else {
                    retValue.setOption(option, options.getDouble(key));
                }
            }
        } catch (Exception e) {
            AdLogger.error(e);
            retValue = null;
        }
        return retValue;
    }

    private void setOption(AdOption key, Object value) {
        put(key.ordinal(), value);
    }

    public EngageArea getEngageArea() {
        return (EngageArea) get(AdOption.ENGAGE_AREA.ordinal());
    }

    public boolean hasOption(AdOption key) {
        return get(key.ordinal()) != null;
    }

    public double getDouble(AdOption key) {
        Object value = get(key.ordinal());
        // Returns 0 when the option is missing or stored as another type, e.g. SHUFFLE read as a
        // double.
        return (value != null && value instanceof Double) ? (double)value : 0;
    }

    public boolean getBoolean(AdOption key) {
        Object value = get(key.ordinal());
        return (value != null && value instanceof Boolean) ? (boolean)value : false;
    }
}
