package com.ads.sdk.config;

import com.a.d.engine.SdkCore;

/** Whether the SDK is ready to fetch (its serving config has arrived) and whether fetching is active. */
public class StateTracker {
    private final SdkCore core;
    private boolean active;

    public StateTracker(SdkCore core) {
        this.core = core;
    }

    public boolean isReady() {
        return core.getConfig().getAppConfig() != null;
    }

    public void activate() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public void deactivate() {
        active = false;
    }
}
