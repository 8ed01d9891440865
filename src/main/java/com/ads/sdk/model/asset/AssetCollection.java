/*
 * Holds at most one asset per slot in an EnumMap, so iteration follows AssetType declaration
 * order; hasAsset and getAsset both wrap get.
 */
package com.ads.sdk.model.asset;

import java.util.EnumMap;

/** The assets of an ad by their slot. */
public class AssetCollection extends EnumMap<AssetType, Asset> {
    public AssetCollection() {
        super(AssetType.class);
    }

    public boolean hasAsset(AssetType type) {
        return get(type) != null;
    }

    public Asset getAsset(AssetType type) {
        return get(type);
    }
}
