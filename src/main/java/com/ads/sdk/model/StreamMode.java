/*
 * Names a placement's two serving modes, with DEFAULT first and STREAM second.
 */
package com.ads.sdk.model;

/** How a placement serves its ads, the inventory's "stream_mode". */
public enum StreamMode {
    DEFAULT, STREAM
}
