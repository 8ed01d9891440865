/*
 * Holds a download mode that each network change sets from whether the new network type counts as
 * online.
 */
package com.a.d.engine;

import com.ad.stream.event.Sampler;

/** Keeps the download mode that the current network allows; offline, downloads stop. */
public class TaskRouter {
    public static final int MODE_DISABLED = 0;
    public static final int MODE_ENABLED = 1;

    private int mode = MODE_ENABLED;

    /**
     * The core is not kept.
     */
    public TaskRouter(SdkCore core) {
    }

    public int getMode() {
        return mode;
    }

    public void onNetworkChanged(int networkType) {
        mode = Sampler.isOnline(networkType) ? MODE_ENABLED : MODE_DISABLED;
    }
}
