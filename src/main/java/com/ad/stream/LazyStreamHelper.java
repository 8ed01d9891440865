/*
 * Wraps a StreamHelper that is built on first use from the stored context, placement and
 * listeners, so constructing this object does no SDK work. Each getAd overload and
 * setVideoAutoRepeat goes through getHelper, which creates the helper once and reuses it
 * afterwards.
 */
package com.ad.stream;

import android.content.Context;
import android.view.View;

import com.torrobex.sdk.StreamHelper;

public class LazyStreamHelper {

    private Context context = null;
    private String placement = null;
    /**
     * Null until the first getHelper call; from then on the same instance is returned every time.
     */
    private StreamHelper helper = null;
    private StreamHelper.ADListener adListener = null;
    /**
     * No code here assigns it, so it stays null; getHelper registers it only when it is non-null.
     */
    private StreamHelper.StreamHelperListener streamListener = null;

    public LazyStreamHelper(Context context, String placement, StreamHelper.ADListener listener) {
        this.context = context;
        this.placement = placement;
        this.adListener = listener;
    }

    public View getAd(int position) {
        return getHelper().getAD(position);
    }

    public View getAd(int position, int width) {
        return getHelper().getAD(position, width);
    }

    public View getAd(int position, int width, long timeout) {
        return getHelper().getAD(position, width, timeout);
    }

    public View getAd(int position, long timeout) {
        return getHelper().getAD(position, timeout);
    }

    public View getAd(int position, boolean hasBackground) {
        return getHelper().getAD(position, hasBackground);
    }

    public View getAd(int position, boolean hasBackground, long timeout) {
        return getHelper().getAD(position, hasBackground, timeout);
    }

    public StreamHelper getHelper() {
        if (this.helper == null) {
            this.helper = new StreamHelper(context, placement);
            // adListener is registered first, and then streamListener if it is present; the two
            // setListener calls take different listener types.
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
