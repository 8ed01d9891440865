/*
 * Names the hosts an ad can be shown in; declaration order sets each ordinal.
 */
package com.ads.sdk.model;

/**
 * The host an ad view is shown in. A lower ordinal wins when the scheduler picks among ads.
 */
public enum AdType {
    SPLASH, MULTIOFFER, VIEW, STREAM, NATIVE, BANNER, UNKNOWN
}
