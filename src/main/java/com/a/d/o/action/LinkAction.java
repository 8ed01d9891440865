/*
 * Action that opens the URL held in value, taken from initialize's data or from parsed JSON, and
 * releases the tracking context after sending it.
 */
package com.a.d.o.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.ads.sdk.model.action.Action;
import com.ad.stream.tracking.TrackingContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端直接打开URL类型的动作
 * 
 *
 */
public class LinkAction extends Action {
    public LinkAction() {}
    
    public LinkAction(Parcel parcel) {
        readFields(parcel);
    }
    
    @Override
    public void execute(TrackingContext context) {
        // context must not be null: it is used with no check.
        send(getType(), context.getContext(), context.getRequestParams(), value, context.getPayload());
        context.release();
    }
    
    @Override
    public void initialize(String type, String data) {
        super.initialize(type, data);
        // Set after the super call, so value ends up as the raw data string.
        value = data;
    }
    
    @Override
    public boolean parse(JSONObject json) throws JSONException {
        if (!super.parse(json)) {
            return false;
        } else {
            if (json.has("value")) {
                value = json.optString("value");
            }
            
            // Checked after "value", so specific_url wins when both exist:
            // {"value":"a","specific_url":"b"} leaves value "b".
            if (json.has("specific_url")) {
                value = json.optString("specific_url");
            }
            
            return true;
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFields(dest);
    }
    
    public static final Parcelable.Creator<LinkAction> CREATOR = new Parcelable.Creator<LinkAction>() {
        // Required by Parcelable; rebuilds through the Parcel constructor.
        public LinkAction createFromParcel(Parcel in) {
            return new LinkAction(in);
        }
        
        public LinkAction[] newArray(int size) {
            return new LinkAction[size];
        }
    };
}
