package com.ads.sdk.control;

import java.util.HashMap;
import java.util.Map;

/** The minimum time, in milliseconds, between two shows of a placement group's ads; 0 is none. */
public class AssetCache {
    private final Map<String, Long> intervals = new HashMap<String, Long>();

    public synchronized void setLastShown(String placementGroup, long interval) {
        intervals.put(placementGroup, interval);
    }

    public synchronized long getLastShown(String placementGroup) {
        Long interval = intervals.get(placementGroup);
        return interval == null ? 0 : interval;
    }
}
