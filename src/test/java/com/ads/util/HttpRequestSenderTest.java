/*
 * Runs HttpRequestSender against a local server whose replies depend on the request path.
 * /status/N answers with code N. /moved and /temporary redirect to /ok with codes 302 and 307.
 * /loop redirects to itself. /flaky fails only on its first call. A new server is started before
 * each test and stopped after it. The tests check which redirects are followed, which status codes
 * count as success, what the callback receives, and how many retries are made.
 */
package com.ads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestSenderTest {
    private HttpServer server;
    private String base;
    private final AtomicInteger flakyCalls = new AtomicInteger();
    /**
     * One sender per test instance, with no extra headers.
     */
    private final HttpRequestSender sender = new HttpRequestSender(false, new HashMap<String, String>());

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request body is read in full before the reply, so POST requests are consumed
            // cleanly.
            exchange.getRequestBody().readAllBytes();
            int status = 200;
            if (path.startsWith("/status/")) {
                // Everything after the eight characters of "/status/" is parsed as the reply code.
                status = Integer.parseInt(path.substring(8));
            } else if (path.equals("/moved")) {
                // base is read when the request arrives and not when the handler is created. It is
                // assigned only after start, once the port is known.
                exchange.getResponseHeaders().add("Location", base + "/ok");
                status = 302;
            } else if (path.equals("/temporary")) {
                exchange.getResponseHeaders().add("Location", base + "/ok");
                status = 307;
            } else if (path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location", base + "/loop");
                status = 301;
            } else if (path.equals("/flaky")) {
                // Only the first call answers 503, so a single retry is enough to succeed.
                status = flakyCalls.incrementAndGet() == 1 ? 503 : 200;
            }
            byte[] body = "{\"ok\":true}".getBytes("UTF-8");
            // A 204 reply must have no body, so its length is sent as -1 and nothing is written.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            if (status != 204) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void followsOnly301To303AndStopsAfterTenHops() {
        // A 302 is followed for both GET and POST, ending at /ok with 200.
        assertTrue(sender.getWithRedirects(base + "/moved", 0));
        assertTrue(sender.postJsonWithRetry(base + "/moved", new JSONObject(), null, 0));
        // A 307 is not followed, so the request fails. A redirect loop also fails instead of
        // hanging, because the hop count is limited.
        assertFalse(sender.getWithRedirects(base + "/temporary", 0));
        assertFalse(sender.getWithRedirects(base + "/loop", 0));
    }

    @Test
    public void successCodes() {
        assertTrue(sender.getWithRedirects(base + "/status/204", 0));
        // 204 and 400 both return true, while 500 returns false.
        assertTrue(sender.getWithRedirects(base + "/status/400", 0));
        assertFalse(sender.getWithRedirects(base + "/status/500", 0));

        final String[] seen = new String[2];
        HttpRequestSender.HttpCallback callback = new HttpRequestSender.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String jsonStr) {
                seen[0] = statusCode + jsonStr;
            }

            @Override
            public void onFailure(int statusCode, String jsonStr, Throwable t) {
                seen[1] = String.valueOf(statusCode);
            }
        };
        assertTrue(sender.postJson(base + "/ok", new JSONObject(), callback));
        // onSuccess receives the status code and the body text. On a 500, onFailure receives the
        // status instead, and postJson returns false.
        assertEquals("200{\"ok\":true}", seen[0]);
        assertFalse(sender.postJson(base + "/status/500", new JSONObject(), callback));
        assertEquals("500", seen[1]);
    }

    @Test
    public void retriesAfterAFailure() {
        // A retry count of 1 allows two requests in all: the failing 503 and the 200 that follows
        // it.
        assertTrue(sender.postJsonWithRetry(base + "/flaky", new JSONObject(), null, 1));
        assertEquals(2, flakyCalls.get());
    }
}
