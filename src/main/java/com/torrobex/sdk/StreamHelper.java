/*
 * Wraps one StreamAdHelper and forwards every call, adding nothing of its own, so a host list
 * adapter can ask for ad views, view types and positions, and feed in scroll and lifecycle events.
 * It can be built per placement through the public constructor or by stream ids through
 * getFixPositionStreamHelper; either way the engine receives this wrapper along with the
 * arguments. The nested interfaces are the contracts shared by the engine and the host: listeners
 * that pick where an ad lands, a converter from list rows to request info, and a manager of
 * per-placement positions.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.ad.stream.StreamAdHelper;
import com.ads.sdk.model.AdSlot;

import java.util.List;

/**
 * Puts ads into a list. It holds one StreamAdHelper and passes every call to it.
 */
public class StreamHelper {

    /** Told where an ad would go; returns the index it is put at, or -1 to refuse it. */
    public interface ADListener {
        int onADLoaded(int targetPosition);
    }

    /** As ADListener, with the ad that is to be put in. */
    public interface StreamHelperListener {
        int onADLoaded(int targetPosition, Ad ad);
    }

    public interface StreamAdListener {
    }

    /** An ad put in the list: its slot and its properties. */
    public static class ADHolder {
        /**
         * Both fields are public and settable, so whoever holds the holder can swap the slot or
         * the properties after construction.
         */
        public AdSlot mProfile;
        public TransientProperties mProps;

        public ADHolder(AdSlot profile, TransientProperties props) {
            this.mProfile = profile;
            this.mProps = props;
        }
    }

    /** Where an ad of the list was put: placement, helper key, token, position and its place in the list's ads (1 = first). */
    public static class TransientProperties {
        private String placement;
        private String key;
        private String token;
        private int position;
        private int place;
        /**
         * Starts true, so an ad repeats its video unless setIsVideoAutoRepeat says otherwise.
         */
        private boolean videoAutoRepeat = true;

        /**
         * All values are fixed here; only the repeat flag can change afterwards.
         */
        public TransientProperties(String placement, String key, String token, int position, int place) {
            this.placement = placement;
            this.key = key;
            this.token = token;
            this.position = position;
            this.place = place;
        }

        public String getPlacement() {
            return placement;
        }

        public String getKey() {
            return key;
        }

        public String getToken() {
            return token;
        }

        public int getPosition() {
            return position;
        }

        public int getPlace() {
            return place;
        }

        public void setIsVideoAutoRepeat(boolean videoAutoRepeat) {
            this.videoAutoRepeat = videoAutoRepeat;
        }

        public boolean isVideoAutoRepeat() {
            return videoAutoRepeat;
        }
    }

    /**
     * Lets the engine ask, per list row, for the RequestInfo to send, along with the stream's
     * placements, its serving range and its frequency.
     */
    public interface IStreamPlacementConverter {
        String createHelperKey();

        String[] getAllPlacements();

        RequestInfo getRequestInfo(int position);

        int getServingFrequency();

        int getStreamMaximumServingPosition();

        int getStreamMinimumServingPosition();
    }

    /**
     * Bookkeeping the engine reads and writes while filling a list: a counter of ads placed, the
     * last row filled per placement, a first-request flag per placement, the serving range and the
     * visible window.
     */
    public interface IStreamPositionManager {
        int getAdPlace();

        int getLastAddedPosition(String placement);

        int getStreamMaximumServingPosition();

        int getStreamMinimumServingPosition();

        boolean isInStreamServingRange(int position);

        boolean isOverLastAddPosition(String placement, int position, int placementServingFrequency);

        void setFirstRequest(String placement, boolean isFirstRequest);

        void increaseAdPlace();

        void setLastAddedPosition(String placement, int position);

        void setStreamMaximumServingPosition(int position);

        void setStreamMinimumServingPosition(int position);

        int getTargetIndex(RequestInfo requestInfo);

        void resetPosition();

        int getLastVisiblePosition();

        boolean isFirstRequest(String placement);

        void setLastVisiblePosition(int position);

        int getFirstVisiblePosition();

        void setFirstVisiblePosition(int position);
    }

    /**
     * Set once, by the public constructor or by the factory; every method except getKey uses it
     * without a null check.
     */
    private StreamAdHelper helper;

    /** Ads of one placement, put where the listener accepts them. */
    public StreamHelper(Context context, String placement) {
        // The engine receives this wrapper before the assignment completes, so any call it makes
        // back during construction finds helper still null.
        helper = new StreamAdHelper(this, context, placement, null);
    }

    /**
     * Leaves helper null until getFixPositionStreamHelper fills it in.
     */
    private StreamHelper() {
    }

    /** Ads at the positions that the stream's placement allows. */
    public static StreamHelper getFixPositionStreamHelper(Context context, String streamIds) {
        StreamHelper streamHelper = new StreamHelper();
        // Here placement is null and streamIds is set, the reverse of the public constructor.
        streamHelper.helper = new StreamAdHelper(streamHelper, context, null, streamIds);
        return streamHelper;
    }

    /**
     * The getAD overloads differ only in which of width, timeout and background flag they pass on;
     * each one calls its own StreamAdHelper method.
     */
    public View getAD(int position) {
        return helper.getAdViewAt(position);
    }

    public View getAD(int position, int width) {
        return helper.getAdView(position, width);
    }

    public View getAD(int position, int width, long timeout) {
        return helper.getAdViewWithTimeout(position, width, timeout);
    }

    public View getAD(int position, long timeout) {
        return helper.getAdViewAtWithTimeout(position, timeout);
    }

    public View getAD(int position, boolean hasBackground) {
        return helper.getAdViewWithBackground(position, hasBackground);
    }

    public View getAD(int position, boolean hasBackground, long timeout) {
        return helper.getAdViewWithBackgroundTimeout(position, hasBackground, timeout);
    }

    /**
     * The two overloads go to separate engine setters, one per listener kind.
     */
    public void setListener(ADListener listener) {
        helper.setAdListener(listener);
    }

    public void setListener(StreamHelperListener listener) {
        helper.setStreamHelperListener(listener);
    }

    public void setIsVideoAutoRepeat(boolean autoRepeat) {
        helper.setVideoAutoRepeat(autoRepeat);
    }

    public int getItemViewType(int position) {
        return helper.getItemViewType(position);
    }

    public boolean isAd(View view) {
        return helper.isAdView(view);
    }

    public boolean isAd(int position) {
        return helper.hasAdAt(position);
    }

    /**
     * Meant to be called from the list's AbsListView.OnScrollListener, with the same arguments
     * passed through unchanged.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        helper.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        helper.onScrollStateChanged(view, scrollState);
    }

    public void onPause() {
        helper.pause();
    }

    public void onResume() {
        helper.resume();
    }

    public void setActive() {
        helper.registerAds();
    }

    public void release() {
        helper.release();
    }

    public void reset() {
        helper.resetAddedAds();
    }

    public void clearAddedAd() {
        helper.clearAds();
    }

    public void onRecreate() {
        helper.recreate();
    }

    public List<Integer> getAddedPosition() {
        return helper.getAddedAdPositions();
    }

    /** Null while the engine is still being built (its init resets the cache's view of this helper). */
    public String getKey() {
        return helper != null ? helper.getHelperKey() : null;
    }

    public void inactive() {
        helper.clearStartedPosition();
    }

    public void checkIdle() {
        helper.refreshAds();
    }
}
