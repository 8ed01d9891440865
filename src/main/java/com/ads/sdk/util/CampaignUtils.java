package com.ads.sdk.util;

import android.net.ConnectivityManager;

import com.a.d.engine.SdkCore;
import com.ad.stream.event.Sampler;
import com.ads.sdk.config.AdFilter;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.asset.Asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The prefetcher's network and mode rules. */
public final class CampaignUtils {
    private CampaignUtils() {
    }

    /** With no session open (multi mode), prefetching waits unless the ad filter enables it. */
    public static boolean isThrottled(int mode, SdkCore core, AdFilter filter) {
        return mode != 1 && !filter.isEnabled();
    }

    /**
     * The content types held back while a session is open on this network: video on a cellular
     * network, VPAID pages on any other. Offline the list is empty, which stops the queue.
     */
    public static List<Asset.ContentType> getBlockedTypes(AdFilter filter, int networkType) {
        if (!Sampler.isOnline(networkType)) {
            return Collections.emptyList();
        }
        List<Asset.ContentType> types = new ArrayList<Asset.ContentType>();
        types.add(networkType == ConnectivityManager.TYPE_MOBILE ? Asset.ContentType.VIDEO : Asset.ContentType.VPAID);
        return types;
    }

    public static boolean containsType(List<Asset.ContentType> types, AdSlot slot) {
        for (Asset asset : slot.getAssets().values()) {
            if (types.contains(asset.getType())) {
                return true;
            }
        }
        return false;
    }
}
