/*
 * Handles placement and configuration messages, routed by handleMessage from the type ordinal in
 * the bundle. Placement-config and ad-list changes reload the prefetcher and reschedule it. A new
 * serving config also sets the cache size and expiry, sets up the report sender, starts the
 * preview controller and schedules the alarm. Active-placement messages keep the set of active
 * placements and push their serving groups to the core, rescheduling only on a change. preload,
 * which this switch never dispatches, folds per-placement counts into per-group counts for the
 * prefetcher.
 */
package com.ad.stream.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.config.AdFilter;
import com.ads.sdk.config.AppConfig;
import com.ad.stream.util.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlacementHandler implements SdkCore.MessageHandler {

    private SdkCore core = null;
    /**
     * The active placements from the last request, compared with each new request to decide
     * whether the prefetcher reschedules.
     */
    private Set<String> activePlacements = new HashSet<>();

    public PlacementHandler(SdkCore core) {
        this.core = core;
    }


    /**
     * Applies cache limits and reporting setup from the app config, and does nothing until that
     * config exists. Ends by scheduling the background fetch alarm.
     */
    private void onServingCfgChanged(Bundle data) {
        AppConfig sc = core.getConfig().getAppConfig();
        if (sc != null) {
            core.getCacheManager().setMaxSize(sc.getMaxCacheSize());
            core.getCacheManager().setExpiry(sc.getCacheTtl());

            core.getPrefetcher().reload();

            // The private app directory, created by getDir when absent, is passed to the report
            // sender as its cache folder.
            File cacheFolder = core.getContext().getDir(
                    "I2WEVENTS", Context.MODE_PRIVATE);
            core.getReportSender().init(core.getHandler(), sc, cacheFolder);
            if (core.getPreviewController() != null) {
                core.getPreviewController().start();
            }

            core.scheduleAlarm();
        }
    }

    private void onPhCfgChanged(Bundle data) throws IOException {
        core.getPrefetcher().reload();
        core.getPrefetcher().schedule();
    }

    private void onAdListChanged(Bundle data) throws IOException {
        core.getPrefetcher().reload();
        core.getPrefetcher().schedule();
    }

    /**
     * Only sets the prefetcher's asset-ready flag; nothing is reloaded or rescheduled here.
     */
    private void onAssetReady(Bundle data) {
        core.getPrefetcher().setAssetReady(true);
    }

    private void onActivePlacement(Bundle data) throws IOException {
        String[] placementArray = data.getStringArray("placement");
        // Turns true when a requested placement is new to the active set, or when the count of
        // valid placements differs from the active set's size.
        boolean isChanged = false;
        // Null, an empty array, or a single empty string clears all active placements and the
        // active groups.
        if (placementArray == null ||
                placementArray.length == 0 ||
                (placementArray.length == 1 && placementArray[0].equals(""))) {

            activePlacements.clear();
            core.setActiveGroups(null);

        } else {
            Set<String> copy = new HashSet<>();
            List<String> servingGroupIds = new ArrayList<>();

            for (int i = 0; i < placementArray.length; i++) {
                String placementId = placementArray[i];
                // Null or empty ids are skipped. An id with no placement config clears the active
                // groups, but the loop goes on.
                if (placementId != null && !placementId.equals("")) {
                    AdInfo adInfo = core.getConfig().getAdInfoByPlacement(placementId);
                    if (adInfo != null) {
                        // e.g. with {a, b} active, a request for [a, b] leaves isChanged false, so
                        // groups stay as they are and nothing is rescheduled; [a] alone changes
                        // the size and reschedules.
                        if (!activePlacements.contains(placementId)) {
                            isChanged = true;
                        }
                        copy.add(placementId);
                        servingGroupIds.add(adInfo.getGroupKey());
                    } else {
                        // invalid placement id
                        core.setActiveGroups(null);
                    }
                }
            }

            // When every id is unknown, copy stays empty and the size check is skipped; e.g. {a}
            // active and a request for [x] clears the groups in the loop, empties the active set
            // and reschedules nothing.
            if (copy.size() != 0) {
                if (copy.size() != activePlacements.size()) {
                    isChanged = true;
                }
            }

            activePlacements.clear();
            activePlacements.addAll(copy);

            if (isChanged) {
                // Groups follow request order with one entry per valid placement, so two
                // placements of one group list that group twice.
                String[] servingGroupArray = servingGroupIds.toArray(new String[servingGroupIds.size()]);
                core.setActiveGroups(servingGroupArray);

                core.getPrefetcher().schedule();
            }
        }
    }

    /**
     * Runs only when both arrays are non-empty and equally long; otherwise it does nothing, and
     * the prefetcher is not called.
     */
    public void preload(Bundle data) throws IOException {
        String[] placementArray = data.getStringArray("placement");
        int[] preloadCounts = data.getIntArray("preload_count");

        if (placementArray != null && placementArray.length != 0
                && preloadCounts != null && preloadCounts.length != 0
                && placementArray.length == preloadCounts.length) {

            List<String> servingGroupIds = new ArrayList<>();
            List<Integer> filteredCounts = new ArrayList<>();
            List<String> originalPlacements = new ArrayList<>();

            for (int i = 0; i < placementArray.length; i++) {
                String placementId = placementArray[i];
                if (placementId != null && !placementId.equals("")) {
                    AdInfo adInfo = core.getConfig().getAdInfoByPlacement(placementId);
                    // Placements with no config are skipped without a trace.
                    if (adInfo != null) {

                        String servingGroupId = adInfo.getGroupKey();
                        AdFilter globalFilter = core.getConfig().getAdFilter();
                        AdFilter.Rule activeRule = globalFilter.getRule(servingGroupId);

                        int count = preloadCounts[i];
                        int maxCount = activeRule.getMaxPreloadCount();

                        // Counts above the group rule's maximum drop to it, negatives become 1,
                        // and 0 stays 0; e.g. with a maximum of 3, counts 5, -2 and 0 give 3, 1
                        // and 0.
                        if (count > maxCount) {
                            count = maxCount;
                        } else if (count < 0) {
                            // set minimum
                            count = 1;
                        }

                        // Placements of one group share a single entry that keeps the first
                        // placement seen and the larger count; e.g. p1 (group g, 2) then p2 (group
                        // g, 3) yields g with 3 and p1.
                        if (!servingGroupIds.contains(servingGroupId)) {
                            servingGroupIds.add(servingGroupId);
                            filteredCounts.add(count);
                            originalPlacements.add(placementId);
                        } else {
                            int time_index = servingGroupIds.indexOf(servingGroupId);
                            int stored = filteredCounts.get(time_index);
                            if (stored < count) {
                                filteredCounts.set(time_index, count);
                            }
                        }
                    }
                }
            }

            /* Trigger preload task */
            core.getPrefetcher().preload(servingGroupIds, filteredCounts, originalPlacements);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (!core.isShutDown()) {
                Bundle data = msg.getData();
                EventDispatcher.EventType type = EventDispatcher.EventType.values()[data
                        .getInt("type")];
                switch (type) {
                    case DATA_ADLIST_CHANGED:
                        onAdListChanged(data);
                        break;
                    case DATA_SERVING_CFG_CHANGED:
                        onServingCfgChanged(data);
                        break;

                    case DATA_PH_CFG_CHANGED:
                        onPhCfgChanged(data);
                        break;

                    case DATA_ASSET_READY:
                        onAssetReady(data);
                        break;
                    case ACTIVE_PLACEMENT:
                        onActivePlacement(data);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(core.getCallback(), t);
        }
    }

}
