/*
 * Tests the list and pager adapters and helpers that mix ads into an app's own rows or pages,
 * against the test ad server. setUp starts a fresh server, empties StreamViewHelper's static
 * cache, initialises the SDK and waits for its config. FixedNews and DeferNews are 30-row news
 * adapters whose getView goes through row, so walking the positions in order asks getAD for every
 * row and lets the adapter place its ads. serve restarts the server with every stream ad changed.
 * playing and field read private SDK state by reflection to see what was started or stopped.
 */
package com.torrobex.sdk;

import static stubs.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.a.d.p.c.layouts.BaseAdView;
import com.ad.stream.StreamViewHelper;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.ui.view.AdView;
import com.ads.sdk.ui.view.ImpressionView;
import com.ads.webview.VpaidPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;
import stubs.StandIn;

/** Ads in lists and pagers against the stand-in: STREAM serves every 5 rows from row 3 to 20. */
@RunWith(RobolectricTestRunner.class)
public class StreamAdsTest {
    private AdServer server;
    private Activity host;
    /**
     * Serves only as the parent and AbsListView argument of adapter calls, except in the
     * impression test, which shows it on screen.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // The field is static, so it is set on the class itself with a null receiver.
        field(StreamViewHelper.class, "cache").set(null, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        I2WAPI.init(host, false, false);
        await(() -> AdManager.getInstance(host).getAppConfig() != null);
        list = new ListView(host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stand-in and the facade anew, every stream ad of the format and assets given. */
    private void serve(String format, String assets) throws Exception {
        // The old server stops first; StandIn.start then resets the SDK singletons, so init and
        // the config wait must run again.
        server.stop();
        server = StandIn.start(StandIn.data(Files.createTempDirectory("ads").toFile(), StandIn.group("stream", format, new JSONObject(assets))));
        I2WAPI.init(host, false, false);
        await(() -> AdManager.getInstance(host).getAppConfig() != null);
    }

    /**
     * getDeclaredField sees only fields declared on cls itself, not inherited ones, so name must
     * belong to exactly that class.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Whether the ad view's card was last started (true) or stopped (false). */
    private static boolean playing(InstreamADView view) throws Exception {
        // adRenderer is looked up on the run-time class of whatever delegate holds.
        Object session = field(InstreamADView.class, "delegate").get(view);
        return ((BaseAdView) field(session.getClass(), "adRenderer").get(session)).isAutoPlay();
    }

    /** 30 news rows; an ad row goes where the SDK proposes (plus shift), unless refused. */
    private static View row(CrystalExpressStreamAdapter adapter, int position) {
        View ad = adapter.getAD(position);
        // A non-ad row is a new TextView on every call.
        return ad != null ? ad : new TextView(adapter.context);
    }

    class FixedNews extends FixPositionStreamAdapter {
        FixedNews() { super(host, "STREAM"); }
        public int getCount() { return 30 + getAddedPosition().size(); }
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) { return row(this, position); }
        public int onADLoaded(int position) { return position; }
    }

    class DeferNews extends DeferStreamAdapter {
        int shift;
        DeferNews() { super(host, "STREAM"); }
        public int getCount() { return 30 + getAddedPosition().size(); }
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) { return row(this, position); }
        /**
         * A negative shift refuses the ad with -1; otherwise the ad moves shift rows down, so row
         * 4 with shift 1 becomes 5.
         */
        public int onADLoaded(int position) { return shift < 0 ? -1 : position + shift; }
        public int getDefaultMinPosition(int adCount) { return 2; }
    }

    private FixedNews scrollThrough() throws Exception {
        FixedNews adapter = new FixedNews();
        adapter.setActive();
        // Index 2, the third row, is the first ad row, so a view there means the ad has arrived.
        await(() -> adapter.getAD(2) != null);
        // getCount is read on every pass, so rows added during the walk are visited too.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getView(i, null, list);
        }
        return adapter;
    }

    @Test
    public void fixPositionAdapterPutsAdRowsEveryFiveRowsInItsRange() throws Exception {
        FixedNews adapter = scrollThrough();
        // Every 5 rows from index 2 gives 2, 7, 12 and 17, rows 3 to 18 counting from one; the
        // next, 22, would be row 23, past 20. With 30 news rows that makes 34.
        assertEquals(Arrays.asList(2, 7, 12, 17), adapter.getAddedPosition());
        assertEquals(34, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals("row " + i, adapter.getAddedPosition().contains(i), adapter.isAd(i));
            assertEquals("row " + i, adapter.isAd(i), adapter.getView(i, null, list) instanceof InstreamADView);
        }
        // An ad row reports view type -2, a news row 0.
        assertEquals(-2, adapter.getItemViewType(7));
        assertEquals(0, adapter.getItemViewType(8));
    }

    @Test
    public void scrollingStartsVisibleAdRowsAndStopsTheOthers() throws Exception {
        FixedNews adapter = scrollThrough();
        InstreamADView first = (InstreamADView) adapter.getAD(2);
        InstreamADView second = (InstreamADView) adapter.getAD(7);

        adapter.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Rows 0 to 4 of 34 are visible, so the ad at 2 plays and the one at 7 does not; the next
        // call shows rows 5 to 9, which swaps them, and onPause then stops the one playing.
        adapter.onScroll(list, 0, 5, 34);
        assertTrue(playing(first));
        assertFalse(playing(second));

        adapter.onScroll(list, 5, 5, 34);
        assertFalse(playing(first));
        assertTrue(playing(second));

        adapter.onPause();
        assertFalse(playing(second));
    }

    @Test
    public void impressionViewRecycledForARowFurtherDownChecksThatRow() {
        // 100 null items; a given convertView is returned as is, so a recycled row keeps its
        // ImpressionView.
        list.setAdapter(new ArrayAdapter<Integer>(host, 0, new Integer[100]) {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView != null) return convertView;
                FrameLayout row = new FrameLayout(host);
                row.addView(new ImpressionView(host), new FrameLayout.LayoutParams(10, 50));
                return row;
            }
        });
        // The list is 120 pixels high and each row 50, so rows 0 and 1 and the top 20 pixels of
        // row 2 show.
        host.setContentView(list, new ViewGroup.LayoutParams(100, 120));
        ShadowLooper.idleMainLooper();
        ImpressionView first = (ImpressionView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertTrue(first.isVisibleInList());
        // After 60 pixels the visible band is 60 to 180: row 0 leaves and its view is reused for
        // row 3 at 150 to 200, so the same ImpressionView must now judge row 3, which is on
        // screen.
        list.scrollListBy(60);
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getPositionForView(first));
        assertTrue(first.isVisibleInList());
    }

    @Test
    public void vpaidCardGetsItsSizeAndBridgeAndReportsTheCreativesImpression() throws Exception {
        serve("CARD_VIDEO_VPAID", PublicAdsTest.VPAID);
        FixedNews adapter = new FixedNews();
        adapter.setActive();
        await(() -> adapter.getAD(2) != null);
        WebView creative = PublicAdsTest.find(adapter.getAD(2), WebView.class);
        // The creative's WebView must have been given a positive layout width and height.
        assertTrue(creative.getLayoutParams().width > 0 && creative.getLayoutParams().height > 0);

        ((VpaidPlayer) shadowOf(creative).getJavascriptInterface("cesdk")).onEvent("AdImpression");
        // The creative's own AdImpression event, sent through its cesdk interface, must give a hit
        // whose query is exactly e=impression&ad=c3.
        await(() -> server.getReceived().stream().anyMatch(hit -> "e=impression&ad=c3".equals(hit.query)));
    }

    @Test
    public void adapterWithoutAutoRepeatGivesItsCardVideoAWatchAgainButton() throws Exception {
        serve("CARD_VIDEO_GENERAL", "{\"video\":{\"type\":\"VIDEO\",\"url\":\"{{BASE}}/assets/c3_image1.png\",\"size\":219,"
                + "\"width\":640,\"height\":360},\"cover\":{\"type\":\"IMAGE\",\"url\":\"{{BASE}}/assets/c6_image1.png\",\"size\":163}}");
        FixedNews adapter = new FixedNews();
        // Auto-repeat is turned off before setActive, so the card built afterwards has no repeat
        // and offers the button instead.
        adapter.setIsVideoAutoRepeat(false);
        adapter.setActive();
        await(() -> adapter.getAD(2) != null);
        assertNotNull(PublicAdsTest.find(adapter.getAD(2), ImageButton.class));
    }

    @Test
    public void deferAdapterPutsAdsWhereTheAppAcceptsThem() throws Exception {
        // The placement's ad is downloaded first, as an earlier request for it would have done.
        final boolean[] ready = new boolean[1];
        // Preloads the STREAM ad; onReady sets the flag the next wait polls.
        AdManager.getInstance(host).getPreloadManager().loadAd(null, "STREAM", 0, new com.a.d.engine.PreloadManager.AdCallback() {
            public void onReady(com.ads.sdk.model.AdSlot campaign) { ready[0] = true; }
            public void onFailed(int errorCode) { }
        }, null, 10000);
        await(() -> ready[0]);

        DeferNews adapter = new DeferNews();
        adapter.setActive();
        // The first request blocks; the app moves the proposed row 4 to row 5.
        adapter.shift = 1;
        // Asked for row 4, DeferNews moves the ad to 5, so 5 is the only added row and holds the
        // ad view.
        adapter.getAD(4);
        assertEquals(Arrays.asList(5), adapter.getAddedPosition());
        assertTrue(adapter.getAD(5) instanceof InstreamADView);

        // A refused ad adds no row.
        adapter.shift = -1;
        adapter.onScroll(list, 12, 4, 32);
        // Twenty rounds of 50 ms of looper time and 20 ms of real sleep give another ad every
        // chance to be placed; being refused, the added rows stay at 5 alone.
        for (int i = 0; i < 20; i++) {
            adapter.getAD(16);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(5), adapter.getAddedPosition());
    }

    @Test
    public void contentHelperGivesAnAdPageForItsPosition() throws Exception {
        ContentADHelper helper = new ContentADHelper(host, "CONTENT");
        helper.setActive();
        await(() -> helper.requestAD(3) != null);
        View page = helper.requestAD(3);
        assertTrue(page instanceof ContentView);
        // Asking again with false gives back the very same page view.
        assertSame(page, helper.requestAD(3, false));
    }

    @Test
    public void contentHelperStopsAfterItsDestroyWithoutFailing() throws Exception {
        ContentADHelper helper = new ContentADHelper(host, "CONTENT");
        helper.setActive();
        await(() -> helper.requestAD(3) != null);
        // Selecting, starting, destroying and only then stopping must all pass without an
        // exception; nothing else is checked.
        helper.onPageSelected(3);
        helper.start();
        helper.destroy();
        helper.stop();
    }

    /** A flip defer helper that took the CONTENT ad twice where offered: at pages 3 and 7. */
    private FlipADDeferHelper deferTwice() throws Exception {
        final AdSlot[] slot = new AdSlot[1];
        AdManager.getInstance(host).getPreloadManager().loadAd(null, "CONTENT", 0, new PreloadManager.AdCallback() {
            public void onReady(AdSlot campaign) { slot[0] = campaign; }
            public void onFailed(int errorCode) { }
        }, null, 10000);
        await(() -> slot[0] != null);
        FlipADDeferHelper helper = new FlipADDeferHelper(host, "CONTENT");
        helper.setAppADListener(position -> position);
        helper.onADLoaded("CONTENT", slot[0], null);
        // Offering the same slot twice gives the helper two ads to place.
        helper.onADLoaded("CONTENT", slot[0], null);
        return helper;
    }

    @Test
    public void flipDeferHelperDestroyedBeforeItsAdsArePlacedPlacesNone() throws Exception {
        FlipADDeferHelper helper = deferTwice();
        helper.destroy();
        // The looper runs only after destroy, so any placement still queued meets a destroyed
        // helper and page 3 stays plain.
        ShadowLooper.idleMainLooper();
        assertFalse(helper.isFlipAd(3));
        assertFalse(helper.isAvailableAttachToWindow());
    }

    @Test
    public void flipDeferHelperStopsTheShownAdWhenThePagerBuildsTheNextAdPage() throws Exception {
        FlipADDeferHelper helper = deferTwice();
        ShadowLooper.idleMainLooper();
        helper.onPageSelected(3);
        helper.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        AdView shown = helper.getAD(3);
        // Building page 7 while page 3 shows, followed by onStop, must leave page 3's player with
        // autoplay off.
        helper.getAD(7);
        helper.onStop();
        assertFalse(((BaseAdView) field(AdView.class, "adPlayer").get(shown)).isAutoPlay());
    }

    @Test
    public void flipHelperFillsItsPlaceholderWhenThePagerSettles() throws Exception {
        FlipADHelper helper = new FlipADHelper(host, "CONTENT");
        helper.setActive();
        helper.onStart();
        // Polls the private cachedAd field until the helper holds an ad.
        await(() -> field(FlipADHelper.class, "cachedAd").get(helper) != null);

        AdView placeholder = helper.requestAD(2);
        // Repeated requests for page 2 return the same placeholder, still empty until the pager
        // settles on it.
        assertSame(placeholder, helper.requestAD(2));
        assertFalse(placeholder.isLoaded());
        helper.onPageSelected(2);
        helper.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Selecting page 2 and letting the pager go idle fills the placeholder; its 160-pixel
        // image appears once the helper can attach to the window.
        assertTrue(placeholder.isLoaded());
        await(helper::isAvailableAttachToWindow);
        await(() -> PublicAdsTest.showsImage(placeholder, 160));
    }
}
