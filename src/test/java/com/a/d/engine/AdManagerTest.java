/*
 * Runs the ad engine inside Robolectric against a local AdServer, which StandIn starts fresh
 * before each test and stops after it. Tests drive the engine through AdManager and I2WAPI, wait
 * for conditions with StandIn.await, and check the requests the server received through the
 * helpers received, reportOfLoad and count. The private AdManager fields store, core and
 * dispatcher are read through reflection so tests can inspect or drive them. startSdk swaps in a
 * server with an edited data folder for tests that need a different config.
 */
package com.a.d.engine;

import static stubs.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdSlot;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.RequestInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.AdServer;
import stubs.StandIn;

/** The engine against the stand-in ad server: config, ad list, downloads, delivery, reports. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Matches path, "?" and query as a prefix, so /track?e=impression&ad=c1 also matches a query
     * with more parameters after it.
     */
    private boolean received(String pathAndQuery) {
        for (AdServer.Received hit : server.getReceived()) {
            if ((hit.path + "?" + hit.query).startsWith(pathAndQuery)) {
                return true;
            }
        }
        return false;
    }

    /** The report of the slot's load (a new slot with its file size). */
    private boolean reportOfLoad() {
        for (AdServer.Received hit : server.getReceived()) {
            // Any report body holding both the new event and the text c1 counts; c1 may sit
            // anywhere in the body.
            if (hit.path.equals("/report") && hit.body.contains("\"event\":\"new\"") && hit.body.contains("c1")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deliversADownloadedSlotAndReportsItsImpression() throws Exception {
        final AdManager manager = AdManager.getInstance(RuntimeEnvironment.getApplication());

        await(() -> manager.getAppConfig() != null);
        final AdSlot[] delivered = new AdSlot[1];
        final int[] error = new int[1];
        // Uses a null tag and no RequestInfo; the 10000 ms timeout bounds how long the callback
        // may take.
        manager.getPreloadManager().loadAd(null, "OPEN_SPLASH", 0, new PreloadManager.AdCallback() {
            @Override
            public void onReady(AdSlot campaign) {
                delivered[0] = campaign;
            }

            @Override
            public void onFailed(int errorCode) {
                error[0] = errorCode;
            }
        }, null, 10000);
        // Either callback ends the wait; error stays 0 on success, which the next line checks.
        await(() -> delivered[0] != null || error[0] != 0);
        assertEquals(0, error[0]);
        assertEquals("c1", delivered[0].getKey());
        assertTrue(manager.isAdAvailable("OPEN_SPLASH", "c1"));
        await(this::reportOfLoad);
        java.lang.reflect.Field storeField = AdManager.class.getDeclaredField("store");
        storeField.setAccessible(true);
        final com.ads.macros.AdRepository store = (com.ads.macros.AdRepository) storeField.get(manager);

        AdRequest impression = new AdRequest();
        impression.adSlot = delivered[0];
        impression.placementId = "OPEN_SPLASH";
        impression.vendor = "*";
        impression.eventType = EventType.IMPRESSION;
        impression.shouldTrack = true;
        impression.extraInfo = delivered[0].getExtraInfo();
        // A tracked impression must reach the server as a /track hit and raise the stored
        // impression count to 1.
        manager.trackEvent("token", impression);

        await(() -> received("/track?e=impression&ad=c1"));
        assertEquals(1, store.getCampaignStatus("c1").impressions);
        // The same request is reused as a click: clicks goes to 1 while impressions stays at 1, so
        // a click is not counted as an impression.
        impression.eventType = EventType.CLICK;
        manager.trackEvent("token", impression);
        await(() -> store.getCampaignStatus("c1").clicks == 1);
        assertEquals(1, store.getCampaignStatus("c1").impressions);
        await(() -> {
            for (AdServer.Received hit : server.getReceived()) {
                if (hit.path.equals("/report") && hit.body.contains("\"event\":\"impression\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anAdListUpdateLeavesAListBeingReadAsItWas() throws Exception {
        AdManager manager = AdManager.getInstance(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field storeField = AdManager.class.getDeclaredField("store");
        storeField.setAccessible(true);
        final com.ads.macros.AdRepository store = (com.ads.macros.AdRepository) storeField.get(manager);
        // Waits until list 1 exists and the current list has an element, so the iterator below has
        // one to return.
        await(() -> store.getAdList(1) != null && !store.getCurrentAdList().isEmpty());
        java.util.Iterator<AdSlot> reader = store.getCurrentAdList().iterator();
        // The update reuses list 1's own content, so the only effect checked is on the iterator
        // taken before it.
        final JSONObject update = new JSONObject().put("type", "UPDATE_AD_LIST").put("adlist", store.getAdList(1));
        final boolean[] done = new boolean[1];
        // Posted through store.post and awaited, so the update has finished before the reader
        // continues.
        store.post(() -> {
            store.onNetworkEvent(1, update);
            done[0] = true;
        });
        await(() -> done[0]);
        // next() must still return an element from the list as it stood before the update.
        assertTrue(reader.next() != null);
    }

    /** Starts the stand-in on a data folder of its own, its config changed, and the SDK on it. */
    private File startSdk(StandIn.Edit edit) throws Exception {
        // The default server from startServer is stopped first; the new one replaces the field, so
        // stopServer stops it.
        server.stop();
        File data = StandIn.data(Files.createTempDirectory("stand-in").toFile(), edit);
        server = StandIn.start(data);
        I2WAPI.init(RuntimeEnvironment.getApplication(), false, false);
        await(() -> AdManager.getInstance(RuntimeEnvironment.getApplication()).getAppConfig() != null);
        return data;
    }

    /** Loads the placement's ad through I2WAPI: 0 when it came, else the error. */
    private static int load(String placement) throws Exception {
        // -1 means no answer yet; a success writes 0 and a failure writes its error code, which
        // must be 0 or more for the wait to end.
        final int[] result = {-1};
        I2WAPI.requestADProfile(RuntimeEnvironment.getApplication(), "test", placement, 0, new ADHelperListener() {
            public void onADLoaded(String placementId, Object adData, RequestInfo info) {
                result[0] = 0;
            }

            public void onFailed(Object adData, int errorCode) {
                result[0] = errorCode;
            }
        }, 10000, null);
        await(() -> result[0] >= 0);
        return result[0];
    }

    private int count(String path, String body) {
        int n = 0;
        for (AdServer.Received hit : server.getReceived()) {
            // An empty body text matches every hit, so count("/config", "") counts all config
            // requests.
            n += hit.path.equals(path) && hit.body.contains(body) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theConfigTurnsServingOff() throws Exception {
        // The edit sets enabled to false in the app config before the SDK starts.
        startSdk(d -> d.getJSONObject("config").getJSONObject("app").put("enabled", false));
        assertFalse(I2WAPI.isAdServing(RuntimeEnvironment.getApplication()));
        // With serving off, a load fails with error 11.
        assertEquals(11, load("OPEN_SPLASH"));
    }

    @Test
    public void backgroundFetchRefreshesTheConfigWhilePreloadIsEnabled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File data = startSdk(d -> d.getJSONObject("config").getJSONObject("app").put("settings_key", "k1"));
        // Rewriting the running server's data folder changes what later requests return: a new
        // NEW_SPLASH placement, preloading turned off and update_interval 0.
        StandIn.data(data, d -> {
            JSONObject config = d.getJSONObject("config");
            config.getJSONArray("inventories").put(new JSONObject("{\"placement\":\"NEW_SPLASH\",\"group\":\"splash\"}"));
            config.getJSONObject("app").put("preload_enabled", false).put("update_interval", 0);
        });
        // The SDK still holds the first config, so the new placement fails with 6.
        assertEquals(6, load("NEW_SPLASH"));
        I2WAPI.triggerBackgroundFetch(app);
        // The fetch makes a second /config request, and the retried load of NEW_SPLASH then
        // succeeds.
        await(() -> count("/config", "") == 2);
        await(() -> load("NEW_SPLASH") == 0);

        StandIn.data(data, d -> d.getJSONObject("config").getJSONArray("inventories").put(new JSONObject("{\"placement\":\"NEWER\",\"group\":\"splash\"}")));
        // With preload_enabled now false, the fetch only reports device status: a second
        // device_status report arrives, no third /config request follows within 500 ms, and NEWER
        // stays unknown.
        I2WAPI.triggerBackgroundFetch(app);
        await(() -> count("/report", "device_status") == 2);
        Thread.sleep(500);
        assertEquals(2, count("/config", ""));
        assertEquals(6, load("NEWER"));
    }

    @Test
    public void preloadWithoutADelayedSchedulerRunsAtOnce() throws Exception {
        AdManager manager = AdManager.getInstance(RuntimeEnvironment.getApplication());
        await(() -> manager.getAppConfig() != null);
        // With no delayed scheduler, preload must run straight away and send exactly one preload
        // report.
        manager.getPreloadManager().setDelayedScheduler(null);
        manager.getPreloadManager().preload(new String[]{"OPEN_SPLASH"}, new int[]{1});
        await(() -> count("/report", "\"preload\"") == 1);
    }

    @Test
    public void twoRequestsWithOneTagAreBothAnswered() throws Exception {
        // Adds an EMPTY placement in its own group; both loads of it are expected to fail.
        startSdk(d -> d.getJSONObject("config").getJSONArray("inventories").put(new JSONObject("{\"placement\":\"EMPTY\",\"group\":\"empty\"}")));
        final int[] errors = new int[2];
        for (int i = 0; i < 2; i++) {
            final int request = i;
            // Both requests share the null tag; the second must not drop the first one's callback,
            // and each must get a non-zero error within its 3000 ms.
            AdManager.getInstance(RuntimeEnvironment.getApplication()).getPreloadManager().loadAd(null, "EMPTY", 0, new PreloadManager.AdCallback() {
                public void onReady(AdSlot campaign) {
                }

                public void onFailed(int errorCode) {
                    errors[request] = errorCode;
                }
            }, null, 3000);
        }
        await(() -> errors[0] != 0 && errors[1] != 0);
    }

    @Test
    public void anAdModeChangeLoadsTheAdsAgain() throws Exception {
        AdManager manager = AdManager.getInstance(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field core = AdManager.class.getDeclaredField("core");
        java.lang.reflect.Field dispatcher = AdManager.class.getDeclaredField("dispatcher");
        core.setAccessible(true);
        dispatcher.setAccessible(true);
        // Waits for the first /provider/1 fetch and for the core to go inactive before sending the
        // event.
        await(() -> count("/provider/1", "") == 1 && !((SdkCore) core.get(manager)).isActive());
        android.os.Bundle event = new android.os.Bundle();
        // The event type travels as its enum ordinal under the key "type".
        event.putInt("type", EventDispatcher.EventType.AD_MODE_CHANGED.ordinal());
        ((EventDispatcher) dispatcher.get(manager)).dispatchEvent(event);
        // The mode change must trigger a second provider fetch.
        await(() -> count("/provider/1", "") == 2);
    }

    @Test
    public void aPauseReachesASchedulerWithoutHandler() {
        android.os.Bundle pause = new android.os.Bundle();
        pause.putInt("type", EventDispatcher.EventType.ACTIVITY_PAUSE.ordinal());
        // Passes if onEvent returns without throwing when the scheduler was built with a null
        // handler.
        new com.ads.sdk.engine.AdScheduler(null).onEvent(pause);
    }
}
