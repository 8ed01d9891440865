/*
 * Turns SDK events into JSON report bodies and posts each one to every configured URL on the
 * core's executor. Each public report method builds its fields and calls send. send adds the
 * common keys, then either queues the body while stopped or hands it to post. start drains the
 * queue in arrival order, stop only clears the flag, and init just marks the sender started.
 * Before each post, a progress line goes to the attached preview, if there is one.
 */
package com.ads.sdk.report;

import android.os.Handler;

import com.a.d.engine.SdkCore;
import com.ad.stream.event.EventType;
import com.ads.sdk.config.AppConfig;
import com.ads.sdk.preview.PreviewController;
import com.ads.util.AdLogger;
import com.ads.util.HttpRequestSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * First-party reports. Each report is one JSON body, {"event": kind, "time", "session_id",
 * "device_id", "app_id", "sdk_version", ...fields}, posted to every report URL on the core's
 * executor. While stopped, bodies wait in memory and go out on start().
 */
public class ReportSender implements EventLogger {
    /**
     * Passed to postJsonWithRetry for every URL of every body.
     */
    private static final int RETRY_COUNT = 2;

    private final SdkCore core;
    private final String[] urls;
    private final Map<String, String> headers;
    /**
     * Bodies built while stopped, oldest first; it is guarded by this object's lock and emptied
     * only by start.
     */
    private final List<JSONObject> pending = new ArrayList<JSONObject>();
    private boolean started = true;
    private PreviewController preview;

    public ReportSender(SdkCore core, String[] urls, Map<String, String> headers) {
        this.core = core;
        this.urls = urls;
        this.headers = headers;
    }

    public synchronized void init(Handler handler, AppConfig appConfig, File eventsDir) {
        // The arguments are not used; the call only sets the started flag.
        started = true;
    }

    public void start() {
        List<JSONObject> queued;
        synchronized (this) {
            started = true;
            // Copies and clears the queue under the lock but posts outside it, so other threads
            // can keep calling send meanwhile; each drained body keeps the time it was stamped
            // with when built.
            queued = new ArrayList<JSONObject>(pending);
            pending.clear();
        }
        for (JSONObject body : queued) {
            post(body);
        }
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void attachPreview(PreviewController preview) {
        this.preview = preview;
    }

    public void reportTraffic(JSONObject fields) {
        send("traffic", fields);
    }

    public void reportReuse(JSONObject fields) {
        send("reuse", fields);
    }

    public void reportNew(JSONObject fields) {
        send("new", fields);
    }

    public void reportDeleted(JSONObject fields) {
        send("deleted", fields);
    }

    public void recordTraffic(String campaignId, int impressions, long fileSize) {
        send("campaign_traffic", fields("campaign_id", campaignId, "impressions", impressions, "file_size", fileSize));
    }

    public void reportSessionStart(Object deviceInfo, Object screenInfo) {
        send("session_start", fields("device", deviceInfo, "screen", screenInfo));
    }

    public void reportSessionEnd(int duration) {
        send("session_end", fields("duration", duration));
    }

    public void reportDeviceStatus(String state, String detail, int freeSpaceMB) {
        send("device_status", fields("state", state, "detail", detail, "free_space_mb", freeSpaceMB));
    }

    public void reportPreload(String[] placements, int[] preloadCounts) {
        // The two arrays are copied separately and paired only by position; a null array becomes
        // an empty one, so ["a","b"] with [3] sends two names and one count.
        JSONArray names = new JSONArray();
        JSONArray counts = new JSONArray();
        for (int i = 0; placements != null && i < placements.length; i++) {
            names.put(placements[i]);
        }
        for (int i = 0; preloadCounts != null && i < preloadCounts.length; i++) {
            counts.put(preloadCounts[i]);
        }
        send("preload", fields("placements", names, "preload_counts", counts));
    }

    public void reportAdRequest(String placement, String token, int place, int result, long elapsedTime,
                                int serialNo, String appSession) {
        send("ad_request", fields("placement", placement, "token", token, "place", place, "result", result,
                "elapsed_time", elapsedTime, "serial_no", serialNo, "app_session", appSession));
    }

    public void reportEvent(EventType eventType, JSONObject payload) {
        send(EventType.eventName(eventType), payload);
    }

    public void reportThirdPartyEvent(EventType eventType, JSONObject payload) {
        send(EventType.eventName(eventType), thirdParty(payload));
    }

    public void reportVideoView(JSONObject payload) {
        send("video_view", payload);
    }

    public void reportThirdPartyVideoView(JSONObject payload) {
        send("video_view", thirdParty(payload));
    }

    public void reportCustomEvent(String name, JSONObject data) {
        send(name, data);
    }

    /** A provider's ad-request result. */
    @Override
    public void log(JSONObject props) {
        // Provider results go out under the event kind "adreq".
        send("adreq", props);
    }

    private static JSONObject thirdParty(JSONObject payload) {
        JSONObject body = new JSONObject();
        try {
            // Copies the payload through its text so the caller's object gains no "third_party"
            // key; if the copy fails, the body stays empty and the error is logged.
            body = new JSONObject(payload.toString());
            body.put("third_party", true);
        } catch (JSONException e) {
            AdLogger.error(e);
        }
        return body;
    }

    private static JSONObject fields(Object... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            // Arguments alternate key, then value, so each key must be a String and the count must
            // be even; a null value, such as a null detail in reportDeviceStatus, leaves that key
            // out, because org.json removes a key put with null.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            AdLogger.error(e);
        }
        return body;
    }

    private void send(String kind, JSONObject fields) {
        JSONObject body = new JSONObject();
        try {
            body.put("event", kind);
            // The clock is read when the body is built, so a queued body keeps its original time.
            body.put("time", core.getConfig().getClock().now());
            body.put("session_id", core.getSessionId());
            body.put("device_id", core.getDeviceId());
            body.put("app_id", core.getAppId());
            body.put("sdk_version", core.getSdkVersion());
            if (fields != null) {
                // Fields are copied after the common keys, so a field with the same name, such as
                // "time" in an event payload, replaces the common value.
                JSONArray names = fields.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String name = names.getString(i);
                    body.put(name, fields.get(name));
                }
            }
        } catch (JSONException e) {
            // The error is only logged; the partly built body is still queued or posted.
            AdLogger.error(e);
        }
        synchronized (this) {
            // The flag is checked under the lock, so each body is either queued or posted, never
            // both; the post itself runs after the lock is released.
            if (!started) {
                pending.add(body);
                return;
            }
        }
        post(body);
    }

    private void post(final JSONObject body) {
        // With no preview attached, the report goes out without a log line.
        if (preview != null) {
            preview.updatePreview("report " + body.optString("event"));
        }
        core.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // One sender with the configured headers serves all URLs of this body, tried in
                // array order, each with the same retry count.
                HttpRequestSender sender = new HttpRequestSender(false, headers);
                for (String url : urls) {
                    sender.postJsonWithRetry(url, body, null, RETRY_COUNT);
                }
            }
        });
    }
}
