/*
 * Adapts the SDK core into what the tracking code needs: shared lock, executor, map of in-flight
 * record paths, private tracking directory, headers and retry settings, plus the macro payload of
 * the current ad. Every getter except getPrefix and getPayload reads through host, and release
 * clears both host and payload, so release must be the last call on an instance.
 */
package com.ad.stream.tracking;

import android.content.Context;

import com.ads.sdk.config.AppConfig;
import com.a.d.engine.SdkCore;
import com.ad.stream.event.Sampler;
import com.ads.sdk.config.AdConfig;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class TrackingContext {
    private SdkCore host = null;
    private TrackingPayload payload = null;

    public TrackingContext(SdkCore host) {
        this.host = host;
    }

    public Object getLock() {
        return host.getTrackingLock();
    }

    public void setPayload(TrackingPayload payload) {
        this.payload = payload;
    }

    public Context getContext() {
        return host.getContext();
    }

    public File getTrackingDir() {
        // Context.getDir creates the app-private directory named tracking when needed, so the same
        // folder is reused across runs and pending record files persist between them.
        return host.getContext().getDir("tracking", Context.MODE_PRIVATE);
    }

    public ConcurrentHashMap<String, Boolean> getCache() {
        return host.getTrackedAds();
    }

    /**
     * Record files are named with this prefix, and listPendingFiles only picks up files that start
     * with it.
     */
    public String getPrefix() {
        return "t_";
    }

    public ExecutorService getExecutor() {
        return host.getExecutor();
    }

    public AdConfig getRequestParams() {
        return host.getConfig();
    }

    /**
     * Tracking is gated on Sampler.isOnline for the current network type; flushPending checks it
     * before listing and again before each send attempt.
     */
    public boolean isEnabled() {
        return Sampler.isOnline(host.getNetworkType());
    }

    public TrackingPayload getPayload() {
        return payload;
    }

    /**
     * Falls back to a single attempt, and below to 3000 ms, only when the app config is absent.
     */
    public int getRetryCount() {
        int retValue = 1;
        AppConfig appConfig = host.getConfig().getAppConfig();
        if (appConfig != null) {
            retValue = appConfig.getTrackingRetryCount();
        }
        return retValue;
    }

    public int getRetryDelay() {
        int retValue = 3000;
        AppConfig appConfig = host.getConfig().getAppConfig();
        if (appConfig != null) {
            retValue = appConfig.getTrackingRetryDelay();
        }
        return retValue;
    }

    public void release() {
        host = null;
        if (payload != null) {
            payload.clear();
            payload = null;
        }
    }

    public Map<String, String> getHeaders() {
        return host.buildHeaders(host.getConfig());
    }
}
