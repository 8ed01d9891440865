/*
 * Copies the dismiss time and the media type names out of one placement-settings object when it is
 * built. Later reads use these fields, not the JSON.
 */
package com.ads.sdk.config.placement;

import org.json.JSONArray;
import org.json.JSONObject;

/** A placement group's dismiss time, applied to the listed media types ("VIDEO", "IMAGE"). */
public class PlacementSetting {
    private final long dismissTime;
    private final String[] mediaTypes;

    public PlacementSetting(JSONObject json) {
        // Reads 0 when "dismiss_time" is missing. A missing "media_types" gives an empty array.
        dismissTime = json.optLong("dismiss_time");
        JSONArray types = json.optJSONArray("media_types");
        mediaTypes = new String[types == null ? 0 : types.length()];
        for (int i = 0; i < mediaTypes.length; i++) {
            mediaTypes[i] = types.optString(i);
        }
    }

    public long getDismissTime() {
        return dismissTime;
    }

    public String[] getMediaTypes() {
        return mediaTypes;
    }
}
