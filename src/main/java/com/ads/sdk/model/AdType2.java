package com.ads.sdk.model;

/** A campaign's billing type, the profile's "ad_type". */
public enum AdType2 {
    UNKNOWN, CPH, CPD
}
