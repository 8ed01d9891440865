/*
 * Handles session, background-fetch, preload and ad-mode messages, routed by handleMessage from
 * the type ordinal in the bundle. A session start sets mode 1, reports device and screen info,
 * schedules the repeating alarm, flushes pending tracking, then either dispatches SDK_INIT for a
 * refresh or activates a ready core. A session end sets mode 2, reports the duration, clears the
 * cache and reschedules prefetching with no active groups. Background fetches act only in multi
 * mode: they refresh stats, may report device status, and restart work when prefetching isn't
 * throttled.
 */
package com.ad.stream.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ads.sdk.config.AdFilter;
import com.ads.sdk.config.AppConfig;
import com.ads.util.AdLogger;
import com.ads.sdk.util.CampaignUtils;
import com.ads.util.DeviceUtil;
import com.ad.stream.util.ErrorReporter;
import com.ads.util.FileStorage;
import com.ads.util.ScreenUtil;
import com.torrobex.sdk.ScheduleReceiver;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

public class SessionHandler implements SdkCore.MessageHandler {

    private SdkCore core = null;

    public SessionHandler(SdkCore core) {
        this.core = core;
    }

    private void onSessionStart(Bundle data) {
        core.setSdkMode(1);

        core.getReportSender().reportSessionStart(
                DeviceUtil.getDeviceInfo(core.getContext()),
                ScreenUtil.getScreenInfo());


        scheduleAlarm();

        core.flushPendingTracking();

        restartPendingWork();

        // The preview note appears only with the static debugEnabled flag on and a preview
        // controller present.
        if (AdConfig.debugEnabled) {
            if (core.getPreviewController() != null) {
                core.getPreviewController().updatePreview("Session open: Core verion["
                        + DeviceUtil.getCoreVersion() + "]");
            }
        }

    }

    /**
     * Activates the core only when it is not already active, so repeated mode changes cause one
     * activation.
     */
    private void resumeAdMode(SdkCore core, AdConfig config) {
        if (!core.isActive()) {
            core.activate();
        }
    }

    /** A stale or force-refreshed serving config is fetched again (SDK_INIT), which then activates. */
    private void restartPendingWork() {
        // Does nothing while the core isn't ready; once ready, shouldRefresh chooses between a new
        // SDK_INIT dispatch and a direct activation.
        if (core.isReady() && core.getStore().shouldRefresh()) {
            Bundle refresh = new Bundle();
            refresh.putInt("type", EventDispatcher.EventType.SDK_INIT.ordinal());
            core.getCallback().dispatchEvent(refresh);
        } else if (core.isReady())
            core.activate();
    }

    /**
     * Switches to mode 2, clears the cache and empties the active group list before rescheduling, so
     * the schedule runs with no serving groups.
     */
    private void onSessionEnd(Bundle data) throws IOException {
        core.setSdkMode(2);
        core.getReportSender().reportSessionEnd(
                data.getInt("duration"));
        core.getCacheManager().clear();

        restartPendingWork();
        core.setActiveGroups(new String[0]);
        core.getPrefetcher().schedule();
    }

    private void onBackgroundFetch(Bundle data) {
        // Outside multi mode a background fetch has no effect.
        if (core.isMultiMode()) {
            core.getStats().refresh(core);
            core.flushPendingTracking();

            AdConfig cfg = core.getConfig();
            AppConfig appCfg = cfg.getAppConfig();
            if (appCfg != null) {
                AdFilter filter = cfg.getAdFilter();
                if (filter != null) {
                    // The device status report needs both a report sender and a filter with status
                    // reports enabled.
                    if (core.getReportSender() != null && filter != null && filter.isStatusReportEnabled()) {
                        final long freeSpaceInBytes = FileStorage.getFreeSpace(FileStorage.getInstance(core.getContext()).getRootPath());
                        // Free space is sent in whole megabytes, or -1 when FileStorage returns
                        // -1; e.g. 1,610,612,736 bytes gives 1536.
                        int freeSpaceMB = -1;
                        if (freeSpaceInBytes != -1) {
                            freeSpaceMB = (int) (freeSpaceInBytes / 1024 / 1024);
                        }
                        DeviceUtil.Snapshot snapshot = DeviceUtil.getSnapshot(core.getContext());
                        core.getReportSender().reportDeviceStatus(snapshot.state.toString(), snapshot.detail, freeSpaceMB);
                    }

                    // When prefetching is not throttled, the core is reactivated if it is ready.
                    if (!CampaignUtils.isThrottled(core.getSdkMode(), core, filter)) {
                        restartPendingWork();
                    }
                }
            }
        }
    }

    private void onPreloadProcess(Bundle data) throws IOException {
        String[] placementId = data.getStringArray("placement");
        int[] preloadCounts = data.getIntArray("preload_count");

        // Parameters that fail this check are only logged; the report and core.preload still run
        // with the same arrays.
        if (placementId != null && placementId.length != 0
                && preloadCounts != null && preloadCounts.length != 0
                && placementId.length == preloadCounts.length) {
            // OK
        } else
            AdLogger.warn("Preload param incorrect, placements: %s, counts: %s",
                    placementId == null ? "null" : Arrays.toString(placementId),
                            preloadCounts == null ? "null" : Arrays.toString(preloadCounts));

        core.getReportSender().reportPreload(placementId, preloadCounts);
        core.preload(data);
    }

    /**
     * Cancels any earlier alarm for the same broadcast intent, then sets a repeating RTC wake-up
     * alarm that fires now and every schedule interval after; does nothing when the app config or
     * its schedule is null.
     */
    public void scheduleAlarm() {
        AdConfig config = core.getConfig();
        if (config.getAppConfig() != null && config.getAppConfig().getSchedule() != null) {
            long intervalMillis = config.getAppConfig().getSchedule().getIntervalMillis();
            Intent intent = new Intent(core.getContext(), ScheduleReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(core.getContext(), 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) core.getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            Calendar now = Calendar.getInstance();
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    now.getTimeInMillis(), intervalMillis, pendingIntent);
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
                    case SESSION_START:
                        onSessionStart(data);
                        break;
                    case SESSION_END:
                        onSessionEnd(data);
                        break;
                    case TASK_BACKGROUND_FETCH:
                        onBackgroundFetch(data);
                        break;
                    case PRELOAD_PROCESS:
                        onPreloadProcess(data);
                        break;
                    case AD_MODE_CHANGED:
                        resumeAdMode(core, core.getConfig());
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
