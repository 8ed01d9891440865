/*
 * Supplies a StreamHelper with the serving rules for one placement. The serving frequency and the
 * minimum and maximum stream positions are fetched from I2WAPI once, in the constructor, and the
 * converter methods then hand them out. getRequestInfo packs these values and the requested
 * position into a new RequestInfo on each call. With a null placement nothing is fetched, so the
 * defaults of 7, 2 and 1000000 stay and placements, rulePositions and rulePositionRanges remain
 * null.
 */
package com.ad.stream;

import android.content.Context;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

import java.util.HashSet;
import java.util.Set;

public class PlacementConfig implements StreamHelper.IStreamPlacementConverter {

    private Context context = null;
    private String placement = null;
    private String[] placements = null;
    private int servingFrequency = 7;
    private int minStreamPosition = 2;
    private int maxStreamPosition = 1000000;
    /**
     * Created empty and never filled here, so requests carry an empty position set.
     */
    private Set<Integer> rulePositions = null;
    /**
     * Holds a single {min, max} pair. Integer[] compares by identity, so the set would not merge
     * two arrays with equal bounds.
     */
    private Set<Integer[]> rulePositionRanges = null;

    public PlacementConfig(Context context, String placement) {
        this.context = context;
        this.placement = placement;

        if (this.placement != null) {
            this.placements = new String[]{ this.placement };

            servingFrequency = I2WAPI.getServingFreq(context, placement);
            minStreamPosition = I2WAPI.getMinStreamPos(context, placement);
            maxStreamPosition = I2WAPI.getMaxStreamPos(context, placement);

            rulePositions = new HashSet<>();

            rulePositionRanges = new HashSet<>();
            rulePositionRanges.add(new Integer[]{ minStreamPosition, maxStreamPosition });
        }
    }

    @Override
    public String createHelperKey() {
        // The key is unique only per millisecond: two calls in the same millisecond give the same
        // "placement_millis" key. A null placement yields a key that starts with "null_".
        return this.placement + "_" + String.valueOf(System.currentTimeMillis());
    }

    @Override
    public String[] getAllPlacements() {
        return placements;
    }

    @Override
    public RequestInfo getRequestInfo(int position) {
        RequestInfo info = new RequestInfo();
        info.setPlacement(this.placement);
        info.setRulePositionSet(this.rulePositions);
        info.setRulePositionRanges(this.rulePositionRanges);
        info.setPlacementServingFrequency(this.servingFrequency);
        // Only the position varies between calls; every other field comes from the values fixed in
        // the constructor.
        info.setRequestPositionIndex(position);
        return info;
    }

    @Override
    public int getServingFrequency() {
        return this.servingFrequency;
    }

    @Override
    public int getStreamMaximumServingPosition() {
        return this.maxStreamPosition;
    }

    @Override
    public int getStreamMinimumServingPosition() {
        return this.minStreamPosition;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("placement[").append(this.placement).append("]");
        builder.append("min[").append(this.minStreamPosition).append("]");
        builder.append("max[").append(this.maxStreamPosition).append("]");
        builder.append("freq[").append(this.servingFrequency).append("]");
        return builder.toString();
    }
}
