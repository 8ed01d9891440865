/*
 * Tests how TrackingHelper replaces macros in tracking URLs and payloads, writes each record as a
 * t_ file, sends it, and keeps or retries it. A JDK HttpServer on a free loopback port logs every
 * request as method, URI and body, and answers 500 only to the first /flaky hit. Each test builds
 * a fresh SdkCore and TrackingContext over the app's ad_data directory. Sending runs off the test
 * thread, so the tests poll or sleep before they count hits and pending files.
 */
package com.ad.stream.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ads.macros.AdRepository;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.DataCache;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tracking records written as t_* files and sent to a loopback server that fails /flaky once. */
@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {
    /**
     * Server threads append while the test thread reads, hence a list that is safe for concurrent
     * use.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private SdkCore core;
    private TrackingContext context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String hit = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body;
            hits.add(hit);
            // The count includes the hit just added, so it is 1 only on the first /flaky request:
            // the first gets 500, any later one 200.
            boolean fail = hit.contains("/flaky") && hits.stream().filter(h -> h.contains("/flaky")).count() == 1;
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(fail ? 500 : 200, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        AdConfig config = new AdConfig(app, false);
        EventDispatcher dispatcher = new EventDispatcher();
        core = new SdkCore(app, dispatcher, config,
                new AdRepository(config, dispatcher, new DataCache(app.getDir("ad_data", Context.MODE_PRIVATE))));
        context = new TrackingContext(core);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 200 tries, about 10 s, then asserts, so a condition never
        // met fails the test instead of hanging.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private int pendingFiles() {
        return context.getTrackingDir().list((dir, name) -> name.startsWith("t_")).length;
    }

    @Test
    public void sendsGetAndPostWithMacrosReplaced() throws Exception {
        context.setPayload(TrackingPayload.parse("{\"CB\":\"7\",\"TEST_MODE\":\"P\"}"));
        JSONArray posts = new JSONArray("[{\"url\":\"" + base + "/p\",\"payload\":{\"m\":\"%%CB%%\"}},{\"url\":\"x\"}]");
        TrackingHelper.track(context, new String[]{base + "/g?a=%%CB%%&b=__TEST_MODE__&c=__OS_TYPE__&d=%%NO%%&e=__NO__"}, posts);

        // The second POST entry's URL is not a request to this server, so only two hits arrive,
        // and every file must be gone.
        await(() -> hits.size() == 2 && pendingFiles() == 0);
        // Unknown %%NO%% survives and appears percent-encoded in the request URI, while __NO__ is
        // left as written.
        assertTrue(hits.contains("GET /g?a=7&b=P&c=0&d=%25%25NO%25%25&e=__NO__ "));
        assertTrue(hits.contains("POST /p {\"m\":\"7\"}"));

        // A CAN_TRACKING of "0" must stop sending and leave no file behind; the sleep gives a send
        // time to show up.
        context.setPayload(TrackingPayload.parse("{\"CAN_TRACKING\":\"0\"}"));
        TrackingHelper.track(context, new String[]{base + "/g2"}, null);
        Thread.sleep(300);
        assertEquals(2, hits.size());
        assertEquals(0, pendingFiles());
    }

    @Test
    public void keepsRecordsWhileOfflineAndRetriesAFailedOne() throws Exception {
        core.getConfig().setAppConfig(new JSONObject("{\"tracking_retry_count\":2}"));
        context.setPayload(TrackingPayload.parse("{}"));
        // A network type of -1 keeps the record as a file without sending it.
        core.setNetworkType(-1);
        TrackingHelper.track(context, new String[]{base + "/flaky"}, null);
        Thread.sleep(300);
        assertEquals(1, pendingFiles());
        assertTrue(hits.isEmpty());

        core.setNetworkType(1);
        // Once the network type is 1, flushing sends the record. The first attempt gets 500 and
        // the retry succeeds, giving two hits and no files left.
        TrackingHelper.flushPending(context);
        await(() -> hits.size() == 2 && pendingFiles() == 0);
    }

    @Test
    public void keepsEveryRecordAndMacroValuesAsTheyAre() throws Exception {
        context.setPayload(TrackingPayload.parse("{\"P\":\"$1\\\\x\"}"));
        // The $ and backslash in the macro value come through literally.
        assertEquals("http://h/t?p=$1\\x", TrackingHelper.replaceMacros("http://h/t?p=%%P%%", core.getConfig(), context.getPayload()));
        String[] urls = new String[500];
        java.util.Arrays.fill(urls, "http://h/t");
        // 500 identical URLs must still yield 500 separate files, none dropped or merged.
        TrackingHelper.writeRecords(context, urls, null);
        assertEquals(500, pendingFiles());
    }
}
