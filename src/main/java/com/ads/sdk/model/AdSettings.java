/*
 * Combines the app config's enabled flag, a placement map and an AssetCache built from the same
 * config into one lookup object.
 */
package com.ads.sdk.model;

import com.ads.sdk.config.AppConfig;
import com.ads.sdk.control.AssetCache;

import java.util.Map;

/** The serving settings: whether ads are served, and the placements by name. */
public class AdSettings {
    private final boolean serving;
    private final Map<String, AdInfo> placements;
    private final AssetCache assetCache;

    /** Ads are served while the app config is enabled. */
    public AdSettings(AppConfig appConfig, Map<String, AdInfo> placements) {
        // A null app config means ads are not served, and the AssetCache below then reports 0 for
        // every interval.
        this.serving = appConfig != null && appConfig.isEnabled();
        this.placements = placements;
        this.assetCache = new AssetCache(appConfig);
    }

    public boolean isServing() {
        return serving;
    }

    public AssetCache getAssetCache() {
        return assetCache;
    }

    public AdInfo findPlacement(String placement) {
        // Null for an unknown placement name.
        return placements.get(placement);
    }
}
