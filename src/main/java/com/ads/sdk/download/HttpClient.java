/*
 * postJson returns at once. The request runs on the supplied executor through a new
 * HttpRequestSender built with the stored headers, and that sender passes the answer to the
 * callback.
 */
package com.ads.sdk.download;

import com.ads.util.HttpRequestSender;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/** Posts JSON requests on the SDK's executor; the answer's text goes to the callback. */
public class HttpClient {
    private final ExecutorService executor;
    private final Map<String, String> headers;

    public HttpClient(ExecutorService executor, Map<String, String> headers) {
        this.executor = executor;
        this.headers = headers;
    }

    public void postJson(final String url, final JSONObject body, final HttpRequestSender.HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                new HttpRequestSender(false, headers).postJson(url, body, callback);
            }
        });
    }
}
