/*
 * Tests an InterstitialAd's life cycle: load, show, the full-screen activity, dismissal and
 * errors. setUp() starts the StandIn server with its default data, inits I2WAPI on a bare host
 * activity and waits for the app config. Each test loads through a recorder proxy that appends
 * each callback's name to a list await polls, with the AdError code added when the second argument
 * is one. open() turns the intent started by show() into a built InterstitialAdActivity.
 */
package com.torrobex.sdk;

import static stubs.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.a.d.engine.AdManager;
import com.ad.stream.InterstitialAdDelegate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;
import stubs.StandIn;

/** The interstitial, from I2WAPI.init to its full-screen activity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private AdServer server;
    private Activity host;
    /**
     * Callback log for the ad under test. eachListenerHearsOnlyItsOwnAd gives its other ad a
     * separate list.
     */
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

    private InterstitialAd.InterstitialAdListener recorder(List<String> calls) {
        return (InterstitialAd.InterstitialAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InterstitialAd.InterstitialAdListener.class}, (proxy, method, args) -> {
                    String call = method.getName();
                    // Errors are logged as the name plus the code, so a test can match them by the
                    // onError prefix.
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
        ad.setAdListener(recorder(calls));
        ad.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));

        ad.show();
        // show() starts the activity from the host, and the intent is taken from the host's queue
        // before building.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<InterstitialAdActivity> full = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup();
        await(() -> calls.contains("onInterstitialDisplayed"));

        full.get().onBackPressed();
        full.pause().stop().destroy();
        await(() -> calls.contains("onInterstitialDismissed"));
        // The activity must have finished itself on back.
        assertTrue(full.get().isFinishing());
    }

    /** Shows the loaded ad and opens the full-screen activity it starts. */
    private ActivityController<InterstitialAdActivity> open(InterstitialAd ad) {
        ad.show();
        return Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void settingTheAnimationsShowsNothingUntilShow() throws Exception {
        InterstitialAd ad = new InterstitialAd(host, "OPEN_SPLASH");
        ad.setAdListener(recorder(calls));
        ad.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));
        // The private delegate is reached through reflection to call setAnimation directly.
        // Setting animations alone must start nothing.
        Field delegate = InterstitialAd.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        ((InterstitialAdDelegate) delegate.get(ad)).setAnimation(android.R.anim.fade_in, android.R.anim.fade_out);
        assertNull(shadowOf(host).getNextStartedActivity());

        // show() with animation ids is what starts the activity.
        ad.show(android.R.anim.fade_in, android.R.anim.fade_out);
        assertEquals(InterstitialAdActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void givesTheSizeOfItsFiles() throws Exception {
        InterstitialAd ad = new InterstitialAd(host, "OPEN_SPLASH");
        ad.setAdListener(recorder(calls));
        ad.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));
        // A loaded ad's files are counted, so the size must be positive.
        assertTrue(ad.getTotalFileSize() > 0);
    }

    @Test
    public void closesWhenItsDismissTimeRunsOut() throws Exception {
        InterstitialAd ad = new InterstitialAd(host, "OPEN_SPLASH");
        ad.setAdListener(recorder(calls));
        ad.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));
        ActivityController<InterstitialAdActivity> full = open(ad);
        // After 4.5 s of looper time the ad is still open, and one more second closes it. Its
        // dismiss time therefore falls after 4.5 s and no later than 5.5 s.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertFalse(full.get().isFinishing());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(full.get().isFinishing());
        full.pause().stop().destroy();
        await(() -> calls.contains("onInterstitialDismissed"));
    }

    @Test
    public void eachListenerHearsOnlyItsOwnAd() throws Exception {
        List<String> first = new ArrayList<String>();
        InterstitialAd a = new InterstitialAd(host, "OPEN_SPLASH");
        InterstitialAd b = new InterstitialAd(host, "OPEN_SPLASH_FOREGROUND");
        a.setAdListener(recorder(first));
        b.setAdListener(recorder(calls));
        a.loadAd(10000);
        await(() -> first.contains("onAdLoaded"));
        b.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));
        // a is shown and closed at once, without waiting for its impression.
        open(a).pause().stop().destroy();
        await(() -> first.contains("onInterstitialDismissed"));

        // Cleared so that anything a's listener hears while b runs shows up in the assertion
        // below.
        first.clear();
        ActivityController<InterstitialAdActivity> full = open(b);
        await(() -> calls.contains("onAdImpression"));
        full.pause().stop().destroy();
        await(() -> calls.contains("onInterstitialDismissed"));
        // If the assertion fails, its message prints what a's listener heard.
        assertTrue(first.toString(), first.isEmpty());
    }

    @Test
    public void vpaidInterstitialsCreativeFillsTheScreen() throws Exception {
        // The default server is replaced by one serving a single splash group built from
        // PublicAdsTest.VPAID. init and the config wait are then repeated against the new server.
        server.stop();
        server = StandIn.start(StandIn.data(Files.createTempDirectory("ads").toFile(),
                StandIn.group("splash", "SPLASH2_VIDEO_VAST_P", new JSONObject(PublicAdsTest.VPAID))));
        I2WAPI.init(host, false, false);
        await(() -> AdManager.getInstance(host).getAppConfig() != null);
        InterstitialAd ad = new InterstitialAd(host, "OPEN_SPLASH");
        ad.setAdListener(recorder(calls));
        ad.loadAd(10000);
        await(() -> calls.contains("onAdLoaded"));

        ad.show();
        InterstitialAdActivity full = Robolectric.buildActivity(InterstitialAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        WebView creative = PublicAdsTest.find(full.getWindow().getDecorView(), WebView.class);
        // The creative's parent stands for the screen. The WebView must match its measured width
        // and height, which must be non-zero.
        View screen = (View) creative.getParent();
        assertTrue(screen.getMeasuredHeight() > 0);
        assertEquals(screen.getMeasuredWidth(), creative.getMeasuredWidth());
        assertEquals(screen.getMeasuredHeight(), creative.getMeasuredHeight());
    }

    @Test
    public void reportsAPlacementWithoutAdsAsAnError() throws Exception {
        InterstitialAd ad = new InterstitialAd(host, "NO_SUCH_PLACEMENT");
        ad.setAdListener(recorder(calls));
        ad.loadAd(1000);
        await(() -> !calls.isEmpty());
        // The message lists every call when the first one is not an error.
        assertTrue(calls.toString(), calls.get(0).startsWith("onError"));
    }

    @Test
    public void scheduleReceiverStartsABackgroundFetch() throws Exception {
        // An empty intent is delivered to ScheduleReceiver, and a /report request whose body
        // carries the device_status event must then reach the server.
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
