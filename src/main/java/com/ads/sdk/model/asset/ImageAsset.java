/*
 * An image media asset built through its static factory; its path is the url's last segment.
 */
package com.ads.sdk.model.asset;

import org.json.JSONObject;

/** An image file. */
public class ImageAsset extends MediaAsset {
    private ImageAsset(int slotId, String name, JSONObject json) {
        super(slotId, name, ContentType.IMAGE, json);
    }

    public static ImageAsset create(int slotId, String name, JSONObject json) {
        return new ImageAsset(slotId, name, json);
    }

    public String getPath() {
        return getFileName();
    }

    /**
     * True for an http(s) url, false for a local file:// one.
     */
    public boolean isRemote() {
        // Only these two literal prefixes count, so an empty url or any other scheme gives false.
        return getUrl().startsWith("http://") || getUrl().startsWith("https://");
    }
}
