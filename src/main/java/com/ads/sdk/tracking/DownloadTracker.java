/*
 * Keeps one Records set per tracker; adding a slot stores only its key, so adding the same slot
 * twice leaves one entry.
 */
package com.ads.sdk.tracking;

import android.content.Context;

import com.ads.sdk.model.AdSlot;

import java.util.HashSet;
import java.util.Set;

/** Records which slots were queued for download. */
public class DownloadTracker {
    private final Records records = new Records();

    public static class Records {
        private final Set<String> keys = new HashSet<String>();

        /**
         * Synchronized, so adds from several threads take turns on the Records object.
         */
        public synchronized void add(Context context, AdSlot slot) {
            keys.add(slot.getKey());
        }
    }

    public Records getRecords() {
        return records;
    }
}
