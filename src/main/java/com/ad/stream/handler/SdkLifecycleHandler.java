/*
 * Handles the core's lifecycle messages: each Message carries a Bundle whose "type" is an
 * EventDispatcher.EventType ordinal, decoded and switched on while the core still runs. Init posts
 * the app's identity to the first server URL and, on an accepted answer, stores the new config,
 * announces it through the core's callback and activates the core. All state lives in the shared
 * SdkCore, and any throwable, in the handler or in the HTTP answer, becomes an SDK_ERROR through
 * ErrorReporter.
 */
package com.ad.stream.handler;

import android.os.Bundle;
import android.os.Message;

import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ad.stream.util.ErrorReporter;
import com.ads.sdk.config.AppConfig;
import com.ads.util.AdLogger;
import com.ads.util.DeviceUtil;
import com.ads.util.HttpRequestSender;

import org.json.JSONObject;

/**
 * Starts and stops the SDK: SDK_INIT fetches the serving config from the ad server (again when
 * the session handler finds it stale or force-refreshed), announces it and loads the providers'
 * ads; SDK_FINI and SDK_SHUT_DOWN stop the core; the preview tasks turn the preview on and off.
 */
public class SdkLifecycleHandler implements SdkCore.MessageHandler {
    private SdkCore core = null;

    public SdkLifecycleHandler(SdkCore core) {
        this.core = core;
    }

    private void onSdkInit() throws Exception {
        // Only the first server URL is used; an empty list throws, and handleMessage reports it.
        String[] urls = core.getConfig().getServerUrls();
        JSONObject body = new JSONObject();
        body.put("app_id", core.getAppId());
        body.put("device_id", core.getDeviceId());
        body.put("sdk_version", core.getSdkVersion());
        body.put("session_id", core.getSessionId());
        body.put("core_version", DeviceUtil.getCoreVersion());
        core.getHttpClient().postJson(urls[0], body, new HttpRequestSender.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String jsonStr) {
                try {
                    JSONObject adSource = new JSONObject(jsonStr);
                    // The config is applied only when the store accepts the answer; when
                    // updateAdSource returns false, nothing is changed, announced or activated.
                    if (core.getStore().updateAdSource(adSource)) {
                        core.getConfig().setAppConfig(adSource.optJSONObject("app"));
                        core.getConfig().setInventories(adSource.optJSONArray("inventories"));
                        // Read after setAppConfig, so the store's intervals and settings key come
                        // from the config just received.
                        AppConfig app = core.getAppConfig();
                        core.getStore().updateSettings(app.getRefreshInterval(), app.getUpdateInterval(), app.getSettingsKey());
                        // Both changes are announced before activate, so listeners hear of them
                        // before the core is activated.
                        dispatch(EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED);
                        dispatch(EventDispatcher.EventType.DATA_PH_CFG_CHANGED);
                        core.activate();
                    }
                } catch (Exception e) {
                    // A non-JSON answer or any later failure is reported; steps done before the
                    // failure stay applied.
                    ErrorReporter.report(core.getCallback(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, String jsonStr, Throwable t) {
                // A failed fetch is only logged; the previous config stays and the core is not
                // activated here.
                AdLogger.warn("Serving config not loaded [%d] %s", statusCode, jsonStr);
            }
        });
    }

    private void dispatch(EventDispatcher.EventType type) {
        Bundle event = new Bundle();
        // The type travels as an ordinal under "type", the same key handleMessage decodes.
        event.putInt("type", type.ordinal());
        core.getCallback().dispatchEvent(event);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Once the core is shut down every message is ignored, a second SDK_INIT included.
            if (!core.isShutDown()) {
                Bundle data = msg.getData();
                // An ordinal outside the enum throws and is reported like any other failure.
                EventDispatcher.EventType type = EventDispatcher.EventType.values()[data.getInt("type")];
                switch (type) {
                    case SDK_INIT:
                        onSdkInit();
                        break;
                    case SDK_FINI:
                    case SDK_SHUT_DOWN:
                        core.shutDown();
                        break;
                    case TASK_ADPREVIEW:
                        core.initPreview();
                        break;
                    case TASK_DOWNLOAD_PREVIEW_OK:
                        core.stopPreview();
                        break;
                    case SDK_DOWNLOAD_TRAFFIC:
                        // A missing "download_traffic" reads as 0.
                        core.updatePreview("Download traffic " + data.getLong("download_traffic"));
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(core.getCallback(), t);
        }
    }
}
