package com.ads.sdk.config;

/** The SDK-wide configuration, with its static debug flags. */
public class AdConfig {
    /** AdLogger's master switch. */
    public static boolean logEnabled = false;
}
