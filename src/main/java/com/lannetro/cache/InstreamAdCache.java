/*
 * Pools in-stream ad views for reuse across list positions and tracks which StreamHelper is
 * active. Views live in one of two bounded pools, one for video and one for other formats. Each
 * pool holds at most eight views and evicts the least recently used one when full. obtainView
 * reuses a view whose page key and position match, or creates a new one and pools it. Visibility,
 * stop and release calls go to both pools by key. Helpers are held by weak reference under their
 * key, and a change of active key resets all pooled views and may tell the previous helper it is
 * inactive.
 */
package com.lannetro.cache;

import android.content.Context;
import android.text.TextUtils;

import com.ads.sdk.model.AdSlot;
import com.ad.stream.model.format.AdFormat;
import com.ads.util.ReflectionUtil;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.StreamHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstreamAdCache {

    /**
     * Key of the helper last passed to activateHelper.
     */
    private String activeKey = null;
    private ViewPool otherPool = null;
    private ViewPool videoPool = null;
    /**
     * Weak references keep the cache from holding helpers alive; getHelper drops entries whose
     * helper has been collected.
     */
    private Map<String, WeakReference<StreamHelper>> helperRefs = null;
    /**
     * Passed to ReflectionUtil.isSupported when deciding whether to call inactive.
     */
    private Map<String, Set<String>> eventMap = null;

    public InstreamAdCache(Map<String, Set<String>> eventMap) {
        // Each pool holds at most 8 views; adding a ninth evicts one first.
        otherPool = new ViewPool(8);
        videoPool = new ViewPool(8);
        helperRefs = new HashMap<>();
        this.eventMap = eventMap;
    }

    /**
     * Returns null both for an unknown key and for a collected helper, and removes the stale entry
     * in the second case.
     */
    private StreamHelper getHelper(String key) {
        StreamHelper helper = null;
        WeakReference<StreamHelper> ref = helperRefs.get(key);
        if (ref == null) {
            // do nothing
        } else if (ref.get() == null) {
            helperRefs.remove(key);
        } else {
            helper = ref.get();
        }
        return helper;
    }

    // -2 if a pooled view matches the page key and position, -1 otherwise
    public int lookupStatus(String pageKey, int postion) {
        // The video pool is searched first, but a match in either pool gives -2.
        boolean found = videoPool.containsMatch(pageKey, postion);
        if (!found) found = otherPool.containsMatch(pageKey, postion);
        return found ? -2 : -1;
    }

    public InstreamADView obtainView(Context context, int instreamID,
                                     String tag, String pageKey, AdSlot config,
                                     StreamHelper.TransientProperties helper,
                                     int postion, int width, boolean animate) {
        InstreamADView adView = null;

        // Video formats always use videoPool and all others use otherPool. A view is therefore only
        // reused from the pool matching its format.
        ViewPool pool = AdFormat.isVideo(config.getFormat())
                ? videoPool : otherPool;
        // findMatch returns the first pooled view that matches the page key and position.
        adView = pool.findMatch(pageKey, postion);
        if (adView != null) {
            // update idle time
            adView.touch();
        } else {
            // creat new view
            adView = new InstreamADView(context);
            adView.initProperties(instreamID, tag, pageKey,
                    config, helper, width, animate);
            adView.setHasTransientState(false);
            // Adding may evict and destroy the least recently used view in this pool.
            pool.addView(adView);
        }

        return adView;
    }

    public List<InstreamADView> collectVisible(String key, int first, int last) {
        List<InstreamADView> views = new ArrayList();
        List<InstreamADView> tmpViews = otherPool.getVisibleViews(
                key, first, last);
        // The pools return null rather than an empty list when nothing is visible. The result is
        // never null, and other views come before video views.
        if (tmpViews != null) views.addAll(tmpViews);
        tmpViews = videoPool.getVisibleViews(key, first, last);
        if (tmpViews != null) views.addAll(tmpViews);
        return views;
    }

    /**
     * Passing null resets every pooled view whose ADID is not -1.
     */
    public void resetAllExcept(InstreamADView excluded) {
        otherPool.resetOthers(excluded);
        videoPool.resetOthers(excluded);
    }

    public void registerHelper(StreamHelper helper) {
        if (helper != null) {
            // A later helper with the same key replaces the earlier one.
            helperRefs.put(helper.getKey(), new WeakReference<>(helper));
        }
    }

    public void stopAllByKey(String key) {
        otherPool.stopByKey(key);
        videoPool.stopByKey(key);
    }

    public void releaseKey(String key) {
        // Stops and then destroys the key's views in both pools; any exception is swallowed.
        try {
            stopAllByKey(key);
            otherPool.destroyByKey(key);
            videoPool.destroyByKey(key);
        } catch (Exception e) {}
    }

    public void hideNonVisible(String key, int first, int last) {
        // Stops and hides the views, in both pools, that are not visible for this key and range.
        otherPool.hideInvisible(key, first, last);
        videoPool.hideInvisible(key, first, last);
    }

    public boolean isActiveHelper(StreamHelper helper) {
        return helper.getKey().equals(activeKey);
    }

    public void activateHelper(StreamHelper helper) {
        String newKey = helper.getKey();
        if (!TextUtils.equals(activeKey, newKey)) {
            // The previous helper is told only when ReflectionUtil.isSupported reports an "inactive"
            // method for the new helper's class.
            if (activeKey != null && ReflectionUtil.isSupported(eventMap,
                    helper.getClass(), ReflectionUtil.BASE_TYPE, "inactive")) {
                // inform inactive
                StreamHelper activeHelper = getHelper(activeKey);
                if (activeHelper != null) {
                    activeHelper.inactive();
                }
            }

            // reset all pooled views
            resetAllExcept(null);
        }

        // update key
        activeKey = newKey;

        // Runs even when the key did not change.
        helper.checkIdle();
    }

    public void unregisterHelper(StreamHelper helper) {
        // Exceptions are swallowed, including the one a null helper raises.
        try {
            String key = helper.getKey();
            releaseKey(key);
            helperRefs.remove(key);
        } catch (Exception e) {}
    }

    class ViewPool {
        private List<InstreamADView> views = null;
        private int capacity = 0;

        public ViewPool(int capacity) {
            this.capacity = capacity;
            views = new ArrayList<>(capacity);
        }

        /**
         * Evicts the view with the smallest getLeastUsedTime; on a tie the earliest in the list
         * goes, since only a strictly smaller time replaces the candidate.
         */
        private void recycleOldest() {
            if (views == null || views.size() == 0) return;

            InstreamADView oldestView = views.get(0);
            for (InstreamADView adView : views) {
                if (oldestView.getLeastUsedTime()
                        > adView.getLeastUsedTime()) {
                    oldestView = adView;
                }
            }

            views.remove(oldestView);
            oldestView.destroy();
        }

        public void addView(InstreamADView view) {
            if (views != null) {
                // Evicting before adding keeps the size within capacity.
                if (views.size() >= capacity) {
                    recycleOldest();
                }
                views.add(view);
            }
        }

        public void destroyByKey(String key) {
            // Matches are collected first and removed afterwards, because removing while iterating
            // the list would throw ConcurrentModificationException.
            List<InstreamADView> killed = new ArrayList<>();
            for (InstreamADView adView : views) {
                if (adView != null && adView.getKey().equals(key)) {
                    killed.add(adView);
                }
            }

            for (InstreamADView adView : killed) {
                adView.destroy();
                views.remove(adView);
            }
        }

        public void hideInvisible(String key, int first, int last) {
            for (InstreamADView view : views) {
                if (!view.isVisible(key, first, last)) {
                    view.stop();
                    view.onHide();
                }
            }
        }

        public boolean containsMatch(String pageKey, int position) {
            return findMatch(pageKey, position) != null;
        }

        public InstreamADView findMatch(String pageKey, int position) {
            for (InstreamADView adView : views) {
                if (adView.isMatchPageKey(pageKey, position)) {
                    return adView;
                }
            }
            return null;
        }

        public List<InstreamADView> getVisibleViews(String key, int first, int last) {
            List<InstreamADView> tmpViews = null;
            for (int i = 0; i < views.size(); i++) {
                InstreamADView view = views.get(i);
                if (view.isVisible(key, first, last)) {
                    if (tmpViews == null) {
                        tmpViews = new ArrayList();
                    }
                    tmpViews.add(view);
                }
            }
            return tmpViews;
        }

        public void resetOthers(InstreamADView excluded) {
            // Views are compared by ADID, so every view that shares the excluded view's ID is
            // kept.
            int excludedID = -1;
            if (excluded != null) excludedID = excluded.getADID();
            for (InstreamADView adView : views) {
                if (adView.getADID() != excludedID) {
                    adView.reset();
                }
            }
        }

        /**
         * Unlike destroyByKey, this leaves the views in the pool.
         */
        public void stopByKey(String key) {
            for (InstreamADView adView : views) {
                if (adView.getKey().equals(key)) {
                    adView.stop();
                    adView.onHide();
                }
            }
        }
    }
}
