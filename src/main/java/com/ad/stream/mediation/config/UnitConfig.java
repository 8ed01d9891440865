package com.ad.stream.mediation.config;

import com.ads.util.AdLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad source unit configuration
 */
public class UnitConfig {

    /**
     * All four keys are required. On any failure this returns null, which AdSourceConfig.parse skips.
     * The raw object is kept in json.
     */
    public static UnitConfig parse(JSONObject cfg) {
        UnitConfig unitCfg = null;
        try {
            unitCfg = new UnitConfig();
            unitCfg.json = cfg;
            unitCfg.providerId = cfg.getInt("provider_id");
            unitCfg.unitId = cfg.getInt("unit_id");
            unitCfg.weights = cfg.getJSONArray("weights");
            unitCfg.props = cfg.getJSONObject("props");
        } catch (Exception e) {
            AdLogger.error(e);
            unitCfg = null;
        }
        return unitCfg;
    }

    public int providerId;
    public int unitId;
    public JSONObject props;
    public JSONArray weights;
    public JSONObject json;

}
