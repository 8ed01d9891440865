/*
 * Keeps pending DownloadItems in a priority queue guarded by the instance lock and runs them on
 * one worker thread, so at most one download is active. enqueueAll posts one worker task per added
 * item. Each task polls whichever item is first at that moment, downloads it through a temporary
 * file with retries, and reports the outcome through the item's callback. clear() prunes the asset
 * directory, first by age and then by size.
 */
package com.ads.sdk.download;

import android.content.Context;

import com.ads.util.AdLogger;
import com.ads.util.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads ad assets one at a time, in priority order, into FileStorage's directory, and keeps
 * that directory within its size and age limits.
 */
public class DownloadManager {
    /**
     * Error codes share one int with HTTP status codes: -1 means success, 0 and 1 are these two,
     * and any other value is the HTTP status that was returned.
     */
    public static final int ERROR_IO = 0;
    public static final int ERROR_CANCELLED = 1;

    public interface DownloadCallback {
        void onFailure(DownloadItem item, int code, long contentLength);

        void onCancel(DownloadItem item);

        boolean onStart(DownloadItem item);

        void onCompleted(DownloadItem item, long contentLength);
    }

    /** What the prefetcher asked for with an item; it sets the item's priority. */
    public static class DownloadTask {
        final boolean placementRequested;
        final int priorityBonus;
        final int priority;
        final int type;
        final int providerId;
        final int extra;

        public DownloadTask(boolean placementRequested, int priorityBonus, int priority, int type, int providerId, int extra) {
            this.placementRequested = placementRequested;
            this.priorityBonus = priorityBonus;
            this.priority = priority;
            this.type = type;
            this.providerId = providerId;
            this.extra = extra;
        }
    }

    private final Context context;
    private final Map<String, String> headers;
    private final PriorityQueue<DownloadItem> queue = new PriorityQueue<DownloadItem>(10, new DownloadItem.PriorityComparator());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private long maxSize;
    private final long minSize;
    /**
     * Stays Long.MAX_VALUE until setExpiry is called, so by default clear() removes nothing by
     * age.
     */
    private long expiry = Long.MAX_VALUE;
    /**
     * The item the worker is running, or null. cancelQueue uses it to stop a download in progress.
     */
    private DownloadItem active;

    public DownloadManager(Context context, long maxCacheSize, long minCacheSize, Map<String, String> headers) {
        this.context = context;
        this.maxSize = maxCacheSize;
        this.minSize = minCacheSize;
        this.headers = headers;
    }

    public static String describeError(int code) {
        switch (code) {
            case ERROR_IO:
                return "I/O error";
            case ERROR_CANCELLED:
                return "cancelled";
            default:
                // Any other code is an HTTP status: 404 gives "HTTP 404".
                return "HTTP " + code;
        }
    }

    public synchronized void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    /** Files older than this many milliseconds are removed by clear(). */
    public synchronized void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void beginBatch() {
    }

    public synchronized void cancelQueue() {
        queue.clear();
        if (active != null) {
            // Unlike resetQueue, this also flags the running item, so its read loop stops at the
            // next chunk.
            active.cancel();
        }
    }

    public synchronized void resetQueue() {
        queue.clear();
    }

    public synchronized Set<String> getQueuedKeys() {
        Set<String> keys = new HashSet<String>();
        for (DownloadItem item : queue) {
            // Covers only waiting items; the active one has already been polled out of the queue.
            keys.add(item.getSlotId());
        }
        return keys;
    }

    public synchronized int getPendingCount() {
        return queue.size();
    }

    public synchronized int getActiveCount() {
        return active == null ? 0 : 1;
    }

    public void enqueue(DownloadItem item) {
        enqueueAll(Arrays.asList(item));
    }

    public void enqueueAll(Collection<DownloadItem> items) {
        synchronized (this) {
            queue.addAll(items);
        }
        // Posts one task per item. Each task polls the head of the queue, not the item it was
        // posted for, and finds nothing if the queue was cleared in the meantime.
        for (int i = 0; i < items.size(); i++) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    runNext();
                }
            });
        }
    }

    private void runNext() {
        DownloadItem item;
        synchronized (this) {
            item = queue.poll();
            // Set under the same lock as the poll, so cancelQueue cannot miss an item between the
            // two steps.
            active = item;
        }
        if (item == null) {
            return;
        }
        DownloadCallback callback = item.getCallback();
        try {
            if (callback != null && !callback.onStart(item)) {
                // If onStart returns false, the download is skipped and no other callback runs for
                // this item.
                return;
            }
            int code = -1;
            // Retries any failure, HTTP error statuses included, until the attempts run out or the
            // item is cancelled. code keeps the last attempt's result.
            while (item.getAttemptsLeft() > 0 && !item.isCancelled()) {
                item.useAttempt();
                code = download(item);
                if (code == -1) {
                    break;
                }
            }
            if (callback == null) {
                return;
            }
            // Cancellation is checked first, so a cancelled item reports onCancel even when its
            // last attempt had finished.
            if (item.isCancelled()) {
                callback.onCancel(item);
            } else if (code == -1) {
                callback.onCompleted(item, item.getDownloadedSize());
            } else {
                callback.onFailure(item, code, item.getDownloadedSize());
            }
        } finally {
            synchronized (this) {
                // Cleared in finally, so getActiveCount and cancelQueue stop seeing the item even
                // when a callback throws.
                active = null;
            }
        }
    }

    /** Writes the body to path.tmp and renames it; -1 on success, else an error code. */
    private int download(DownloadItem item) {
        File target = new File(item.getPath());
        File temp = new File(item.getPath() + ".tmp");
        HttpURLConnection connection = null;
        // Reset for each attempt, so the progress counts only the current try.
        item.setDownloadedSize(0);
        try {
            connection = (HttpURLConnection) new URL(item.getUrlPath()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // A status outside 200–299, such as 503, is returned as the error code, and
                // runNext may retry it.
                return status;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (item.isCancelled()) {
                        // Checked once per chunk of up to 8192 bytes; the finally block removes
                        // the partial temp file.
                        return ERROR_CANCELLED;
                    }
                    out.write(buffer, 0, n);
                    item.setDownloadedSize(item.getDownloadedSize() + n);
                }
            }
            // The target file appears only after a complete body. A failed rename reports
            // ERROR_IO.
            return temp.renameTo(target) ? -1 : ERROR_IO;
        } catch (IOException e) {
            AdLogger.warn("download of %s failed: %s", item.getUrlPath(), e);
            return ERROR_IO;
        } finally {
            // After a successful rename the temp file no longer exists; after a failure this
            // removes the partial data.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Trims the asset directory: files past the expiry go, then, while the total is above the
     * maximum, the oldest files go until it is at most the minimum.
     */
    public synchronized void clear() {
        File[] files = new File(FileStorage.getInstance(context).getRootPath()).listFiles();
        if (files == null) {
            return;
        }
        // Sorted oldest first, so the size pass below deletes the oldest files first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long now = System.currentTimeMillis();
        long total = 0;
        for (File file : files) {
            // Expired files are deleted and left out of the total.
            if (now - file.lastModified() > expiry) {
                file.delete();
            } else {
                total += file.length();
            }
        }
        if (total <= maxSize) {
            return;
        }
        for (File file : files) {
            // Example: with a maximum of 300 MiB, a minimum of 50 MiB and 320 MiB left after the
            // expiry pass, the oldest files are deleted until at most 50 MiB remain.
            if (total <= minSize) {
                break;
            }
            // Skips files that the expiry pass already deleted.
            if (file.exists()) {
                total -= file.length();
                file.delete();
            }
        }
    }
}
