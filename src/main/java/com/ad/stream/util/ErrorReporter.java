/*
 * Always logs the throwable; the SDK_ERROR bundle, with the throwable's string under "error", is
 * sent only when a dispatcher is given, so a null dispatcher means log only.
 */
package com.ad.stream.util;

import android.os.Bundle;

import com.a.d.engine.EventDispatcher;
import com.ads.util.AdLogger;

/** Logs an SDK error and announces it as SDK_ERROR. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(EventDispatcher dispatcher, Throwable t) {
        AdLogger.error(t);
        if (dispatcher != null) {
            Bundle event = new Bundle();
            event.putInt("type", EventDispatcher.EventType.SDK_ERROR.ordinal());
            event.putString("error", String.valueOf(t));
            dispatcher.dispatchEvent(event);
        }
    }
}
