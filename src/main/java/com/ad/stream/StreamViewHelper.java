/*
 * Static entry points that stream helpers and ad views call, backed by two shared sources: the
 * lazily built InstreamAdCache, which holds views and helper registrations, and the AdManager and
 * I2WAPI, which answer per-placement questions. A helper is registered and activated, asks
 * getRequestInfo for each list index whether an ad goes there, takes its views from createAdView,
 * and is later stopped, cleared or released by its key. Every cache call goes through getCache, so
 * the cache exists before any helper touches it.
 */
package com.ad.stream;

import android.content.Context;

import com.a.d.engine.AdManager;
import com.ads.sdk.config.AppConfig;
import com.ads.sdk.model.AdSlot;
import com.lannetro.cache.InstreamAdCache;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Owns the one InstreamAdCache of the stream helpers and reads a stream's settings. A stream is
 * named by its placement: ads go at the 1-based positions min, min + frequency, ... up to max.
 */
public final class StreamViewHelper {

    /**
     * Built on first use and then kept for the process, with the method settings of the AdManager
     * seen at that moment; later contexts never rebuild it.
     */
    private static InstreamAdCache cache;

    private StreamViewHelper() {
    }

    /**
     * Synchronized so two threads arriving first cannot build two caches; the context matters only
     * on the first call.
     */
    public static synchronized InstreamAdCache getCache(Context context) {
        if (cache == null) {
            cache = new InstreamAdCache(AdManager.getInstance(context).getMethodSettings());
        }
        return cache;
    }

    /** The stream's placements, or null when the SDK does not know it. */
    public static String[] getPlacements(Context context, String streamTag) {
        // A known stream has exactly one placement, its own tag, so a known "feed" gives {"feed"}.
        return AdManager.getInstance(context).getAdInfo(streamTag) != null ? new String[]{ streamTag } : null;
    }

    /** {min, max}, 1-based, or null when the SDK does not know the stream. */
    public static int[] getServingPositionRange(Context context, String streamTag) {
        if (AdManager.getInstance(context).getAdInfo(streamTag) == null) {
            return null;
        }
        return new int[]{ I2WAPI.getMinStreamPos(context, streamTag), I2WAPI.getMaxStreamPos(context, streamTag) };
    }

    public static int getServingFrequency(Context context, String streamTag) {
        return I2WAPI.getServingFreq(context, streamTag);
    }

    /** A blocking request for a position where the stream puts an ad; null elsewhere. */
    public static RequestInfo getRequestInfo(Context context, String streamTag, int position) {
        // The position is a 0-based list index while the range is 1-based, hence position + 1 in
        // every test. With min 3, max 10 and frequency 3, index 5 becomes 6, in range with (6 - 3)
        // % 3 == 0, so a request is built; index 6 becomes 7, (7 - 3) % 3 == 1, so null comes
        // back. The frequency is used as a modulus and must be positive.
        int[] range = getServingPositionRange(context, streamTag);
        int frequency = getServingFrequency(context, streamTag);
        if (range == null || position + 1 < range[0] || position + 1 > range[1] || (position + 1 - range[0]) % frequency != 0) {
            return null;
        }
        // The rule set holds only this one 1-based position, while the ranges set holds the whole
        // stream range as a single pair.
        Set<Integer> positions = new HashSet<>();
        positions.add(position + 1);
        Set<Integer[]> ranges = new HashSet<>();
        ranges.add(new Integer[]{ range[0], range[1] });

        RequestInfo info = new RequestInfo();
        info.setPlacement(streamTag);
        info.setRulePositionSet(positions);
        info.setRulePositionRanges(ranges);
        info.setPlacementServingFrequency(frequency);
        // The request index stays 0-based, unlike the rule position above.
        info.setRequestPositionIndex(position);
        info.setBlocking(true);
        return info;
    }

    public static InstreamADView createAdView(Context context, int place, String placement, String helperKey, AdSlot profile,
                                              StreamHelper.TransientProperties props, int position, int width, boolean hasBackground) {
        return getCache(context).obtainView(context, place, placement, helperKey, profile, props, position, width, hasBackground);
    }

    /** Ads play by themselves when the app config lets them and the helper is the active one. */
    public static boolean isAutoPlayEnabled(Context context, StreamHelper helper) {
        AppConfig config = AdManager.getInstance(context).getAppConfig();
        // Without an app config nothing auto-plays, and among registered helpers only the one the
        // cache reports as active qualifies.
        return config != null && config.shouldAutoStart() && getCache(context).isActiveHelper(helper);
    }

    /** Re-activates a helper that has new keys; a helper still being built has none. */
    public static void resetHelper(Context context, StreamHelper helper) {
        if (helper != null && helper.getKey() != null) {
            getCache(context).activateHelper(helper);
        }
    }

    public static void releaseHelper(Context context, StreamHelper helper) {
        getCache(context).unregisterHelper(helper);
    }

    public static void stopStreamViews(Context context, String helperKey) {
        getCache(context).stopAllByKey(helperKey);
    }

    public static void registerPlacements(Context context, String[] placements) {
        // Each placement is activated on the AdManager separately; an empty array does nothing.
        for (String placement : placements) {
            AdManager.getInstance(context).activatePlacement(placement);
        }
    }

    public static void registerHelper(Context context, StreamHelper helper) {
        getCache(context).registerHelper(helper);
        // Registration comes first, then the same activation that resetHelper later repeats for a
        // helper with a key.
        getCache(context).activateHelper(helper);
    }

    public static void clearStreamAds(Context context, String helperKey) {
        getCache(context).releaseKey(helperKey);
    }
}
