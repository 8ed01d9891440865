/*
 * An action that opens its value either as a web URL or as a store details page for a package id.
 * parse stores the value and whether it holds an http or https scheme. execute picks the target
 * from that flag, sends it, and then releases the tracking context.
 */
package com.a.d.o.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.ads.sdk.model.action.Action;
import com.ad.stream.tracking.TrackingContext;
import com.ads.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打开直接URL或应用商店详情页的动作
 */
public class InstallAction extends Action {
    /**
     * Stays false for a missing or empty value, so such a value is treated as a store package id.
     */
    private boolean isDirectUrl = false;
    
    public InstallAction() {}
    
    public InstallAction(Parcel parcel) {
        readFields(parcel);
    }
    
    @Override
    public void execute(TrackingContext context) {
        if (isDirectUrl) {
            send(getType(), context.getContext(), context.getRequestParams(), value, context.getPayload());
        } else {
            send(getType(), context.getContext(), context.getRequestParams(),
                    String.format("market://details?id=%s", value), context.getPayload());
        }
        
        // The context is released after the send on both paths.
        context.release();
    }
    
    @Override
    public boolean parse(JSONObject json) throws JSONException {
        // When the parent parse fails, value and isDirectUrl are left untouched.
        if (!super.parse(json)) {
            return false;
        } else {
            if (json.has("value")) {
                value = json.getString("value");
                
                if (!StringUtils.isEmpty(value)) {
                    // The scheme is matched anywhere in the string, not only at its start.
                    isDirectUrl = value.indexOf("http://") != -1 || value.indexOf("https://") != -1;
                }
            }
            
            // Returns true even when there is no "value" key.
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
    
    public static final Parcelable.Creator<InstallAction> CREATOR = new Parcelable.Creator<InstallAction>() {
        public InstallAction createFromParcel(Parcel in) {
            return new InstallAction(in);
        }
        
        public InstallAction[] newArray(int size) {
            return new InstallAction[size];
        }
    };
}
