/*
 * The base for file assets. Width and height are read once at construction; the other keys are
 * read on each call, giving 0 or "" when absent.
 */
package com.ads.sdk.model.asset;

import org.json.JSONObject;

/**
 * An image or video file: keys "url", "size", "hash", "width", "height". The local file name is
 * the last path segment of the url.
 */
public abstract class MediaAsset extends Asset {
    protected int width;
    protected int height;

    protected MediaAsset(int slotId, String name, ContentType type, JSONObject json) {
        super(slotId, name, type, json);
        width = json.optInt("width");
        height = json.optInt("height");
    }

    public String getUrl() {
        return json.optString("url", "");
    }

    public String getFileName() {
        String url = getUrl();
        // With no '/', lastIndexOf is -1 and the whole url is returned; "a/b/c.png" gives "c.png"
        // and an empty url gives "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public long getSize() {
        return json.optLong("size");
    }

    public String getHash() {
        return json.optString("hash", "");
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean needsDownload() {
        return true;
    }
}
