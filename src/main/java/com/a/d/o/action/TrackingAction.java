/*
 * An action whose value is a list of tracking URLs, with an optional posts array and a url_offset
 * list. parse fills these, sorting the offsets ascending through sortByOffset. execute hands the
 * URLs and posts to the tracking helper. Parcelling goes through the parent's field helpers.
 */
package com.a.d.o.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.ads.sdk.model.action.Action;
import com.ad.stream.tracking.TrackingContext;
import com.ad.stream.tracking.TrackingHelper;
import com.ads.util.AdLogger;
import com.ads.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送跟踪URL的动作，url_offset按offset排序保存
 */
public class TrackingAction extends Action {
    public TrackingAction() {}
    
    public TrackingAction(Parcel parcel) {
        readFields(parcel);
    }

    /**
     * Returns a new array sorted ascending by offset and leaves the input untouched. Entries
     * without an offset sort as 0. If any element is not a JSON object, the error is logged and an
     * empty array is returned.
     */
    private JSONArray sortByOffset(JSONArray values) {
        // A null values argument throws inside the try and also ends in the empty array.
        JSONArray array = new JSONArray();
        
        try {
            List<JSONObject> objs = new ArrayList<JSONObject>();
            for (int i = 0; i < values.length(); i++) {
                // getJSONObject throws for an element that is not a JSON object, which stops the
                // copy and skips the sort.
                objs.add(values.getJSONObject(i));
            }
            
            // 按offset升序排序
            Collections.sort(objs, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    // optLong also reads numeric strings and gives 0 for values that are missing
                    // or not numeric.
                    long offset1 = o1.optLong("offset");
                    long offset2 = o2.optLong("offset");
                    // Explicit comparison rather than subtraction, so large long offsets cannot
                    // overflow the int result.
                    return offset1 < offset2 ? -1 : (offset1 == offset2 ? 0 : 1);
                }
            });
            
            // values.length() equals objs.size() here, because every element was added above.
            for (int i = 0; i < values.length(); i++) {
                array.put(objs.get(i));
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
        
        return array;
    }

    /**
     * Sends values and posts only; offsets is not used here and the context is not released.
     */
    @Override
    public void execute(TrackingContext context) {
        TrackingHelper.track(context, values, posts);
    }
    
    @Override
    public boolean parse(JSONObject json) throws JSONException {
        if (!super.parse(json)) {
            return false;
        } else {
            if (json.has("value")) {
                // For this action, value is a string array rather than a single string.
                values = StringUtils.getStringArray(json, "value");
            }
            
            if (json.has("posts")) {
                // getJSONArray throws a JSONException if "posts" is not an array, which fails the
                // whole parse.
                posts = json.getJSONArray("posts");
            }

            // Read from rawJson, not the json argument. Sorting here lets later readers walk
            // offsets in ascending order.
            if (rawJson.has("url_offset")) {
                // Example: offsets 30, 5 and 10 are stored as 5, 10 and 30.
                offsets = sortByOffset(rawJson.getJSONArray("url_offset"));
            }

            return true;
        }
    }
    
    /**
     * Arrays.toString gives "null" when no values were parsed.
     */
    @Override
    public String getValueString() {
        return Arrays.toString(values);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same parent helpers as the other actions, so the parcel constructor reads back
        // exactly these fields.
        writeFields(dest);
    }
    
    public static final Parcelable.Creator<TrackingAction> CREATOR = new Parcelable.Creator<TrackingAction>() {
        public TrackingAction createFromParcel(Parcel in) {
            return new TrackingAction(in);
        }
        
        public TrackingAction[] newArray(int size) {
            return new TrackingAction[size];
        }
    };
}
