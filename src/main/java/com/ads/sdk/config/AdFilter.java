/*
 * Parses the filter settings once into fixed values: three flags or numbers read with defaults,
 * and one Rule per serving group holding its preload cap and an ordered array of per-call Limits.
 * Callers get a group's Rule from getRule, then ask it for getLimit with the group's call number.
 * Groups with no entry share one default Rule.
 */
package com.ads.sdk.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-serving-group prefetch rules from the "filter" object of the app settings:
 * {"enabled", "window", "status_report", "rules": {group: {"max_preload", "limits": [{"count", "weight"}]}}}.
 */
public class AdFilter {
    /**
     * Built from null, so it has max preload 1 and an empty limits array. Every group absent from
     * "rules" shares it.
     */
    private static final Rule DEFAULT_RULE = new Rule(null);

    private final boolean enabled;
    private final long window;
    private final boolean statusReportEnabled;
    private final Map<String, Rule> rules = new HashMap<>();

    public AdFilter(JSONObject json) {
        enabled = json.optBoolean("enabled", false);
        // Defaults to 3600000 ms, one hour, when "window" is absent.
        window = json.optLong("window", 3600000L);
        statusReportEnabled = json.optBoolean("status_report", false);
        JSONObject rulesJson = json.optJSONObject("rules");
        if (rulesJson != null) {
            for (Iterator<String> it = rulesJson.keys(); it.hasNext(); ) {
                String group = it.next();
                // A group whose value is not an object gets Rule(null), which behaves like the
                // default rule.
                rules.put(group, new Rule(rulesJson.optJSONObject(group)));
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getWindow() {
        return window;
    }

    public boolean isStatusReportEnabled() {
        return statusReportEnabled;
    }

    /** The group's rule; a group without one gets a rule with no limits and one preload. */
    public Rule getRule(String servingGroup) {
        Rule rule = rules.get(servingGroup);
        return rule != null ? rule : DEFAULT_RULE;
    }

    public static class Rule {
        private final int maxPreloadCount;
        private final Limit[] limits;

        Rule(JSONObject json) {
            JSONArray array = json == null ? null : json.optJSONArray("limits");
            maxPreloadCount = json == null ? 1 : json.optInt("max_preload", 1);
            // The length follows the JSON array, so an entry that is not an object still takes a
            // slot and holds null. getLimit then returns null for that call number, just as it
            // does past the end.
            limits = new Limit[array == null ? 0 : array.length()];
            for (int i = 0; i < limits.length; i++) {
                JSONObject limit = array.optJSONObject(i);
                // A missing "count" or "weight" reads as 0. Example: limits
                // [{"count":2,"weight":5}] gives getLimit(0) with count 2 and weight 5, and
                // getLimit(1) returns null.
                limits[i] = limit == null ? null : new Limit(limit.optInt("count"), limit.optInt("weight"));
            }
        }

        /** The limit for the group's n-th call (from 0), or null past the listed ones. */
        public Limit getLimit(int callNumber) {
            return callNumber >= 0 && callNumber < limits.length ? limits[callNumber] : null;
        }

        public int getMaxPreloadCount() {
            return maxPreloadCount;
        }
    }

    public static class Limit {
        private final int count;
        private final int weight;

        Limit(int count, int weight) {
            this.count = count;
            this.weight = weight;
        }

        public int getCount() {
            return count;
        }

        public int getWeight() {
            return weight;
        }
    }
}
