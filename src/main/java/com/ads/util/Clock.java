package com.ads.util;

/** The SDK's time: the device's wall clock plus the offset the ad server reported. */
public class Clock {
    private volatile long offset;

    public long now() {
        return System.currentTimeMillis() + offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
