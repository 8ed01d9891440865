/*
 * Supplies stream placement settings by sending each IStreamPlacementConverter query, and
 * toString, to a ListPlacementConverter built from the context and placement id. Each method
 * starts from a fallback value and replaces it with the delegate's answer when the delegate is not
 * null.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.ad.stream.ListPlacementConverter;

public class FixPositionStreamConverter implements StreamHelper.IStreamPlacementConverter {
    private ListPlacementConverter helperDelegate = null;

    public FixPositionStreamConverter(Context context, String placementId) {
        super();

        this.helperDelegate = new ListPlacementConverter(context, placementId);
    }

    @Override
    public String createHelperKey() {
        // Without a delegate the key is the empty string.
        String key = "";

        if (this.helperDelegate != null) {
            key = this.helperDelegate.createHelperKey();
        }

        return key;
    }

    @Override
    public String[] getAllPlacements() {
        // Without a delegate the result is null, not an empty array, so callers must check for
        // null.
        String[] allPlacements = null;

        if (this.helperDelegate != null) {
            allPlacements =  this.helperDelegate.getAllPlacements();
        }

        return allPlacements;
    }

    @Override
    public RequestInfo getRequestInfo(int position) {
        // Without a delegate no request info exists for any position, and null is returned.
        RequestInfo request = null;

        if (this.helperDelegate != null) {
            request =  this.helperDelegate.getRequestInfo(position);
        }

        return request;
    }

    @Override
    public int getServingFrequency() {
        // Fallback serving frequency of 7, used only when there is no delegate.
        int frequency = 7;

        if (this.helperDelegate != null) {
            frequency =  this.helperDelegate.getServingFrequency();
        }

        return frequency;
    }

    @Override
    public int getStreamMaximumServingPosition() {
        // Fallback upper bound of 100000, paired with a lower bound of 2 below, used only without
        // a delegate.
        int streamMaxPosition = 100000;

        if (this.helperDelegate != null) {
            streamMaxPosition =  this.helperDelegate.getStreamMaximumServingPosition();
        }

        return streamMaxPosition;
    }

    @Override
    public int getStreamMinimumServingPosition() {
        // Fallback lower bound of 2, used only when there is no delegate.
        int streamMinPosition = 2;

        if (this.helperDelegate != null) {
            streamMinPosition =  this.helperDelegate.getStreamMinimumServingPosition();
        }

        return streamMinPosition;
    }

    @Override
    public String toString() {
        // Empty string when there is no delegate; otherwise the delegate's own text.
        String helperString = "";

        if (this.helperDelegate != null) {
            helperString =  this.helperDelegate.toString();
        }

        return helperString;
    }
}
