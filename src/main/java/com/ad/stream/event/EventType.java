/*
 * Names the tracked ad events and turns one into its report string; since bundles carry ordinals,
 * a constant's position is its wire value, and inserting or reordering constants changes which
 * event a sent number means.
 */
package com.ad.stream.event;

import java.util.Locale;

/**
 * The tracked ad events. They travel as ordinals in the AD_EVENT bundle's "ad_event_type", apart
 * from EventDispatcher.EventType, which travels in "type".
 */
public enum EventType {
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    SKIP,
    PAUSE,
    RESUME,
    REWIND,
    PROGRESS,
    MUTE,
    UNMUTE,
    REPLAY,
    CLICK,
    CLICK_TRACKING,
    AD_ERROR,
    VIDEO_VIEW,
    CREATIVE_IMPRESSION;

    public static String toUrl(EventType type) {
        return eventName(type);
    }

    /** The event's name in reports: its constant in lower case. */
    public static String eventName(EventType type) {
        // Locale.US fixes the lowering whatever the device locale, so CLICK never becomes a
        // dotless-i form.
        return type.name().toLowerCase(Locale.US);
    }
}
