/*
 * Contract for an ad: read accessors for its IDs, placement, token, size, validity, video content,
 * cover path, engage URL and file size, with setSize as the only mutator.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;

public interface IAd {

    public int getAdId();

    public String getCampaignId();

    public int getPlace();

    public String getPlacement();

    public String getToken();

    public Rect getSize();

    public void setSize(Rect rect);

    public boolean hasVideoContent();

    public boolean isValid();

    public String getVideoCoverPath(Context ctx);

    public String getEngageUrl();

    public long getTotalFileSize();
}
