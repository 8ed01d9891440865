package com.ads.sdk.model;

import java.util.Map;

/** The serving settings: the placements by name. */
public class AdSettings {
    private final Map<String, AdInfo> placements;

    public AdSettings(Map<String, AdInfo> placements) {
        this.placements = placements;
    }

    public AdInfo findPlacement(String placement) {
        return placements.get(placement);
    }
}
