package com.ad.stream;

import android.content.Context;
import android.view.View;

import com.torrobex.sdk.StreamHelper;

/**
 * Defers creating the StreamHelper until an ad or setting first needs it, instead of in the
 * constructor.
 */
public class LazyStreamHelper {

    private Context context = null;
    private String placement = null;
    private StreamHelper helper = null;
    private StreamHelper.ADListener adListener = null;
    private StreamHelper.StreamHelperListener streamListener = null;

    public LazyStreamHelper(Context context, String placement, StreamHelper.ADListener listener) {
        this.context = context;
        this.placement = placement;
        this.adListener = listener;
    }

    /**
     * Every getAd overload goes through getHelper, so the first ad request creates the helper.
     */
    public View getAd(int position) {
        return getHelper().getAD(position);
    }

    public View getAd(int position, int rowId) {
        return getHelper().getAD(position, rowId);
    }

    public View getAd(int position, int rowId, long index) {
        return getHelper().getAD(position, rowId, index);
    }

    public View getAd(int position, long index) {
        return getHelper().getAD(position, index);
    }

    public View getAd(int position, boolean ignore) {
        return getHelper().getAD(position, ignore);
    }

    public View getAd(int position, boolean ignore, long index) {
        return getHelper().getAD(position, ignore, index);
    }

    /**
     * The ad listener is registered first. A stream listener, when one is set, is registered after
     * it on the same helper.
     */
    public StreamHelper getHelper() {
        if (this.helper == null) {
            this.helper = new StreamHelper(context, placement);
            this.helper.setListener(adListener);
            if (this.streamListener != null) {
                this.helper.setListener(this.streamListener);
            }
        }
        return this.helper;
    }

    public void setVideoAutoRepeat(boolean repeat) {
        getHelper().setIsVideoAutoRepeat(repeat);
    }
}
