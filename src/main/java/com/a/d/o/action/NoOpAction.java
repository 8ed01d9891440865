/*
 * An action that sends and tracks nothing and only releases its tracking context. It is parcelled
 * through the parent's field helpers.
 */
package com.a.d.o.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.ads.sdk.model.action.Action;
import com.ad.stream.tracking.TrackingContext;

/**
 * 不执行任何操作的动作，仅释放上下文
 */
public class NoOpAction extends Action {
    public NoOpAction() {}
    
    /**
     * Restores fields through readFields, so it must mirror the writeFields call in writeToParcel.
     */
    public NoOpAction(Parcel parcel) {
        readFields(parcel);
    }
    
    /**
     * Sets the inherited type, value and enabled fields directly, with no parsing.
     */
    public NoOpAction(String target, String data, boolean tracking) {
        this.type = target;
        this.value = data;
        this.enabled = tracking;
    }
    
    /**
     * Sends and tracks nothing; the only effect is releasing the context.
     */
    @Override
    public void execute(TrackingContext context) {
        
        context.release();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only what writeFields writes, which the parcel constructor reads back.
        writeFields(dest);
    }
    
    
    public static final Parcelable.Creator<NoOpAction> CREATOR = new Parcelable.Creator<NoOpAction>() {
        public NoOpAction createFromParcel(Parcel in) {
            return new NoOpAction(in);
        }
        
        public NoOpAction[] newArray(int size) {
            return new NoOpAction[size];
        }
    };

}
