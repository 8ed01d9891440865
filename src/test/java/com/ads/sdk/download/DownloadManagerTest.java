/*
 * Runs DownloadManager against a local HTTP server to check retries and failure reporting. a.png
 * answers 503 on its first request and then serves three bytes, while every other path always
 * answers 503. The callback records one outcome per file name. The test polls until both downloads
 * have finished, then checks the files on disk and that the manager's queues are empty.
 */
package com.ads.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ads.util.FileStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Test
    public void storesAnAssetAfterAFailedAttemptAndReportsOneThatKeepsFailing() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Only requests for /a.png are counted, so the first of them fails and every later one
            // succeeds. b.png fails on every request.
            boolean ok = ex.getRequestURI().getPath().equals("/a.png") && hits.incrementAndGet() > 1;
            byte[] body = "PNG".getBytes();
            // A length of -1 sends the error response with no body.
            ex.sendResponseHeaders(ok ? 200 : 503, ok ? body.length : -1);
            if (ok) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String root = FileStorage.getInstance(app).getRootPath();
            // The storage root may not exist yet under Robolectric, so it is created before any
            // download writes into it.
            new File(root).mkdirs();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Map<String, String> outcome = new ConcurrentHashMap<>();
            DownloadManager.DownloadCallback callback = new DownloadManager.DownloadCallback() {
                public void onFailure(DownloadItem item, int code, long contentLength) {
                    outcome.put(item.getFileName(), "failed " + code + " " + item.getAttemptsLeft());
                }

                public void onCancel(DownloadItem item) {
                    outcome.put(item.getFileName(), "cancelled");
                }

                public boolean onStart(DownloadItem item) {
                    return true;
                }

                public void onCompleted(DownloadItem item, long contentLength) {
                    outcome.put(item.getFileName(), "done " + contentLength);
                }
            };
            DownloadManager manager = new DownloadManager(app, 1000, 100, Collections.emptyMap());
            for (String name : new String[]{"a.png", "b.png"}) {
                DownloadItem item = new DownloadItem();
                item.setUrl(base + "/" + name);
                item.setPath(root + name);
                item.setCallback(callback);
                manager.enqueue(item);
            }
            // Waits up to 200 × 50 ms = 10 s for both callbacks, stopping as soon as two outcomes
            // are recorded.
            for (int i = 0; i < 200 && outcome.size() < 2; i++) {
                Thread.sleep(50);
            }

            // a.png completes with a content length of 3 ("PNG") after its failed first attempt,
            // so a single 503 is retried rather than reported.
            assertEquals("done 3", outcome.get("a.png"));
            assertEquals("PNG", new String(Files.readAllBytes(new File(root + "a.png").toPath())));
            // b.png is reported only once no attempts are left, with the last status code of 503.
            // No file is left behind for it.
            assertEquals("failed 503 0", outcome.get("b.png"));
            assertFalse(new File(root + "b.png").exists());
            assertTrue(manager.getActiveCount() == 0 && manager.getPendingCount() == 0);
        } finally {
            server.stop(0);
        }
    }
}
