package com.torrobex.sdk;

import static stubs.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.a.d.engine.AdManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stubs.AdServer;
import stubs.StandIn;

/** The interstitial, from I2WAPI.init to its full-screen activity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private AdServer server;
    private Activity host;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        I2WAPI.init(host, false, false);
        await(() -> AdManager.getInstance(host).getAppConfig() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private InterstitialAd.InterstitialAdListener recorder() {
        return (InterstitialAd.InterstitialAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InterstitialAd.InterstitialAdListener.class}, (proxy, method, args) -> {
                    String call = method.getName();
                    if (args.length > 1 && args[1] instanceof AdError) {
                        call += " " + ((AdError) args[1]).getErrorCode();
                    }
                    calls.add(call);
                    return null;
                });
    }

    @Test
    public void loadsShowsAndDismissesAnInterstitial() throws Exception {
        InterstitialAd ad = new InterstitialAd(host, "OPEN_SPLASH");
        ad.setAdListener(recorder());
        ad.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));

        ad.show();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<InterstitialAdActivity> full = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup();
        await(() -> calls.contains("onInterstitialDisplayed"));

        full.get().onBackPressed();
        full.pause().stop().destroy();
        await(() -> calls.contains("onInterstitialDismissed"));
        assertTrue(full.get().isFinishing());
    }

    @Test
    public void vpaidInterstitialsCreativeFillsTheScreen() throws Exception {
        server.stop();
        server = StandIn.start(StandIn.data("splash", "SPLASH2_VIDEO_VAST_P", new JSONObject(PublicAdsTest.VPAID)));
        I2WAPI.init(host, false, false);
        await(() -> AdManager.getInstance(host).getAppConfig() != null);
        InterstitialAd ad = new InterstitialAd(host, "OPEN_SPLASH");
        ad.setAdListener(recorder());
        ad.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));

        ad.show();
        InterstitialAdActivity full = Robolectric.buildActivity(InterstitialAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        WebView creative = PublicAdsTest.find(full.getWindow().getDecorView(), WebView.class);
        View screen = (View) creative.getParent();
        assertTrue(screen.getMeasuredHeight() > 0);
        assertEquals(screen.getMeasuredWidth(), creative.getMeasuredWidth());
        assertEquals(screen.getMeasuredHeight(), creative.getMeasuredHeight());
    }

    @Test
    public void reportsAPlacementWithoutAdsAsAnError() throws Exception {
        InterstitialAd ad = new InterstitialAd(host, "NO_SUCH_PLACEMENT");
        ad.setAdListener(recorder());
        ad.loadAd(1000);
        await(() -> !calls.isEmpty());
        assertTrue(calls.toString(), calls.get(0).startsWith("onError"));
    }

    @Test
    public void scheduleReceiverStartsABackgroundFetch() throws Exception {
        new ScheduleReceiver().onReceive(host, new Intent());
        await(() -> {
            for (AdServer.Received hit : server.getReceived()) {
                if (hit.path.equals("/report") && hit.body.contains("\"event\":\"device_status\"")) {
                    return true;
                }
            }
            return false;
        });
    }
}
