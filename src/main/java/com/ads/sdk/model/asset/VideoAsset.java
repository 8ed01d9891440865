/*
 * A video asset whose duration is read from JSON on each call; its width and height can be
 * replaced after parsing.
 */
package com.ads.sdk.model.asset;

import org.json.JSONObject;

/** A video file; "duration" in ms. */
public class VideoAsset extends MediaAsset {
    VideoAsset(int slotId, String name, JSONObject json) {
        super(slotId, name, ContentType.VIDEO, json);
    }

    public int getDuration() {
        return json.optInt("duration");
    }

    /**
     * Replaces the width read at construction; getWidth returns the new value afterwards.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
