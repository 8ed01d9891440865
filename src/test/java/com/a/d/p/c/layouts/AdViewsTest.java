/*
 * Builds each layout class through AdPlayerFactory from slots whose image files are written into
 * FileStorage's root. Each view is attached in a Robolectric activity, and the test checks that
 * the view tree ends up showing a bitmap of a known width. setUp starts the AdServer from
 * StandIn.start and waits for AdManager to get its app config. The proxy listener records the name
 * of every AdEventListener call, so tests can count events. tearDown stops the server and clears
 * the static instance fields of AdManager and FileStorage by reflection. Further tests cover a
 * format that has no view, impression counting, and a click that reaches the server as a /report
 * request.
 */
package com.a.d.p.c.layouts;

import static stubs.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ad.stream.model.format.AdFormat;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.ui.view.AdView;
import com.ads.util.FileStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;
import stubs.StandIn;

/** The layout classes built by AdPlayerFactory from downloaded slots, inside an activity. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    private AdServer server;
    private AdManager manager;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();
    /**
     * Each call on the listener, whatever its arguments, appends the method's name to events. The
     * event counts and orders are read from this list.
     */
    private final AdFactory.AdEventListener listener = (AdFactory.AdEventListener) Proxy.newProxyInstance(
            AdFactory.AdEventListener.class.getClassLoader(), new Class<?>[]{AdFactory.AdEventListener.class},
            (proxy, method, args) -> events.add(method.getName()));

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        manager = AdManager.getInstance(RuntimeEnvironment.getApplication());
        // Polls until the manager holds its app config; the loading and showing done in later
        // tests uses this manager.
        await(() -> manager.getAppConfig() != null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetFacade();
    }

    /** The facade and the asset folder are one per process; each test starts new ones. */
    private static void resetFacade() throws Exception {
        // Writes null into the static field named "instance" on both classes. setAccessible lets
        // the test write it whatever its declared access.
        for (Class<?> single : new Class<?>[]{AdManager.class, FileStorage.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A slot of the format whose image files (4x3 pixels) are in the download folder. */
    private AdSlot downloadedSlot(AdFormat format) throws Exception {
        // The key comes from the format's ordinal, so each format gets its own file names: ordinal
        // 3 would give "v3_icon.png".
        String key = "v" + format.ordinal();
        JSONObject assets = new JSONObject();
        for (String name : new String[]{"image1", "image2", "icon", "customcard", "cover"}) {
            String file = key + "_" + name + ".png";
            // Every image is 4 pixels wide. showsImage later looks for that width. Each asset url
            // ends in the same file name as the PNG written under the root path.
            Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(FileStorage.getInstance(activity).getRootPath() + file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assets.put(name, new JSONObject().put("type", "IMAGE").put("url", "http://h/a/" + file)
                    .put("size", 10).put("width", 4).put("height", 3));
        }
        // The video asset only names a url with a size and duration; no video file is written
        // here. The text assets carry their own names as their text.
        assets.put("video", new JSONObject().put("type", "VIDEO").put("url", "http://h/a/" + key + "_video.mp4")
                .put("size", 10).put("duration", 15000));
        for (String name : new String[]{"app_name", "app_description", "info"}) {
            assets.put(name, new JSONObject().put("type", "TEXT").put("text", name));
        }
        return AdSlot.parse(new JSONObject().put("key", key).put("id", 1).put("format", format.name())
                .put("placements", new org.json.JSONArray().put("splash")).put("assets", assets));
    }

    /**
     * Fails with the format's name if the factory builds a class other than the expected one. A
     * new RelativeLayout becomes the activity's content before the view is attached.
     */
    private BaseAdView show(AdFormat format, Class<?> drawnBy) throws Exception {
        BaseAdView view = AdPlayerFactory.forFormat(format).createAd(activity, AdType.STREAM, downloadedSlot(format), listener);
        assertEquals(format.name(), drawnBy, view.getClass());
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        // Image cards that are not CardAdView attach through attachWithOptions with a width of 600
        // and true. Every other class uses attachToLayout.
        if (view instanceof ImageCardView && !(view instanceof CardAdView)) {
            view.attachWithOptions(container, 600, true);
        } else {
            view.attachToLayout(container);
        }
        return view;
    }

    /**
     * Depth-first search of the tree for an ImageView holding a BitmapDrawable of the given width;
     * it returns at the first match. Width 4 matches the files written by downloadedSlot, and
     * width 90 matches the image of the slot the server delivers.
     */
    private static boolean showsImage(View view, int width) {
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

    @Test
    public void eachLayoutClassShowsTheSlotsImage() throws Exception {
        // Each row pairs a format with the layout class the factory is expected to build for it.
        Object[][] formats = {
                {AdFormat.SPLASH_IMAGE, ImageAdView.class},
                {AdFormat.SPLASH2_IMAGE_GENERAL_P, SkipAdLayout.class},
                {AdFormat.BANNER_IMAGE, SingleImageAd.class},
                {AdFormat.SPLASH_VIDEO_APPCARD, AppCardAdView.class},
                {AdFormat.CARD_IMAGE_GENERAL, SlideshowCardView.class},
                {AdFormat.CARD_IMAGE_APPCARD, AppDownloadCardView.class},
                {AdFormat.CARD_IMAGE_BRANDCARD, ExpandableBrandCard.class},
                {AdFormat.CARD_ANIMATION_CUSTOMCARD, CustomCard.class},
                {AdFormat.CARD_IMAGE_POSTER, CardPosterAdView.class},
                {AdFormat.CARD_ANIMATION_POSTER, PosterCard.class},
                {AdFormat.CARD_ANIMATION_SWIPE, BrandCardAd.class},
                {AdFormat.CARD_ANIMATION_SLIDER, WideScrollingCardAd.class},
        };
        for (Object[] format : formats) {
            show((AdFormat) format[0], (Class<?>) format[1]);
            // Polls rather than checking once, because the bitmap may be set only after show
            // returns.
            await(() -> showsImage(activity.getWindow().getDecorView(), 4));
        }
    }

    @Test
    public void swipeCardWithoutABrandCardTakesALayoutChange() throws Exception {
        // Passes as long as resize(600) on the swipe card completes without throwing; there is no
        // assertion.
        show(AdFormat.CARD_ANIMATION_SWIPE, BrandCardAd.class).resize(600);
    }

    @Test
    public void swipeCardThatIsNotAttachedStaysStillAfterALayoutChange() throws Exception {
        ScrollingCardAd view = (ScrollingCardAd) show(AdFormat.CARD_ANIMATION_SLIDER, WideScrollingCardAd.class);
        view.resize(600);
        // Runs 4 s of looper time so that anything the resize scheduled can happen. The private
        // scrollPosition of the BaseListView in cardList, read by reflection, must still be 0.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        Field position = com.ads.sdk.ui.view.BaseListView.class.getDeclaredField("scrollPosition");
        position.setAccessible(true);
        assertEquals(0, position.get(view.cardList));
    }

    @Test
    public void formatThatNoClassDrawsGetsNoView() throws Exception {
        // No class draws SPLASH_MULTISTREAM, so createAd returns null and the support bit at its
        // ordinal is false. The bit for CARD_IMAGE_GENERAL is true.
        assertNull(AdPlayerFactory.forFormat(AdFormat.SPLASH_MULTISTREAM)
                .createAd(activity, AdType.SPLASH, downloadedSlot(AdFormat.SPLASH_MULTISTREAM), listener));
        assertTrue(!AdPlayerFactory.getFormatSupport().get(AdFormat.SPLASH_MULTISTREAM.ordinal()));
        assertTrue(AdPlayerFactory.getFormatSupport().get(AdFormat.CARD_IMAGE_GENERAL.ordinal()));
    }

    @Test
    public void impressionIsCountedOnceForTwoShows() throws Exception {
        BaseAdView view = show(AdFormat.SPLASH_IMAGE, ImageAdView.class);
        // The sequence show, hide, show must give two onShow events but only one onImpression.
        view.setPlacementId("OPEN_SPLASH");
        view.show();
        view.hide();
        view.show();

        assertEquals(1, count("onImpression"));
        assertEquals(2, count("onShow"));
    }

    private int count(String event) {
        int n = 0;
        for (String e : events) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void clickOnTheImageIsReportedByTheFacade() throws Exception {
        final AdSlot[] delivered = new AdSlot[1];
        // The callback stores the slot the preload manager delivers for "OPEN_SPLASH". onFailed
        // does nothing, so a failure leaves delivered[0] null and the await below keeps polling.
        manager.getPreloadManager().loadAd(null, "OPEN_SPLASH", 0, new PreloadManager.AdCallback() {
            @Override
            public void onReady(AdSlot campaign) {
                delivered[0] = campaign;
            }

            @Override
            public void onFailed(int errorCode) {
            }
        }, null, 10000);
        await(() -> delivered[0] != null);

        AdView adView = new AdView(activity);
        activity.setContentView(adView);
        adView.showAd(delivered[0], 0, "OPEN_SPLASH");
        // Width 90 picks the image of the delivered slot, not the 4-pixel files from
        // downloadedSlot.
        await(() -> showsImage(adView, 90));
        clickImage(adView);

        // Polls the requests the server has received until one goes to /report with a body
        // containing "event":"click".
        await(() -> {
            for (AdServer.Received hit : server.getReceived()) {
                if (hit.path.equals("/report") && hit.body.contains("\"event\":\"click\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Clicks the first ImageView, depth-first, that shows a 90-pixel-wide bitmap. It returns
     * performClick's result, so the search stops at the first image it clicks.
     */
    private static boolean clickImage(View view) {
        if (showsImage(view, 90) && view instanceof ImageView) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickImage(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
