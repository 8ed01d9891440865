package com.adsdk.core.config.dismiss;

import com.ads.sdk.model.AdSlot;

/** What to do with a creative type after a delay: action DISMISS with value the delay in ms (-1: none). */
public class DismissRecord {
    public AdSlot.Action action;
    public long value = -1;
}
