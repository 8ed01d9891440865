/*
 * Calls run in this order: init sends the first request, loadNext or requestProfile send later
 * ones, and dispose stops answers from being used. Every request shares one body layout built in
 * request, and every answer comes back on the repository's thread through repository.post, so
 * deliver and onNetworkEvent never run on the HTTP callback thread. The ready and loaded flags
 * change only in deliver, on a READY event.
 */
package com.ads.macros;

import com.ad.stream.mediation.config.AdProvider;
import com.ad.stream.mediation.config.UnitConfig;
import com.ad.stream.util.ErrorReporter;
import com.ads.util.AdLogger;
import com.ads.util.HttpRequestSender;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One ad provider's session: it posts to the provider's URL (its props, the app's identity and
 * the placements; for a profile, the unit) and hands each event of the answer,
 * {"events": [{"type": ...}, ...]}, to AdRepository.onNetworkEvent on the repository's thread.
 */
public class ProviderSession {
    public boolean loaded;
    public boolean paused;
    /** The units this provider serves profiles for; null for a provider without units. */
    public List<UnitConfig> units;
    public AdProvider provider;

    private final AdRepository repository;
    /**
     * Shared with the repository and sent unchanged in every request body.
     */
    private final JSONObject appConfig;
    private final JSONArray inventories;
    private boolean ready;
    private boolean disposed;

    public ProviderSession(AdRepository repository, JSONObject appConfig, JSONArray inventories,
                           AdProvider provider, List<UnitConfig> units) {
        this.repository = repository;
        this.appConfig = appConfig;
        this.inventories = inventories;
        this.provider = provider;
        this.units = units;
    }

    public void init() {
        loadNext();
    }

    public void dispose() {
        // Only sets a flag: requests already sent still complete, and their answers are dropped in
        // deliver.
        disposed = true;
    }

    public boolean isReady() {
        return ready;
    }

    /** Asks for the provider's ads again. */
    public void loadNext() {
        // An empty body gets only the common fields added in request.
        request(new JSONObject());
    }

    /** Asks for a profile of the unit; extra holds the placement and its group. */
    public void requestProfile(AdRepository.UnitConfig unit, JSONObject extra) {
        try {
            JSONObject body = new JSONObject();
            body.put("unit_id", unit.unitId);
            body.put("extra", extra);
            request(body);
        } catch (Exception e) {
            ErrorReporter.report(repository.eventBus, e);
        }
    }

    private void request(JSONObject body) {
        // A put that fails is reported, and the post still goes out with the fields added before
        // it.
        try {
            body.put("props", provider.props);
            body.put("app_id", repository.sdk.getAppId());
            body.put("device_id", repository.sdk.getDeviceId());
            body.put("session_id", repository.sdk.getSessionId());
            body.put("app", appConfig);
            body.put("inventories", inventories);
        } catch (Exception e) {
            ErrorReporter.report(repository.eventBus, e);
        }
        // Failures are only logged; nothing here retries or clears ready.
        repository.sdk.getHttpClient().postJson(provider.url, body, new HttpRequestSender.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, final String jsonStr) {
                repository.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(jsonStr);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String jsonStr, Throwable t) {
                AdLogger.warn("Provider %d not loaded [%d] %s", provider.providerId, statusCode, jsonStr);
            }
        });
    }

    private void deliver(String answer) {
        // Checked on the repository's thread, so an answer arriving after dispose is dropped
        // whole.
        if (disposed) {
            return;
        }
        try {
            // {"events": [{"type": "READY"}, {"type": "X"}]} sets ready and loaded, then forwards
            // both events, READY included, in order. A missing array or a bad element is reported
            // after the earlier events were already forwarded.
            JSONArray events = new JSONObject(answer).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if ("READY".equals(event.optString("type"))) {
                    ready = true;
                    loaded = true;
                }
                repository.onNetworkEvent(provider.providerId, event);
            }
        } catch (Exception e) {
            ErrorReporter.report(repository.eventBus, e);
        }
    }
}
