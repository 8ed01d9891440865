/*
 * Holds a single string constant; the class cannot be instantiated.
 */
package com.ad.stream.sdk;

/** Version of the VPAID bridge script, given to ads as the VPAID_SCRIPT_VERSION macro. */
public final class VpaidConfig {
    public static final String SCRIPT_VERSION = "1";

    private VpaidConfig() {
    }
}
