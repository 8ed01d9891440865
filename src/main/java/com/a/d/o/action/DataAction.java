/*
 * Action whose parsed "value" object supplies a data string, tracking URLs and a should_open
 * switch; execute optionally sends the data, then tracks.
 */
package com.a.d.o.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.ads.sdk.model.action.Action;
import com.ad.stream.tracking.TrackingContext;
import com.ad.stream.tracking.TrackingHelper;
import com.ads.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指定代表某种动作的数据
 *
 */
public class DataAction extends Action {
    private JSONObject valueObject = null;
    private String data = null;
    private String[] tracking = null;
    /**
     * Defaults to true, so data is sent unless the JSON sets should_open to false.
     */
    private boolean shouldOpen = true;

    public DataAction() {}

    public DataAction(Parcel parcel) {
        readFields(parcel);
    }

    @Override
    public String getData() {
        // An action without data reports an empty string, never null.
        return data != null ? data : "";
    }

    @Override
    public void execute(TrackingContext context) {
        // A null context does nothing, not even tracking.
        if (context != null) {
            if (shouldOpen) {
                send(getType(), context.getContext(), context.getRequestParams(),
                        data, context.getPayload());
            }

            // Tracking runs whether or not the data was sent.
            TrackingHelper.track(context, tracking, posts);
        }
    }

    @Override
    public boolean parse(JSONObject json) throws JSONException {
        if (!super.parse(json)) {
            return false;
        } else {
            if (json.has("value")) {
                // getJSONObject throws JSONException if "value" is not an object, so parse throws
                // rather than returning false.
                valueObject = json.getJSONObject("value");
                // Each key is optional; an absent one leaves its field at the default.
                if (valueObject.has("data")) { data = valueObject.getString("data");}
                if (valueObject.has("tracking")) {
                    tracking = StringUtils.getStringArray(valueObject, "tracking");
                }
                if (valueObject.has("should_open")) {
                    shouldOpen = valueObject.getBoolean("should_open");
                }
            }

            // posts is read from the top level beside "value", not from inside it.
            if (json.has("posts")) {posts = json.getJSONArray("posts");}
            return true;
        }
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFields(dest);
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds the action through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DataAction> CREATOR = new Parcelable.Creator<DataAction>() {
        public DataAction createFromParcel(Parcel in) {
            return new DataAction(in);
        }

        public DataAction[] newArray(int size) {
            return new DataAction[size];
        }
    };
}
