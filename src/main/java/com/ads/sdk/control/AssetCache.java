/*
 * Looks up the show-interval cap on each call instead of storing it. A null app config yields 0,
 * so no interval applies.
 */
package com.ads.sdk.control;

import com.ads.sdk.config.AppConfig;

/**
 * The minimum time, in milliseconds, between two shows of a placement group's ads: the app
 * config's cap for it ("max_caps"); 0 is none.
 */
public class AssetCache {
    private final AppConfig appConfig;

    public AssetCache(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public long getShowInterval(String placementGroup) {
        return appConfig == null ? 0 : appConfig.getMaxCapFor(placementGroup);
    }
}
