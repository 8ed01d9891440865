/*
 * Builds a slot's identity report and writes further fields through JsonUtil, so every key is a
 * ReportField name in lower case.
 */
package com.ads.sdk.report;

import com.ads.sdk.model.AdSlot;

import org.json.JSONObject;

/** Report bodies about one slot. */
public final class ReportBuilder {
    private ReportBuilder() {
    }

    /** The slot's identity: campaign, ad id, provider, unit and format. */
    public static JSONObject create(AdSlot slot) {
        JSONObject report = new JSONObject();
        // The campaign id comes from the slot's key, not its id; the id goes under ad_id.
        put(report, ReportField.CAMPAIGN_ID, slot.getKey());
        put(report, ReportField.AD_ID, slot.getId());
        put(report, ReportField.PROVIDER_ID, slot.getProviderId());
        put(report, ReportField.UNIT_ID, slot.getUnitId());
        // The format is stored as text, so the key holds a string whatever type getFormat returns.
        put(report, ReportField.FORMAT, String.valueOf(slot.getFormat()));
        return report;
    }

    public static void put(JSONObject report, ReportField field, Object value) {
        JsonUtil.put(report, field, value);
    }
}
