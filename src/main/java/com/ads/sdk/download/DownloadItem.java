/*
 * Holds one download's inputs (URL, target path, expected size, slot id) and the state
 * DownloadManager changes while the worker runs it: bytes so far, attempts left and the cancel
 * flag. Its task decides its place in the manager's priority queue through PriorityComparator. Its
 * callback receives the outcome.
 */
package com.ads.sdk.download;

import java.util.Comparator;

/** One asset file to download, with the callback that hears how it went. */
public class DownloadItem {
    private long size;
    private String url;
    private String path;
    private String slotId;
    private String hash;
    private long startTime;
    /**
     * Volatile because the worker thread writes it while other threads may read the progress.
     */
    private volatile long downloadedSize;
    /**
     * DownloadManager tries the download at most this many times.
     */
    private int attemptsLeft = 3;
    /**
     * Volatile so that the worker's read loop sees a cancel() made on another thread.
     */
    private volatile boolean cancelled;
    private DownloadManager.DownloadCallback callback;
    private DownloadManager.DownloadTask task;

    /** Placement requests first, then the higher bonus, priority and provider, then the older item. */
    public static class PriorityComparator implements Comparator<DownloadItem> {
        @Override
        public int compare(DownloadItem a, DownloadItem b) {
            // An item without a task is compared as a task of all zeros that was not
            // placement-requested.
            DownloadManager.DownloadTask x = a.task != null ? a.task : new DownloadManager.DownloadTask(false, 0, 0, 0, 0, 0);
            DownloadManager.DownloadTask y = b.task != null ? b.task : new DownloadManager.DownloadTask(false, 0, 0, 0, 0, 0);
            if (x.placementRequested != y.placementRequested) {
                return x.placementRequested ? -1 : 1;
            }
            if (x.priorityBonus != y.priorityBonus) {
                // The result is negative when a has the larger bonus, so a is polled first.
                // Example: bonuses 2 and 0 give 0 - 2 = -2.
                return y.priorityBonus - x.priorityBonus;
            }
            if (x.priority != y.priority) {
                return y.priority - x.priority;
            }
            if (x.providerId != y.providerId) {
                return y.providerId - x.providerId;
            }
            // Last tie-break: the item with the earlier start time comes first.
            return Long.compare(a.startTime, b.startTime);
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCallback(DownloadManager.DownloadCallback callback) {
        this.callback = callback;
    }

    public void setTask(DownloadManager.DownloadTask task) {
        this.task = task;
    }

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        // Returns the text after the last '/'. A path with no '/' is returned whole, since
        // lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getUrlPath() {
        return url;
    }

    public long getTotalSize() {
        return size;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    void useAttempt() {
        attemptsLeft--;
    }

    DownloadManager.DownloadCallback getCallback() {
        return callback;
    }
}
