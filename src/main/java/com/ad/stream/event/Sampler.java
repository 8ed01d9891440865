/*
 * Stateless checks on an integer network type; isAllowed just delegates to isOnline, so the two
 * agree for every value.
 */
package com.ad.stream.event;

/** Network and sampling gates. */
public final class Sampler {
    private Sampler() {
    }

    /** Network types are ConnectivityManager's TYPE_* values; -1 means no connection. */
    public static boolean isOnline(int networkType) {
        return networkType >= 0;
    }

    /**
     * Whether a VPAID ad, a page loaded from the network when shown, may be delivered: its callers
     * hand the core's network type (SdkCore.getNetworkType), so only with a connection.
     */
    public static boolean isAllowed(int networkType) {
        return isOnline(networkType);
    }
}
