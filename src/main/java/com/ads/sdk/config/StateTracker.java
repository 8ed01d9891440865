/*
 * Keeps one flag, guarded by the instance lock, so that only one ad load runs at a time. activate
 * sets the flag and starts the load, and the load's callback clears it before announcing the end.
 * isReady does not use the flag; it only checks whether an app config exists.
 */
package com.ads.sdk.config;

import android.os.Bundle;

import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ads.macros.AdRepository;

/**
 * Whether the SDK is ready to load ads (its serving config has arrived) and whether a load is
 * running. activate() loads the providers' ads; when the load ends, CONFIG_UPDATE_FINISH lets
 * the requests that waited for it go on.
 */
public class StateTracker {
    private final SdkCore core;
    private boolean active;

    public StateTracker(SdkCore core) {
        this.core = core;
    }

    public boolean isReady() {
        return core.getConfig().getAppConfig() != null;
    }

    public synchronized void activate() {
        if (active) {
            return;
        }
        active = true;
        core.getStore().loadAds(new AdRepository.ReadyCallback() {
            @Override
            public void onFinished(boolean success) {
                // Cleared before the event is sent, so a listener may call activate again right
                // away.
                deactivate();
                Bundle event = new Bundle();
                event.putInt("type", EventDispatcher.EventType.CONFIG_UPDATE_FINISH.ordinal());
                core.getCallback().dispatchEvent(event);
            }
        });
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void deactivate() {
        active = false;
    }
}
