/*
 * A single-method sink for provider ad-request results; ReportSender implements it.
 */
package com.ads.sdk.report;

import org.json.JSONObject;

/** Takes the ad-request results that the providers report. */
public interface EventLogger {
    void log(JSONObject props);
}
