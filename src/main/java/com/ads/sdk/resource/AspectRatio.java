/*
 * Defines the one aspect ratio value that LayoutConfig reports, as an enum.
 */
package com.ads.sdk.resource;

/** Screen aspect ratios; RATIO_178 is 16:9. */
public class AspectRatio {
    public enum Ratio { RATIO_178 }
}
