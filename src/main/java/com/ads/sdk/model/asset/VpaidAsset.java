/*
 * A VPAID media asset whose player keys are read on demand, each giving "" or 0 when missing.
 */
package com.ads.sdk.model.asset;

import org.json.JSONObject;

/**
 * A VPAID creative: "url", "width", "height", "params" (the ad parameters), "slot_id", "volume"
 * and "skip_offset". It is loaded by the player, not downloaded.
 */
public class VpaidAsset extends MediaAsset {
    VpaidAsset(int slotId, String name, JSONObject json) {
        super(slotId, name, ContentType.VPAID, json);
    }

    public String getParameters() {
        return json.optString("params", "");
    }

    public String getSlotId() {
        return json.optString("slot_id", "");
    }

    public int getVolume() {
        return json.optInt("volume");
    }

    public int getSkipOffset() {
        return json.optInt("skip_offset");
    }

    @Override
    public boolean needsDownload() {
        // Overrides MediaAsset's true, so VPAID entries never count as files to download.
        return false;
    }
}
