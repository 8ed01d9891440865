/*
 * Models an ad action read from JSON and passed between components in a Parcel. parse keeps the
 * source object in rawJson and updates type from "action". putExtra and readFields both feed JSON
 * back through parse, so each subclass rebuilds its state in one place. Subclasses add their
 * Parcel data around writeFields and readFields, whose orders must match. The static helpers
 * resolve a URL's macros and launch a view intent for it.
 */
package com.ads.sdk.model.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ad.stream.tracking.TrackingContext;
import com.ad.stream.tracking.TrackingHelper;
import com.ad.stream.tracking.TrackingPayload;
import com.ads.sdk.config.AdConfig;
import com.ads.util.AdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an ad does on an event, parsed from an action object of the profile: "action" (its kind),
 * "value", and the keys each subclass reads. It travels to the full-screen activity in a Parcel,
 * which carries the JSON it was parsed from so that parse restores the subclass's own state.
 */
public abstract class Action implements Parcelable {
    protected String type;
    protected String value;
    protected boolean enabled;
    protected String[] values;
    protected JSONArray posts;
    protected JSONArray offsets;
    protected JSONObject rawJson;

    public abstract void execute(TrackingContext context);

    /** Opens the landing page when asked to; SkipButtonAdView's click. */
    public static void execute(boolean openLandingPage, Context context, AdConfig config, String url,
                               TrackingPayload payload) {
        if (openLandingPage) {
            send(null, context, config, url, payload);
        }
    }

    /** Replaces the URL's macros and opens it in a new task. */
    protected static void send(String type, Context context, AdConfig config, String url, TrackingPayload payload) {
        // A null or empty URL opens nothing, so an action with no target does nothing and raises
        // no error.
        if (url == null || url.length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TrackingHelper.replaceMacros(url, config, payload)));
        // The context may not be an Activity, and Android refuses to start an activity from such a
        // context without NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the URI; it is logged and the click does
            // nothing, while other exceptions still propagate.
            AdLogger.error(e);
        }
    }

    public boolean parse(JSONObject json) throws JSONException {
        rawJson = json;
        // When the JSON has no "action" key the current type is kept, so reparsing a partial
        // object never clears it.
        type = json.optString("action", type);
        return true;
    }

    public void initialize(String type, String data) {
        // The base class stores only the type; data is ignored here.
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return value;
    }

    public String getValueString() {
        return value;
    }

    public String getUrl() {
        return value;
    }

    public JSONArray getPosts() {
        return posts;
    }

    /**
     * Key "open_landing_page", true when absent.
     */
    public boolean isOpenLandingPage() {
        // With no JSON at all, as after only initialize, the landing page is opened.
        return rawJson == null || rawJson.optBoolean("open_landing_page", true);
    }

    /**
     * Puts the pair into the action's JSON and parses it again, so the value takes effect.
     */
    public void putExtra(String key, String value) {
        try {
            if (rawJson == null) {
                rawJson = new JSONObject();
            }
            rawJson.put(key, value);
            // Reparsing lets each subclass's parse read the new key; the object is changed in
            // place, so later Parcel writes carry the pair too.
            parse(rawJson);
        } catch (JSONException e) {
            AdLogger.error(e);
        }
    }

    protected void writeFields(Parcel dest) {
        // Writes type, value, the enabled flag as 1 or 0, then the JSON text; readFields must read
        // in exactly this order.
        dest.writeString(type);
        dest.writeString(value);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(rawJson != null ? rawJson.toString() : null);
    }

    protected void readFields(Parcel in) {
        type = in.readString();
        value = in.readString();
        enabled = in.readInt() != 0;
        String json = in.readString();
        if (json != null) {
            try {
                // Parsing after the plain fields lets the JSON win: if type was read as "a" and
                // the JSON holds "action":"b", type ends as "b"; without an "action" key it stays
                // "a".
                parse(new JSONObject(json));
            } catch (JSONException e) {
                AdLogger.error(e);
            }
        }
    }
}
