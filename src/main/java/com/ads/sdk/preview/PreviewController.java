/*
 * A debug preview that logs progress lines at warn level while started. It begins started, start
 * and stop only toggle that flag, and the constructor keeps none of its arguments.
 */
package com.ads.sdk.preview;

import android.content.Context;

import com.a.d.engine.SdkCore;
import com.ads.sdk.config.AdConfig;
import com.ads.util.AdLogger;

/** The debug preview: while started, it writes the SDK's progress lines to the log. */
public class PreviewController {
    private boolean started = true;

    public PreviewController(Context context, AdConfig config, SdkCore core) {
    }

    public void updatePreview(String line) {
        if (started) {
            AdLogger.warn("[preview] %s", line);
        }
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
