package com.ad.stream.event;

import java.util.Random;

/** Network and sampling gates. */
public final class Sampler {
    private static final Random random = new Random();

    private Sampler() {
    }

    /** Network types are ConnectivityManager's TYPE_* values; -1 means no connection. */
    public static boolean isOnline(int networkType) {
        return networkType >= 0;
    }

    /** Lets samplingValue percent of the calls through. */
    public static boolean isAllowed(int samplingValue) {
        return random.nextInt(100) < samplingValue;
    }
}
