package com.ads.sdk.util;

import android.os.Bundle;

import com.a.d.engine.EventDispatcher;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.model.AdSlot;

/** Announces that a slot's assets are in place (DATA_ASSET_READY, with the slot's key). */
public final class ProfileNotifier {
    private ProfileNotifier() {
    }

    public static void notifyReady(AdConfig config, EventDispatcher dispatcher, AdSlot slot) {
        Bundle event = new Bundle();
        event.putInt("type", EventDispatcher.EventType.DATA_ASSET_READY.ordinal());
        event.putString("campaign_id", slot.getKey());
        dispatcher.dispatchEvent(event);
    }
}
