/*
 * Serves stream ads by handing each getAD overload, the stream helper lookup and the video repeat
 * setting to a StreamAdDelegate that the constructor builds. Each getAD overload passes its
 * arguments unchanged to the delegate overload with the same parameters. Every method checks the
 * delegate for null first and then returns null or does nothing.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

import com.ad.stream.StreamAdDelegate;

public abstract class FixPositionStreamAdapter extends CrystalExpressStreamAdapter {
    /**
     * Assigned only in the constructor. Every method below treats null as "no ad" and returns null
     * or skips the call.
     */
    private StreamAdDelegate streamDelegate = null;

    public FixPositionStreamAdapter(Context context, String placementId) {
        super(context, placementId);
        // The delegate gets the same context and placement id as the base constructor, plus a
        // reference to this adapter.
        this.streamDelegate = new StreamAdDelegate(context, placementId, this);
    }

    /**
     * The overloads differ only in which of width, background flag and timeout they take. Each
     * returns the delegate's view as is, so a null view from the delegate reaches the caller
     * unchanged.
     */
    @Override
    public View getAD(final int position) {
        if (streamDelegate != null) {
            return this.streamDelegate.getAD(position);
        } else {
            return null;
        }
    }

    @Override
    public View getAD(final int position, final int width) {
        if (streamDelegate != null) {
            return this.streamDelegate.getAD(position, width);
        } else {
            return null;
        }
    }

    @Override
    public View getAD(final int position, final int width, final long timeout) {
        if (streamDelegate != null) {
            return this.streamDelegate.getAD(position, width, timeout);
        } else {
            return null;
        }
    }

    @Override
    public View getAD(final int position, final long timeout) {
        if (streamDelegate != null) {
            return this.streamDelegate.getAD(position, timeout);
        } else {
            return null;
        }
    }

    @Override
    public View getAD(final int position, final boolean hasBackground) {
        if (streamDelegate != null) {
            return this.streamDelegate.getAD(position, hasBackground);
        } else {
            return null;
        }
    }

    @Override
    public View getAD(final int position, final boolean hasBackground, final long timeout) {
        if (streamDelegate != null) {
            return this.streamDelegate.getAD(position, hasBackground, timeout);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StreamHelper getStreamHelper() {
        // Null is returned when there is no delegate, so callers must handle a missing helper.
        if (streamDelegate != null) {
            return streamDelegate.getStreamHelper();
        }
        else {
            return null;
        }
    }

    /**
     * @param isRepeat              Whether to loop the video or not.
     */
    @Override
    public void setIsVideoAutoRepeat(boolean isRepeat) {
        if (this.streamDelegate != null) {
            this.streamDelegate.setIsVideoAutoRepeat(isRepeat);
        }
    }
}
