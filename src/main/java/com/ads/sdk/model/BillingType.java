/*
 * Names a campaign's billing kinds, with UNKNOWN as the first constant.
 */
package com.ads.sdk.model;

/** A campaign's billing type, the profile's "ad_type". */
public enum BillingType {
    UNKNOWN, CPH, CPD
}
