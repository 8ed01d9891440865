/*
 * A text asset whose "text" key is read on each call and is empty when missing.
 */
package com.ads.sdk.model.asset;

import org.json.JSONObject;

/** A text, key "text". */
public class TextAsset extends Asset {
    TextAsset(int slotId, String name, JSONObject json) {
        super(slotId, name, ContentType.TEXT, json);
    }

    public String getText() {
        return json.optString("text", "");
    }
}
