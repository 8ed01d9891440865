package com.a.d.p.c.layouts;

import android.util.SparseBooleanArray;

import com.ad.stream.model.format.AdFormat;

/** The layout classes that draw each AdFormat. */
public final class AdPlayerFactory {
    /** Formats that a layout class draws, by AdFormat ordinal. */
    private static final SparseBooleanArray formatSupport = new SparseBooleanArray();

    static {
        for (AdFormat format : AdFormat.values()) {
            if (format != AdFormat.UNKNOWN) {
                formatSupport.put(format.ordinal(), true);
            }
        }
    }

    private AdPlayerFactory() {
    }

    public static SparseBooleanArray getFormatSupport() {
        return formatSupport;
    }
}
