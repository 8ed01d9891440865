/*
 * Wires a full SdkCore against the stub AdServer and checks that a custom event reported while the
 * ReportSender is stopped is held back and then sent once the sender starts. reported scans every
 * request the stub has received for a /report body that carries the event name, the given payload
 * field and a session id.
 */
package com.ads.sdk.report;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ads.macros.AdRepository;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.DataCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {
    private static boolean reported(AdServer server, String event) {
        return server.getReceived().stream().anyMatch(hit -> hit.path.equals("/report")
                && hit.body.contains("\"event\":\"" + event + "\"") && hit.body.contains("\"k\":1")
                && hit.body.contains("\"session_id\""));
    }

    @Test
    public void reportMadeWhileStoppedGoesOutOnStart() throws Exception {
        // Port 0 picks a free port, and the stub serves its canned responses from stubs/data.
        AdServer server = new AdServer(0, new File("stubs/data"), null).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The base URL is written into the manifest metadata before AdConfig is built, so
            // every endpoint the config derives points at the stub server.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString(AdConfig.BASE_URL_KEY, server.getBaseUrl());
            AdConfig config = new AdConfig(app, false);
            EventDispatcher dispatcher = new EventDispatcher();
            SdkCore core = new SdkCore(app, dispatcher, config,
                    new AdRepository(config, dispatcher, new DataCache(app.getDir("ad_data", Context.MODE_PRIVATE))));
            ReportSender sender = core.getReportSender();

            // While the sender is stopped, a 300 ms pause passes with nothing reaching the server,
            // which shows the event is queued rather than dropped or sent.
            sender.stop();
            sender.reportCustomEvent("queued", new JSONObject("{\"k\":1}"));
            Thread.sleep(300);
            assertTrue(server.getReceived().isEmpty());

            sender.start();
            // Polls for up to 100 × 50 ms = 5 s. The failure message lists everything received.
            for (int i = 0; i < 100 && !reported(server, "queued"); i++) {
                Thread.sleep(50);
            }
            assertTrue(server.getReceived().toString(), reported(server, "queued"));
        } finally {
            server.stop();
        }
    }
}
