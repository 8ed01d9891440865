/*
 * Parses the ad source answer into providers and units keyed by provider id, plus the inventories
 * and app config kept as raw JSON. All four required parts are read before any entry is parsed, so
 * a missing key fails early.
 */
package com.ad.stream.mediation.config;

import android.util.SparseArray;

import com.ads.util.AdLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad source configuration
 */
public class AdSourceConfig {

    /**
     * Keyed by providerId; a later provider with the same id replaces an earlier one.
     */
    public SparseArray<AdProvider> providers;
    /**
     * One list per provider id, in arrival order.
     */
    public SparseArray<List<UnitConfig>> units;
    public JSONArray inventories;
    public long updatedTime;
    public JSONObject appConfig;

    /**
     * Returns null when any of the four required top-level keys is missing or malformed. A single
     * bad provider or unit entry is only skipped and does not fail the whole parse.
     */
    public static AdSourceConfig parse(JSONObject cfg) {
        AdSourceConfig config = null;
        try {
            config = new AdSourceConfig();
            // A null cfg also throws here and ends in the null result.
            JSONArray providers = cfg.getJSONArray("providers");
            JSONArray units = cfg.getJSONArray("units");
            config.inventories = cfg.getJSONArray("inventories");
            config.appConfig = cfg.getJSONObject("app");

            config.providers = new SparseArray<>();
            for (int i = 0; i < providers.length(); i++) {
                // An element that is not a JSON object throws and fails the whole parse; only a
                // null from AdProvider.parse is skipped.
                AdProvider p = AdProvider.parse(providers.getJSONObject(i));
                if (p != null) {
                    config.providers.put(p.providerId, p);
                }
            }

            config.units = new SparseArray<>();
            for (int i = 0; i < units.length(); i++) {
                UnitConfig cfg_ = UnitConfig.parse(units.getJSONObject(i));
                if (cfg_ != null) {
                    // Units are grouped by provider id in arrival order, and duplicate units are
                    // kept.
                    if (config.units.get(cfg_.providerId) == null) {
                        config.units.put(cfg_.providerId,
                                new ArrayList<UnitConfig>());
                    }
                    config.units.get(cfg_.providerId).add(cfg_);
                }
            }

            // Optional: absent or non-numeric gives 0.
            config.updatedTime = cfg.optLong("updated_time", 0);

        } catch (Exception e) {
            AdLogger.error(e);
            try {
                if (cfg != null) {
                    AdLogger.debug(cfg.toString());
                } else
                    AdLogger.debug("AdSourceCfg is null !");
            } catch (Exception error) {
                AdLogger.error(error);
            }
            // Drops the partly filled config, so callers get either a complete result or null.
            config = null;
        }
        return config;
    }
}
