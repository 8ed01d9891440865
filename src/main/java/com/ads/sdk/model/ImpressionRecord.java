/*
 * A plain mutable holder for one label's frequency-cap window: the ad id, the window length, when
 * the window began, the impressions counted so far and the cap; it checks nothing itself.
 */
package com.ads.sdk.model;

/** One frequency-cap window of a label, as saved at an impression. */
public class ImpressionRecord {
    public int adId;
    public int slidingWindow;
    public long windowStart;
    public int impressions;
    public int cap;

    public ImpressionRecord(int adId, int slidingWindow, long windowStart, int impressions, int cap) {
        this.adId = adId;
        this.slidingWindow = slidingWindow;
        this.windowStart = windowStart;
        this.impressions = impressions;
        this.cap = cap;
    }
}
