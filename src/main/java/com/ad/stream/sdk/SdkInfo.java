/*
 * Holds constant version values and one mutable static environment that starts at
 * GLOBAL_PRODUCTION and can be reassigned at run time.
 */
package com.ad.stream.sdk;

/** The SDK's build identity and the server environment it runs against. */
public final class SdkInfo {
    public enum ServerEnvironment { GLOBAL_PRODUCTION, CN_PRODUCTION, DEVELOPMENT }

    public static final int versionCode = 1;
    public static final String VERSION = "1.0";

    public static ServerEnvironment serverEnvironment = ServerEnvironment.GLOBAL_PRODUCTION;

    private SdkInfo() {
    }
}
