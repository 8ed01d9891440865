/*
 * Builds the list by passing each profile object to AdSlot.parse and keeping the slots it returns.
 */
package com.ads.sdk.model;

import com.ads.util.AdLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A provider's list of ads: {"ads": [profile, ...]}; profiles that do not parse are left out. */
public class AdList {
    private final List<AdSlot> slots = new ArrayList<>();

    /**
     * Returns null when "ads" is missing or not an array.
     */
    public static AdList parse(JSONObject json) {
        try {
            AdList list = new AdList();
            JSONArray ads = json.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                // A profile that AdSlot.parse rejects is skipped. An entry that is not an object
                // makes getJSONObject throw, and then the whole parse returns null.
                AdSlot slot = AdSlot.parse(ads.getJSONObject(i));
                if (slot != null) {
                    list.slots.add(slot);
                }
            }
            return list;
        } catch (Exception e) {
            AdLogger.error(e);
            return null;
        }
    }

    public List<AdSlot> getSlots() {
        // Returns the live list, not a copy.
        return slots;
    }
}
