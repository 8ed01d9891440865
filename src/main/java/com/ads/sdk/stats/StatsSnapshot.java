/*
 * The statistics type ResourceRegistry holds; refresh takes an SdkCore and leaves it untouched.
 */
package com.ads.sdk.stats;

import com.a.d.engine.SdkCore;

/** The SDK's resource statistics; nothing is counted yet, so a refresh does nothing. */
public class StatsSnapshot {
    public void refresh(SdkCore core) {
    }
}
