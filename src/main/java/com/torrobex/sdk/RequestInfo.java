/*
 * Holds the parameters of one ad request as mutable fields with plain getters and setters, plus a
 * position test. isInRange decides whether a zero-based list index falls on a rule position,
 * listed either one by one in rulePositionSet or as an inclusive pair in rulePositionRanges. Both
 * collections must be set for any index to match. Fields keep their defaults until set: serving
 * frequency 7, -1 for position index and serial number, Integer.MIN_VALUE for width, and
 * background on.
 */
package com.torrobex.sdk;

import java.util.Set;

public class RequestInfo {

    private String appSessionId = null;
    private boolean blocking = false;
    private boolean hasBackground = true;
    private String placement = null;
    private int placementServingFrequency = 7;
    /**
     * Individual one-based positions that match in isInRange.
     */
    private Set<Integer> rulePositionSet = null;
    /**
     * Each array is read as an inclusive start and end pair of one-based positions; only elements
     * 0 and 1 are read, so each array needs at least two non-null entries when isInRange runs.
     */
    private Set<Integer[]> rulePositionRanges = null;
    private int requestPositionIndex = -1;
    private int serialNo = -1;
    private String token = null;
    private int width = Integer.MIN_VALUE;

    public String getAppSessionId() {
        return appSessionId;
    }

    public String getPlacement() {
        return placement;
    }

    public int getPlacementServingFrequency() {
        return placementServingFrequency;
    }

    public int getRequestPositionIndex() {
        return requestPositionIndex;
    }

    public Set<Integer[]> getRulePositionRanges() {
        return rulePositionRanges;
    }

    public Set<Integer> getRulePositionSet() {
        return rulePositionSet;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public String getToken() {
        return token;
    }

    public int getWidth() {
        return width;
    }

    public boolean hasBackground() {
        return hasBackground;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean isInRange(int index) {

        // rule positions are 1-based
        index++;

        // A null in either field makes every index miss, even an index the other field would have
        // matched.
        if (null == rulePositionSet || null == rulePositionRanges) {
            return false;
        }

        if (rulePositionSet.contains(index)) {
            return true;
        }

        // Example: index 5 becomes 6; with set {3} and ranges {4, 8}, 6 is not in the set but 4 <=
        // 6 <= 8, so true. Index 8 becomes 9 and returns false.
        for (Integer[] range : rulePositionRanges) {
            if (range[0] <= index && index <= range[1]) {
                return true;
            }
        }

        return false;
    }

    public void setAppSessionId(String appSessionId) {
        this.appSessionId = appSessionId;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setHasBackground(boolean hasBackground) {
        this.hasBackground = hasBackground;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setPlacementServingFrequency(int servingFreq) {
        placementServingFrequency = servingFreq;
    }

    public void setRequestPositionIndex(int requestPositionIndex) {
        this.requestPositionIndex = requestPositionIndex;
    }

    public void setRulePositionRanges(Set<Integer[]> rulePositionRanges) {
        this.rulePositionRanges = rulePositionRanges;
    }

    public void setRulePositionSet(Set<Integer> rulePositionSet) {
        this.rulePositionSet = rulePositionSet;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Only placement, blocking, position index, serving frequency, width and background are
        // printed; session id, token, serial number and rule positions are left out.
        StringBuilder sb = new StringBuilder("request info:");
        sb.append("placement[").append(placement).append("]");
        sb.append("block[").append(blocking).append("]");
        sb.append("positionIdx[").append(requestPositionIndex).append("]");
        sb.append("servingFreq[").append(placementServingFrequency).append("]");
        sb.append("width[").append(width).append("]");
        sb.append("hasBackground[").append(hasBackground).append("]");
        return sb.toString();
    }
}
