/*
 * A plain holder of one ad event's fields: the ad views fill it, and AdManager.trackEvent copies
 * them into the AD_EVENT bundle.
 */
package com.a.d.engine;

import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdSlot;

import org.json.JSONObject;

import java.util.List;

/** One tracked ad event, as the ad views hand it to AdManager.trackEvent. */
public class AdRequest {
    public AdSlot adSlot;
    public int requestType;
    public String placementId;
    public boolean rendererReady;
    /** "*" for the SDK's own actions, else the creative element's name. */
    public String vendor;
    public String token;
    public boolean firstTime;
    /** Whether the event is tracked; trackEvent may change it. */
    public boolean shouldTrack;
    public EventType eventType;
    public List<String> urls;
    public int position;
    public int layoutMode;
    /** The slot's tracking source, a JSON string. */
    public String extraInfo;
    /**
     * Each of its keys is copied into the event bundle, with Booleans kept as booleans and
     * everything else as strings.
     */
    public JSONObject pendingEvent;
    public String extra;

    /**
     * Adds no members to AdRequest.
     */
    public static class AdRequestBuilder extends AdRequest {
    }
}
