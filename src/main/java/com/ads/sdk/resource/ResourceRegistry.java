/*
 * Owns one StatsSnapshot for its whole lifetime and returns that same instance on every call.
 */
package com.ads.sdk.resource;

import com.ads.sdk.stats.StatsSnapshot;

/** Holds the SDK's resource statistics. */
public class ResourceRegistry {
    private final StatsSnapshot stats = new StatsSnapshot();

    public StatsSnapshot getStats() {
        return stats;
    }
}
