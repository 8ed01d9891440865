/*
 * Robolectric tests that drive the ad views on the main looper. They cover the VPAID player's
 * two-way bridge between WebView script and a listener, the web splash's load, skip and timeout,
 * the rotating banner's timing, and the VPAID card and splash views. They also cover the rotation
 * controller's drag and gyroscope maths, the panorama view and renderer, and the path a creative's
 * click takes into the manager's event dispatcher. Recorder proxies append every callback to one
 * shared list that the assertions compare in call order. Tests that build views through
 * AdPlayerFactory call startFacade first, so the manager already holds its app config. tearDown
 * then resets the singletons for the next test.
 */
package com.a.d.p.c.layouts;

import static stubs.StandIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.engine.EventDispatcher;
import com.ad.stream.AdBase;
import com.ad.stream.event.EventType;
import com.ad.stream.model.format.AdFormat;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.util.FileStorage;
import com.ads.webview.VpaidListener;
import com.ads.webview.VpaidPlayer;
import com.welridor.rotation.PanoramaRenderer;
import com.welridor.rotation.PanoramaTextureView;
import com.welridor.rotation.PanoramaView;
import com.lannetro.cache.WebViewHelper;
import com.welridor.rotation.RotationGestureController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;
import stubs.StandIn;

/** The VPAID player and a VPAID card's click, the web splash with its skip button, the rotating banner and the drag maths of the panorama. */
@RunWith(RobolectricTestRunner.class)
public class WebAndRotationViewsTest {
    private AdServer server;
    /**
     * Filled by every recorder proxy in call order. JUnit makes a new test instance per method, so
     * each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Returns a dynamic proxy that logs each call as the method name plus ":" and its first
     * argument, if any. For example, onAdClickThru(url, "c1", true) logs "onAdClickThru:" followed
     * by the url, while a call with no arguments logs just "onScriptLoaded".
     */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    events.add(method.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
                    // A boolean method gets FALSE because a null result could not be unboxed to
                    // the primitive; every other method gets null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    /**
     * Clears the static "instance" field of each singleton, so the next test's getInstance builds
     * a new AdManager and FileStorage against its own application and server.
     */
    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        for (Class<?> single : new Class<?>[]{AdManager.class, FileStorage.class}) {
            // If the field is renamed, getDeclaredField throws NoSuchFieldException and the
            // teardown fails.
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The facade on the stand-in server, and an activity to show the views in. */
    private Activity startFacade() throws Exception {
        // The manager created on the next line is expected to fetch its app config from this
        // server.
        server = StandIn.start();
        final AdManager manager = AdManager.getInstance(RuntimeEnvironment.getApplication());
        // Polls until the config has arrived; views built before that point would see a manager
        // without it.
        await(() -> manager.getAppConfig() != null);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a slot whose assets are image1..imageN, each an IMAGE of size 10 and 4 by 3, in
     * argument order. Two URLs give image1 and image2; no URLs give an empty assets object. The
     * key is "w" plus the format's ordinal, and the only placement is "splash".
     */
    private static AdSlot slot(AdFormat format, String... images) throws Exception {
        JSONObject assets = new JSONObject();
        for (int i = 0; i < images.length; i++) {
            assets.put("image" + (i + 1), new JSONObject().put("type", "IMAGE").put("url", images[i])
                    .put("size", 10).put("width", 4).put("height", 3));
        }
        return AdSlot.parse(new JSONObject().put("key", "w" + format.ordinal()).put("id", 1).put("format", format.name())
                .put("placements", new JSONArray().put("splash")).put("assets", assets));
    }

    @Test
    public void vpaidPlayerTurnsTheCreativesMessagesIntoListenerCallsAndItsCallsIntoScript() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        VpaidPlayer player = new VpaidPlayer(new Handler(Looper.getMainLooper()), webView, new WebViewHelper(),
                true, true, recorder(VpaidListener.class));
        // load only records the URL in the WebView and reports nothing to the listener.
        player.load("file:///creative.html", "{\"a\":1}", "slot");
        assertEquals("file:///creative.html", shadowOf(webView).getLastLoadedUrl());

        player.onWindowLoaded();
        player.onScriptLoaded();
        player.onEvent("AdImpression");
        player.onEvent("AdVideoFirstQuartile");
        player.onEvent("AdVideoMidpoint");
        player.onEvent("AdVideoThirdQuartile");
        player.onAdClickThru("http://land.example/", "c1", true);
        // The callbacks other than the click are posted to the handler, so they reach the listener
        // only once the looper idles.
        ShadowLooper.idleMainLooper();
        // The reply to onWindowLoaded embeds the load parameters in single quotes with their
        // double quotes backslash-escaped, followed by the slot name.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:i2wAPI.onWindowLoaded(true, false, true, '{\\\"a\\\":1}', 'slot')"));
        // The click is passed on at once; the other messages through the handler.
        assertEquals(List.of("onAdClickThru:http://land.example/", "onScriptLoaded", "onImpression", "onFirstQuartile",
                "onMidpoint", "onThirdQuartile"), events);

        // start and pause also go through the handler, so each needs an idle before the WebView
        // shows its script call.
        player.start();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:i2wAPI.triggerResume();", shadowOf(webView).getLastLoadedUrl());
        player.pause();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:i2wAPI.triggerPause();", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void vpaidPlayerReportsARenderErrorOnceForACreativeWithoutParameters() {
        VpaidPlayer player = new VpaidPlayer(new Handler(Looper.getMainLooper()), new WebView(RuntimeEnvironment.getApplication()),
                new WebViewHelper(), true, true, recorder(VpaidListener.class));
        // The parameters are whitespace only, and this is the case in which the render error must
        // come exactly once.
        player.load("file:///creative.html", " ", "slot");
        player.callbackRenderError();
        assertEquals(List.of("onRenderError"), events);
    }

    @Test
    public void vpaidPlayerStoppedAtATenthOfTheVideoReportsNoQuartile() {
        VpaidPlayer player = new VpaidPlayer(new Handler(Looper.getMainLooper()), new WebView(RuntimeEnvironment.getApplication()),
                new WebViewHelper(), true, true, recorder(VpaidListener.class));
        player.load("file:///creative.html", "{}", "slot");
        // With a 10 s duration and 9 s remaining, 1 s has been watched: 1/10 = 0.1, below the
        // first quartile at 0.25, so stop reports no quartile.
        player.setDuration(10f);
        player.onAdRemainingTimeChange(9f);
        ShadowLooper.idleMainLooper();
        player.stop();
        // One status per event in order: the container was loaded and the video started.
        assertEquals("onEventsReported:10001000000", events.get(events.size() - 1));
    }

    @Test
    public void vpaidPlayerWhoseTimeRunsOutTellsTheListenerItCompleted() {
        VpaidPlayer player = new VpaidPlayer(new Handler(Looper.getMainLooper()), new WebView(RuntimeEnvironment.getApplication()),
                new WebViewHelper(), true, true, recorder(VpaidListener.class));
        // A remaining time of 0 and the AdVideoComplete event both signal the end. Counting
        // exactly one onCompleted shows the two are not both reported.
        player.setDuration(10f);
        player.onAdRemainingTimeChange(0f);
        player.onEvent("AdVideoComplete");
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(events, "onCompleted"));
    }

    @Test
    public void webSplashLoadsItsPageAndItsSkipButtonGoesBack() throws Exception {
        Activity activity = startFacade();
        AdFactory.AdEventListener listener = recorder(AdFactory.AdEventListener.class);
        BaseAdView view = AdPlayerFactory.forFormat(AdFormat.SPLASH_WEBVIEW)
                .createAd(activity, AdType.SPLASH, slot(AdFormat.SPLASH_WEBVIEW, "http://127.0.0.1:1/page.html"), listener);
        // The SPLASH_WEBVIEW factory must return the skip-button view rather than a plain web page
        // view.
        assertEquals(SkipButtonAdView.class, view.getClass());
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        view.attachToLayout(container);

        // The test relies on attachToLayout adding the WebView as the container's second child and
        // the skip button as its last.
        WebView webView = (WebView) container.getChildAt(1);
        assertEquals("http://127.0.0.1:1/page.html", shadowOf(webView).getLastLoadedUrl());
        View skip = container.getChildAt(container.getChildCount() - 1);
        assertTrue(skip.performClick());
        // Clicking skip must finish the hosting activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webSplashThatNeverLoadsReportsAnError() throws Exception {
        Activity activity = startFacade();
        BaseAdView view = AdPlayerFactory.forFormat(AdFormat.SPLASH2_WEBVIEW).createAd(activity, AdType.SPLASH,
                slot(AdFormat.SPLASH2_WEBVIEW, "http://127.0.0.1:1/page.html"), recorder(AdFactory.AdEventListener.class));
        view.attachToLayout(new RelativeLayout(activity));
        // Clears everything logged while the view was created and attached, so only the timeout's
        // callback remains.
        events.clear();
        // Advancing the looper by exactly LOAD_TIMEOUT runs the delayed check while the page has
        // still not reported it loaded.
        ShadowLooper.idleMainLooper(WebPageAdView.LOAD_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(List.of("onAdError:timeout"), events);
    }

    @Test
    public void rotatingBannerMovesToItsNextImageAfterTheDisplayTime() throws Exception {
        Activity activity = startFacade();
        RotatingImageAd view = (RotatingImageAd) AdPlayerFactory.forFormat(AdFormat.BANNER_ANIMATION).createAd(activity,
                AdType.STREAM, slot(AdFormat.BANNER_ANIMATION, "http://h/a.png", "http://h/b.png"),
                recorder(AdFactory.AdEventListener.class));
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        view.attachToLayout(container);
        assertEquals(0, view.currentIndex);
        assertEquals(2, view.imageViews.size());

        // The first tick sets the start time. Advancing exactly displayTime past it keeps index 0,
        // so a switch needs strictly more than displayTime.
        view.onTick(1000);
        view.onTick(1000 + view.displayTime);
        assertEquals(0, view.currentIndex);
        // One millisecond later the banner switches to image 1 and makes it visible.
        view.onTick(1001 + view.displayTime);
        assertEquals(1, view.currentIndex);
        assertEquals(View.VISIBLE, view.imageViews.get(1).getVisibility());
        // The second switch comes only after another displayTime plus transitionTime. With two
        // images it wraps back to index 0.
        view.onTick(1001 + 2 * view.displayTime + view.transitionTime + 1);
        assertEquals(0, view.currentIndex);
    }

    @Test
    public void rotatingBannerWithoutImagesKeepsTicking() throws Exception {
        Activity activity = startFacade();
        RotatingImageAd view = (RotatingImageAd) AdPlayerFactory.forFormat(AdFormat.BANNER_ANIMATION).createAd(activity,
                AdType.STREAM, slot(AdFormat.BANNER_ANIMATION), recorder(AdFactory.AdEventListener.class));
        view.attachToLayout(new RelativeLayout(activity));

        // With no images at all, a tick past displayTime must neither fail nor stop the ticking;
        // onTick returns true.
        view.onTick(1000);
        assertTrue(view.onTick(1001 + view.displayTime));
    }

    /** A VPAID view of the format whose creative has the given keys as well, or no VPAID asset for null. */
    private BaseAdView vpaidView(Activity activity, AdFormat format, JSONObject vpaid) throws Exception {
        // A null argument leaves assets empty. Otherwise the given object itself is filled with
        // type, url and 640 by 360 size before it becomes the "vpaid" asset.
        JSONObject assets = vpaid == null ? new JSONObject() : new JSONObject().put("vpaid", vpaid.put("type", "VPAID")
                .put("url", "file:///creative.html").put("width", 640).put("height", 360));
        AdSlot slot = AdSlot.parse(new JSONObject().put("key", "vp1").put("id", 1).put("format", format.name())
                .put("placements", new JSONArray().put("splash")).put("assets", assets));
        return AdPlayerFactory.forFormat(format).createAd(activity, AdType.STREAM, slot, recorder(AdFactory.AdEventListener.class));
    }

    @Test
    public void vpaidCardIsNotEndedByTheCreativesVolume() throws Exception {
        // The creative's own volume key must not count toward the card's completion.
        BaseAdView view = vpaidView(startFacade(), AdFormat.CARD_VIDEO_VPAID, new JSONObject().put("volume", 50));
        view.attachWithOptions(new RelativeLayout(view.context), 720, true);

        ((VpaidListener) field(field(view, "vpaidPlayer"), "listener")).onWatchedChanged(1000);
        assertFalse(view.completed);
    }

    @Test
    public void vpaidSplashStopsItsTimerWhenTheCreativeStalls() throws Exception {
        // An empty object still yields a VPAID asset; only the extra keys are absent.
        BaseAdView view = vpaidView(startFacade(), AdFormat.SPLASH2_VIDEO_VAST_P, new JSONObject());
        view.attachToLayout(new RelativeLayout(view.context));
        view.attachView();
        VpaidListener creative = (VpaidListener) field(field(view, "vpaidController"), "listener");
        creative.onVideoStart();
        ShadowLooper.idleMainLooper();
        // After one progress report, the looper runs 6 s with no further report, which counts as a
        // stalled creative.
        creative.onWatchedChanged(1000);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        // The field holds a boxed Boolean, so it is compared against false with assertEquals.
        assertEquals(false, field(view, "timerRunning"));
    }

    @Test
    public void vpaidSplashWithoutAVpaidAssetLeavesTheVideoSize() throws Exception {
        SplashVpaidAdView view = (SplashVpaidAdView) vpaidView(startFacade(), AdFormat.SPLASH2_VIDEO_VAST_P, null);
        // Non-zero sentinel values: any write by getVideoSize would change them, so equality
        // proves the array was left untouched.
        int[] size = {7, 7};
        view.getVideoSize(size);
        assertArrayEquals(new int[]{7, 7}, size);
    }

    @Test
    public void vpaidSplashInAFullWidthContainerSizesThePlayerToItsWidth() throws Exception {
        Activity activity = startFacade();
        SplashVpaidAdView view = (SplashVpaidAdView) vpaidView(activity, AdFormat.SPLASH2_VIDEO_VAST_P, new JSONObject());
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        view.attachToLayout(container);
        ShadowLooper.idleMainLooper();
        final List<Integer> widths = new ArrayList<Integer>();
        // The controller is swapped only after attach and idle, so only the size change below
        // reaches the recording subclass.
        Field player = SplashVpaidAdView.class.getDeclaredField("vpaidController");
        player.setAccessible(true);
        // The listener is null because the overridden configureWebView is the only method this
        // test exercises.
        player.set(view, new VpaidPlayer(new Handler(Looper.getMainLooper()), new WebView(activity), new WebViewHelper(), true, true, null) {
            @Override
            public void configureWebView(Context context, int width) {
                widths.add(width);
            }
        });

        view.onSizeChanged(800);
        // The width passed on is the container's measured width, not the 800 given to
        // onSizeChanged.
        assertEquals(List.of(container.getWidth()), widths);
    }

    @Test
    public void rotationControllerTurnsADragIntoTheAngleTheRendererGets() {
        RotationGestureController controller = new RotationGestureController(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), 180, 1080, 1080, 0, 0);
        controller.setCallback(recorder(RotationGestureController.Callback.class));
        long t = SystemClock.uptimeMillis();
        // The press itself produces no callback; only the move below logs onUpdate.
        controller.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        controller.handleTouch(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 560, 470, 0));
        // The drag moved +60 px in x and -30 px in y, which gave -10 and +5 degrees. That is 6 px
        // per degree in both axes, with the sign inverted.
        assertEquals(-10f, controller.getRotation(), 0.001f);
        assertEquals(5f, controller.getTilt(), 0.001f);
        assertEquals(List.of("onUpdate"), events);

        controller.setMaxTilt(2);
        // A further -60 px in y would add 10 degrees of tilt, for 15 in all, but the limit set
        // above clamps it to 2.
        controller.handleTouch(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 560, 410, 0));
        assertEquals(2f, controller.getTilt(), 0.001f);

        // Released, the view turns with the gyroscope: 0.5 rad/s of pitch for 1 s in portrait.
        controller.handleTouch(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 560, 410, 0));
        controller.setSensorEnabled(true);
        android.hardware.Sensor gyroscope = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_GYROSCOPE);
        float before = controller.getRotation();
        // The first sample only sets the baseline timestamp. The second, one second later in
        // nanoseconds, applies 0.5 rad, about 28.65 degrees, which is subtracted from the
        // rotation.
        controller.handleSensorEvent(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {0f, 0.5f, 0f}).setTimestamp(1_000_000_000L).build());
        controller.handleSensorEvent(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {0f, 0.5f, 0f}).setTimestamp(2_000_000_000L).build());
        assertEquals(before - Math.toDegrees(0.5), controller.getRotation(), 0.01f);
    }

    @Test
    public void rotationControllerTellsATapInsideItsBoundsFromOneOutside() {
        RotationGestureController controller = new RotationGestureController(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), 180, 1080, 1080, 100, 100);
        controller.setCallback(recorder(RotationGestureController.Callback.class));
        long t = SystemClock.uptimeMillis();
        // With the last two constructor arguments at 100, a tap at x 500 counts as inside and one
        // at x 50 as outside.
        controller.onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 500, 0));
        controller.onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 500, 0));
        assertEquals(List.of("onTapInside", "onTapOutside"), events);
    }

    @Test
    @Config(qualifiers = "land")
    public void rotationControllerBuiltInReverseLandscapeTurnsWithTheYaw() {
        // The display is turned to ROTATION_270 before construction, so the controller reads the
        // reverse-landscape orientation when it is built.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        RotationGestureController controller = new RotationGestureController(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), 180, 1080, 1080, 0, 0);
        controller.setSensorEnabled(true);
        android.hardware.Sensor gyroscope = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_GYROSCOPE);
        // The rate is now on the x axis, 0.5 rad/s over the one-second gap. Unlike the portrait
        // case, the rotation grows by about +28.65 degrees.
        for (long time : new long[] {1_000_000_000L, 2_000_000_000L}) {
            controller.handleSensorEvent(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {0.5f, 0f, 0f}).setTimestamp(time).build());
        }
        assertEquals(Math.toDegrees(0.5), controller.getRotation(), 0.01f);
    }

    @Test
    public void panoramaDestroyedWhileRunningStopsListeningToTheGyroscope() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PanoramaView panorama = new PanoramaView(activity, new Handler(Looper.getMainLooper()),
                slot(AdFormat.CARD_IMAGE_PANORAMIC, "http://h/p.png"), 600, 300, 0, 0, 0.35f,
                LayoutConfig.getInstance(activity), true, true, true, false);
        // start registers the view as a gyroscope listener; destroy must unregister it even while
        // the view is running.
        panorama.start();
        panorama.destroy();
        assertFalse(shadowOf(activity.getSystemService(SensorManager.class)).hasListener(panorama));
    }

    @Test
    public void panoramaRendererReportsAnUnreadableImageAndDrawsAReadableOne() throws Exception {
        // Every GL call on this proxy does nothing, so drawFrame runs without a real GL context.
        javax.microedition.khronos.opengles.GL10 gl = (javax.microedition.khronos.opengles.GL10) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{javax.microedition.khronos.opengles.GL10.class}, (p, m, a) -> null);
        // As on a device, a file that cannot be read decodes to null.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        java.io.File image = java.io.File.createTempFile("pano", ".png");
        image.deleteOnExit();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        List<List<String>> heard = new ArrayList<List<String>>();
        // The first path names a file that does not exist, and the second a valid 4 by 3 PNG. The
        // events are cleared and copied for each, so each list holds one renderer's calls.
        for (String path : new String[] {image.getPath() + ".missing", image.getPath()}) {
            events.clear();
            PanoramaRenderer renderer = new PanoramaRenderer(path, recorder(PanoramaRenderer.OrientationSource.class));
            renderer.setSurfaceReady(true);
            renderer.drawFrame(gl);
            heard.add(new ArrayList<String>(events));
        }
        // The missing file must produce only onLoaded, and the readable one only onFirstFrame.
        assertEquals(List.of(List.of("onLoaded"), List.of("onFirstFrame")), heard);
    }

    /**
     * Reads a private field by walking from the object's class up through its superclasses. The
     * loop has no exit condition: it returns the first match, or rethrows NoSuchFieldException
     * once the top class also lacks the field.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** What the delegates do when their view reports a click: fire CLICK through AdBase.trackEvent. */
    private static class ClickingAd extends AdBase {
        /**
         * Sets the base's context, tracker, slot, view and placement directly, then fires onClick
         * with token "tok", as a delegate would.
         */
        void click(Activity activity, AdSlot slot, BaseAdView view) {
            context = activity;
            tracker = AdManager.getInstance(activity);
            adPackage = slot;
            adView = view;
            placementId = "splash";
            onClick("tok");
        }
    }

    @Test
    public void vpaidCreativeClickReachesTheListenerAndTheFacadeWithItsLandingUrl() throws Exception {
        Activity activity = startFacade();
        AdSlot slot = AdSlot.parse(new JSONObject().put("key", "vp1").put("id", 1).put("format", "CARD_VIDEO_VPAID")
                .put("placements", new JSONArray().put("splash")).put("assets", new JSONObject().put("vpaid",
                        new JSONObject().put("type", "VPAID").put("url", "file:///creative.html").put("width", 640).put("height", 360))));
        BaseAdView view = AdPlayerFactory.forFormat(AdFormat.CARD_VIDEO_VPAID).createAd(activity, AdType.STREAM, slot,
                recorder(AdFactory.AdEventListener.class));
        view.attachWithOptions(new RelativeLayout(activity), 720, true);
        final List<Bundle> adEvents = new ArrayList<Bundle>();
        ((EventDispatcher) field(AdManager.getInstance(activity), "dispatcher")).addListener(new EventDispatcher.EventListener() {
            public void onEvent(Bundle event) {
                adEvents.add(event);
            }

            public List<EventDispatcher.EventType> getEventTypes() {
                return List.of(EventDispatcher.EventType.AD_EVENT);
            }
        });

        ((VpaidPlayer) field(view, "vpaidPlayer")).onAdClickThru("http://land.example/", "c1", true);
        ShadowLooper.idleMainLooper();
        // The event list is the failure message, so a missing onClick shows what arrived instead.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("onClick")));

        // This CLICK comes after the click-thru, so the view must still hold the landing URL and
        // open flag from the earlier onAdClickThru call.
        new ClickingAd().click(activity, slot, view);
        Bundle click = adEvents.get(adEvents.size() - 1);
        assertEquals(EventType.CLICK.ordinal(), click.getInt("ad_event_type"));
        assertEquals("http://land.example/", click.getString("vpaid_url"));
        // The key is read exactly as spelled; the flag is the true passed as the click-thru's
        // third argument.
        assertTrue(click.getBoolean("shoudl_open_landing_page"));
    }

    @Test
    public void panoramicSlotHandsItsDownloadedImageToThePanoramaRenderer() throws Exception {
        Activity activity = startFacade();
        AdSlot slot = slot(AdFormat.CARD_IMAGE_PANORAMIC, "http://127.0.0.1:1/a/pano.png");
        // The expected local path is the storage root plus the URL's last segment. The "/a/"
        // directory of the URL does not appear in it.
        String path = FileStorage.getInstance(activity).getRootPath() + "pano.png";
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        BaseAdView view = AdPlayerFactory.forFormat(AdFormat.CARD_IMAGE_PANORAMIC)
                .createAd(activity, AdType.STREAM, slot, recorder(AdFactory.AdEventListener.class));
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        view.attachWithOptions(container, 600, true);
        ShadowLooper.idleMainLooper();

        Object panorama = field(view, "panoramicView");
        PanoramaTextureView texture = (PanoramaTextureView) field(panorama, "mTextureView");
        // Called directly, so the view starts its renderer with this image path.
        texture.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 4, 3);
        Object renderer = field(panorama, "mRenderer");
        assertEquals(path, field(field(renderer, "renderCore"), "imageFilePath"));
    }

    @Test
    public void panoramaOpenedFullScreenKeepsTheTrackerItsCardRegistered() throws Exception {
        Activity activity = startFacade();
        AdSlot slot = slot(AdFormat.CARD_IMAGE_PANORAMIC, "http://127.0.0.1:1/a/pano.png");
        // The card's tracker is read from the view before a token is registered for it.
        com.lannetro.cache.AdPlaybackTracker tracker = (com.lannetro.cache.AdPlaybackTracker) field(
                AdPlayerFactory.forFormat(AdFormat.CARD_IMAGE_PANORAMIC).createAd(activity, AdType.STREAM, slot,
                        recorder(AdFactory.AdEventListener.class)), "renderer");
        AdManager.getInstance(activity).registerRenderer("token-0123456789", tracker);
        // The extras pass the slot as JSON along with the placement, the same token and the
        // panoramic flag "Y".
        android.content.Intent intent = new android.content.Intent(activity, com.torrobex.sdk.InterstitialAdActivity.class)
                .putExtra("PROFILE", slot.toString()).putExtra("PLACEMENT", "OPEN_SPLASH")
                .putExtra("TOKEN", "token-0123456789").putExtra("IS_PANORAMIC", "Y");
        com.torrobex.sdk.InterstitialAdActivity full = Robolectric.buildActivity(
                com.torrobex.sdk.InterstitialAdActivity.class, intent).setup().get();
        Object delegate = field(full, "delegate");
        // assertSame requires the very instance registered for the token, not an equal copy.
        assertSame(tracker, field(field(field(delegate, "ad"), "adView"), "renderer"));
    }
}
