/*
 * Parses one ad provider entry from JSON into public fields. All six keys are required; a missing
 * or mistyped key is logged and parse returns null. provider_id and name are also put into props,
 * which is the nested object of the input JSON, so the input changes too.
 */
package com.ad.stream.mediation.config;

import com.ads.util.AdLogger;

import org.json.JSONObject;

/**
 * Ad source provider configuration
 */
public class AdProvider {

    public int providerId;
    public String url;
    public long updatedTime;
    public String type;
    public String name;
    public JSONObject props;

    private AdProvider() {
    }

    public static AdProvider parse(JSONObject jsonObject_) {
        AdProvider as = null;
        try {
            as = new AdProvider();

            as.providerId = jsonObject_.getInt("provider_id");
            as.url = jsonObject_.getString("url");
            as.updatedTime = jsonObject_.getLong("updated_time");
            as.type = jsonObject_.getString("type");
            as.name = jsonObject_.getString("name");
            as.props = jsonObject_.getJSONObject("props");
            as.props.put("provider_id", as.providerId);
            as.props.put("name", as.name);

        } catch (Exception e) {
            AdLogger.error(e);
            as = null;
        }

        return as;
    }

}
