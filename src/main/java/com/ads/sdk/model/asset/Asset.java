/*
 * Builds typed asset objects from their JSON entries and keeps each entry's JSON, so getters read
 * keys on demand. create dispatches on the upper-cased "type" to the matching subclass, while the
 * base answers value lookups and reports that no download is needed.
 */
package com.ads.sdk.model.asset;

import org.json.JSONObject;

import java.util.Locale;

/**
 * One asset of an ad, read from its entry in the profile's "assets" object. The entry's "type"
 * (IMAGE, VIDEO, TEXT, VPAID) chooses the subclass; the other keys are in the subclasses.
 */
public abstract class Asset {
    public enum ContentType { IMAGE, VIDEO, TEXT, VPAID }

    protected int slotId;
    protected String name;
    protected ContentType type;
    protected JSONObject json;

    protected Asset(int slotId, String name, ContentType type, JSONObject json) {
        this.slotId = slotId;
        this.name = name;
        this.type = type;
        this.json = json;
    }

    /**
     * Returns null for an unknown or missing "type".
     */
    public static Asset create(int slotId, String name, JSONObject json) {
        // Upper-casing with Locale.US makes "image" and "Image" match without locale-specific case
        // rules; a missing type becomes the empty string and ends in null.
        String type = json.optString("type", "").toUpperCase(Locale.US);
        if (type.equals("IMAGE")) {
            return ImageAsset.create(slotId, name, json);
        } else if (type.equals("VIDEO")) {
            return new VideoAsset(slotId, name, json);
        } else if (type.equals("TEXT")) {
            return new TextAsset(slotId, name, json);
        } else if (type.equals("VPAID")) {
            return new VpaidAsset(slotId, name, json);
        }
        return null;
    }

    public ContentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * The asset's "value", or its "url" when it has none.
     */
    public String getValue() {
        // Falls back in two steps, "value" then "url", and gives the empty string when neither key
        // exists.
        return json.optString("value", json.optString("url", ""));
    }

    /**
     * Only image and video files are downloaded.
     */
    public boolean needsDownload() {
        return false;
    }
}
