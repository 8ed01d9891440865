/*
 * Drives the SDK's public ad types end to end under Robolectric, against a test ad server on a
 * loopback port. setUp starts a fresh server, builds a host activity, initialises the SDK and
 * waits until its app config is loaded and the server has seen a provider hit. Each test gives the
 * ad a proxy listener that records call names into calls. It then polls with await, which advances
 * the main looper, until the expected callbacks arrive and tracked finds the matching impression
 * or click hits. Assertions therefore cover both what the listener heard and what reached the
 * server.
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
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.d.engine.AdManager;
import com.ad.stream.AdBase;
import com.ad.stream.NativeAdController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;
import stubs.StandIn;

/** DisplayAd, NativeAd, BannerAD and SplashAD, from I2WAPI.init to their views, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicAdsTest {
    /**
     * A new server per test, made in setUp; tearDown stops it so the next test can start its own.
     */
    private AdServer server;
    private Activity host;
    /**
     * Shared by every recorder made in the test, in arrival order; a test that needs a clean slate
     * clears it itself.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        I2WAPI.init(host, false, false);
        // Both conditions must hold in the same poll, so every test starts only after the config
        // is in and a hit with /provider/ in its path, query or body has arrived.
        await(() -> AdManager.getInstance(host).getAppConfig() != null && tracked("/provider/"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A listener of the given type that writes down the names of its calls. */
    private <T> T recorder(Class<T> type) {
        // Every call returns null, so only listener methods returning void or an object can be
        // recorded; a primitive return type would make the proxy call throw a NullPointerException
        // on unboxing.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    String call = method.getName();
                    // args is null for a call without arguments. An AdError as second argument is
                    // appended after a space, so a failure is recorded as its name plus the
                    // error's text, and contains with the bare name does not match it.
                    if (args != null && args.length > 1 && args[1] instanceof AdError) {
                        call += " " + args[1];
                    }
                    calls.add(call);
                    return null;
                }));
    }

    /** A VPAID creative's asset, as stand-in data for StandIn.data. */
    static final String VPAID = "{\"vpaid\":{\"type\":\"VPAID\",\"url\":\"{{BASE}}/assets/creative.html\","
            + "\"width\":640,\"height\":360,\"params\":\"{}\"}}";

    /** The first view of the type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test sits in the loop condition, so a leaf skips the loop and the casts
        // never meet a non-group; children go in index order, so the first depth-first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger down and up on the view. */
    private static void tap(View view) {
        // Both events share down time t and the point (1, 1) in the view's coordinates, with the
        // up 50 ms after the down.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Compares the bitmap's own pixel width, not the view's laid-out width, so the tests' 160 and
     * 120 identify the decoded image whatever size it is drawn at.
     */
    public static boolean showsImage(View view, int width) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() == width;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsImage(((ViewGroup) view).getChildAt(i), width)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the stand-in had a hit whose path, query and body hold all the parts. */
    private boolean tracked(String... parts) {
        for (AdServer.Received hit : server.getReceived()) {
            // The query follows a question mark and the body a space; the parts may fall in any of
            // the three, but all of them must come from the same hit.
            String all = hit.path + "?" + hit.query + " " + hit.body;
            boolean found = true;
            for (String part : parts) {
                found &= all.contains(part);
            }
            if (found) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void displayAdLoadsPlaysItsImageReportsTheImpressionAndATapIsItsClick() throws Exception {
        DisplayAd ad = new DisplayAd(host, "DISPLAY");
        ad.setAdListener(recorder(AdListener.class));
        ad.loadAd();
        await(() -> calls.contains("onAdLoaded"));

        View view = ad.getView(host);
        host.setContentView(view);
        ad.play();
        // The impression callback and the 160-pixel image must both hold in one poll; the hit with
        // e=impression and ad=c5 is awaited after that.
        await(() -> calls.contains("onAdImpression") && showsImage(view, 160));
        await(() -> tracked("e=impression&ad=c5"));
        assertEquals("DISPLAY", ad.getPlacement());

        tap(find(view, ImageView.class));
        await(() -> calls.contains("onAdClicked"));
        // The click must reach the server as a /report hit whose JSON body holds both the event
        // and the placement.
        await(() -> tracked("/report", "\"event\":\"click\"", "\"placement\":\"DISPLAY\""));
    }

    @Test
    public void displayAdShowsTheBrandCardOfItsAd() throws Exception {
        DisplayAd ad = new DisplayAd(host, "CONTENT");
        ad.setAdListener(recorder(AdListener.class));
        ad.loadAd();
        await(() -> calls.contains("onAdLoaded"));

        View view = ad.getView(host);
        host.setContentView(view);
        await(() -> showsImage(view, 160));
        assertEquals("Sponsored: placeholder brand card", find(view, TextView.class).getText().toString());
    }

    @Test
    public void displayAdResizesOnlyOnceLoadedAndKeepsTheImageShape() throws Exception {
        DisplayAd ad = new DisplayAd(host, "DISPLAY");
        // Before any load, resize refuses and returns false; setWidth then gives the ad a starting
        // width of 320.
        assertFalse(ad.resize(320));
        ad.setWidth(320);
        ad.setAdListener(recorder(AdListener.class));
        ad.loadAd();
        await(() -> calls.contains("onAdLoaded"));
        RelativeLayout parent = new RelativeLayout(host);
        parent.addView(ad.getView(host));
        host.setContentView(parent);
        // 100 ms of main-looper time lets the view attached to parent be laid out before the
        // resize.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertTrue(ad.resize(480));
        assertEquals(480, ad.getSize().width());
        // The shape holds: 480 wide gives 150 high, a ratio of 3.2, so the same image at the
        // starting 320 would be 100 high.
        assertEquals(150, ad.getSize().height());
    }

    /** The device goes off or on line, and the system says so. */
    private void connect(boolean online) {
        // A null active network leaves ConnectivityManager with no connection; online installs a
        // connected Wi-Fi network.
        shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast reaches any registered receiver, and idling the main looper lets those
        // receivers run before connect returns.
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void impressionHitWaitsOfflineAndGoesOutOnceTheNetworkIsBack() throws Exception {
        DisplayAd ad = new DisplayAd(host, "DISPLAY");
        ad.setAdListener(recorder(AdListener.class));
        ad.loadAd();
        await(() -> calls.contains("onAdLoaded"));
        connect(false);
        host.setContentView(ad.getView(host));
        ad.play();
        // While offline, the impression hit is kept as one file in the app's tracking folder
        // instead of being sent.
        File tracking = host.getDir("tracking", 0);
        await(() -> calls.contains("onAdImpression") && tracking.list().length == 1);
        // A further second of looper time still sends nothing, so the later hit is due to the
        // reconnect and not to a delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(tracked("e=impression&ad=c5"));

        connect(true);
        // Once online, the queued hit reaches the server and its file is removed, leaving the
        // folder empty.
        await(() -> tracked("e=impression&ad=c5") && tracking.list().length == 0);
    }

    @Test
    public void nativeAdGivesItsAssetsAndTurnsTapsOnRegisteredViewsIntoClicks() throws Exception {
        NativeAd ad = new NativeAd(host, "NATIVE");
        ad.setAdListener(recorder(AdListener.class));
        ad.loadAd();
        await(() -> calls.contains("onAdLoaded"));
        assertEquals("Native title", ad.getAdTitle());
        assertEquals("Native body", ad.getAdBody());
        assertEquals("Install", ad.getAdCallToAction());
        assertTrue(ad.getAdIcon().getUrl().endsWith("c6_icon1.png"));

        LinearLayout layout = new LinearLayout(host);
        Button action = new Button(host);
        NativeAd.MediaView media = new NativeAd.MediaView(host);
        layout.addView(action);
        layout.addView(media);
        host.setContentView(layout);
        // The media view gets the ad only after it is in the layout, then plays; its image must be
        // 120 pixels wide.
        media.setNativeAd(ad);
        media.play();
        await(() -> showsImage(media, 120));

        // Registering the parent layout makes a click on its child button count as an ad click.
        ad.registerViewForInteraction(layout);
        action.performClick();
        await(() -> calls.contains("onAdClicked"));
        await(() -> tracked("/report", "\"event\":\"click\""));

        ad.unregisterView();
        calls.clear();
        // performClick returns false when no click listener is set, so this shows unregisterView
        // removed the one the registration added; calls stays empty.
        assertFalse(action.performClick());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void nativeLoadResultsPostedBeforeTheListenerIsClearedAreDropped() throws Exception {
        // AdBase's private finished flag is read by reflection to learn that a load is done
        // without running the main looper.
        Field finished = AdBase.class.getDeclaredField("finished");
        finished.setAccessible(true);
        // One placement that fills and one that does not, so both a loaded and a failed result are
        // covered.
        for (String placement : new String[]{"NATIVE", "NO_SUCH_PLACEMENT"}) {
            NativeAdController ad = new NativeAdController(host, placement);
            ad.setAdListener(recorder(__AdListener.class));
            ad.loadAd(10000);
            // The result is posted to the main looper, which does not run while this waits.
            for (int i = 0; i < 400 && !(Boolean) finished.get(ad); i++) {
                // At most 400 naps of 20 ms, about 8 s of real time, for the load to set finished.
                Thread.sleep(20);
            }
            // The listener is cleared while the result is still queued on the main looper.
            ad.setAdListener(null);
            // Running the queue delivers the posted result now, and it must find no listener;
            // calls must stay empty for both placements.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(calls.isEmpty());
    }

    @Test
    public void bannerListenerIsClearedOnceFilled() throws Exception {
        // The listener is set only after requestAD, yet onADReady must still arrive.
        BannerAD banner = new BannerADHelper(host, "BANNER").requestAD();
        banner.setAdListener(recorder(BannerAD.BannerAdListener.class));
        await(() -> calls.contains("onADReady"));
        // Clearing the listener after the fill must not throw; the test checks nothing more.
        banner.setAdListener(null);
    }

    @Test
    public void bannerFillsWhenItsAdArrivesAndReportsShowAndStart() throws Exception {
        BannerAD banner = new BannerADHelper(host, "BANNER").requestAD();
        RelativeLayout parent = new RelativeLayout(host);
        parent.addView(banner);
        host.setContentView(parent);
        banner.setAdListener(recorder(BannerAD.BannerAdListener.class));
        await(() -> calls.contains("onADReady"));

        banner.onShow();
        banner.onStart();
        await(() -> showsImage(banner, 160));
        await(() -> tracked("e=impression&ad=c5"));

        tap(find(banner, ImageView.class));
        await(() -> tracked("/report", "\"event\":\"click\"", "\"placement\":\"BANNER\""));
    }

    @Test
    public void splashShowsItsAdUntilItsTimeRunsOut() throws Exception {
        SplashAD splash = new SplashAD(host, ActivityType.SINGLE_OFFER);
        splash.setListener(recorder(SplashAD.SplashAdListener.class));
        // The five-argument setup loads the single placement OPEN_SPLASH; onLoaded must arrive
        // before show.
        splash.setup("OPEN_SPLASH", null, null, false, null);
        await(() -> calls.contains("onLoaded"));

        splash.show(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 2);
        // show starts SplashAdActivity by an intent, which the host's shadow records instead of
        // launching.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SplashAdActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the recorded intent, so it gets whatever show put there, and
        // setup takes it to the resumed state.
        ActivityController<SplashAdActivity> full = Robolectric.buildActivity(SplashAdActivity.class, started).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, full.get().getRequestedOrientation());
        assertFalse(calls.contains("onClosed"));
        // The activity finishes on its own, and onClosed was not called before that.
        await(() -> full.get().isFinishing());

        // onClosed arrives only once the activity has been paused, stopped and destroyed.
        full.pause().stop().destroy();
        await(() -> calls.contains("onClosed"));
    }

    @Test
    public void splashWithoutAnAdFailsAndShowsNothing() throws Exception {
        SplashAD splash = new SplashAD(host, ActivityType.SINGLE_OFFER);
        splash.setListener(recorder(SplashAD.SplashAdListener.class));
        // The overload taking a list of placements, here one the server does not serve, so the
        // load fails.
        splash.setup(new ArrayList<Object>(List.of("NO_SUCH_PLACEMENT")), null, null, null);
        await(() -> calls.contains("onLoadFailed"));

        splash.show();
        // After the failed load, show starts no activity and no late onLoaded arrives.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(calls.contains("onLoaded"));
    }
}
