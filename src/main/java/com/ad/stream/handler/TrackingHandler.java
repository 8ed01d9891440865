/*
 * Reports EVENT_TRACKING messages through the core's report sender and ignores every other type,
 * and every message once the core is shut down. A missing "event_data" is sent as an empty object;
 * malformed JSON or an unknown type ordinal is caught and reported as SDK_ERROR through the core's
 * callback.
 */
package com.ad.stream.handler;

import android.os.Bundle;
import android.os.Message;

import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ad.stream.util.ErrorReporter;

import org.json.JSONObject;

/** Reports the custom events (EVENT_TRACKING: "event_name" and the JSON "event_data"). */
public class TrackingHandler implements SdkCore.MessageHandler {
    private SdkCore core = null;

    public TrackingHandler(SdkCore core) {
        this.core = core;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            Bundle data = msg.getData();
            if (!core.isShutDown()
                    && EventDispatcher.EventType.values()[data.getInt("type")] == EventDispatcher.EventType.EVENT_TRACKING) {
                String eventData = data.getString("event_data");
                core.getReportSender().reportCustomEvent(data.getString("event_name"),
                        eventData == null ? new JSONObject() : new JSONObject(eventData));
            }
        } catch (Throwable t) {
            ErrorReporter.report(core.getCallback(), t);
        }
    }
}
