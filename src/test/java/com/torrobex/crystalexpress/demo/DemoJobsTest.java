/*
 * Tests the demo app's screens and ad placements by building its activities by hand and following
 * the intents they start. launch() starts the StandIn server and the cover, which must finish
 * itself and start the stream. started() and next() poll the application's started-activity queue
 * through StandIn.await, and next() checks the class before building the activity. ready() waits
 * for a placement's ad, pref() writes the same appdemo_preferences the app reads, and relaunch()
 * builds the cover again and keeps the interstitial it starts in shown. tearDown() stops the
 * server that launch() started.
 */
package com.torrobex.crystalexpress.demo;

import static stubs.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ad.stream.StreamViewHelper;
import com.torrobex.sdk.DeferStreamAdapter;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.InterstitialAdActivity;
import com.torrobex.sdk.PublicAdsTest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.AdServer;
import stubs.StandIn;

/**
 * The demo app's jobs, driven as DemoApp drives it: BaseApplication from the manifest, the
 * activities it starts and the main looper, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class DemoJobsTest {
    /**
     * Holds the data files StandIn.data writes for tests that edit the served ads. The folder is
     * removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;
    /**
     * Set by relaunch() to the interstitial the cover started, so tests can click it, press back
     * on it or close it.
     */
    private ActivityController<InterstitialAdActivity> shown;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the stand-in (on edited data, if any) and the app, whose cover goes on to the stream with nothing preloaded. */
    private ActivityController<CEStreamActivity> launch(StandIn.Edit edit) throws Exception {
        server = edit == null ? StandIn.start() : StandIn.start(StandIn.data(folder.getRoot(), edit));
        // The static cache on StreamViewHelper is cleared through reflection because static state
        // can carry over from an earlier test. With it null, the cover finds nothing preloaded and
        // goes straight on to the stream.
        Field cache = StreamViewHelper.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
        ActivityController<CEInterstitialActivity> cover = Robolectric.buildActivity(CEInterstitialActivity.class).setup();
        ActivityController<CEStreamActivity> stream = next(CEStreamActivity.class);
        // The cover must already have finished itself. It is then destroyed so only the stream
        // stays live.
        assertTrue(cover.get().isFinishing());
        cover.pause().stop().destroy();
        return stream;
    }

    /** Runs the main looper until the app (any of its activities, or itself) starts an activity. */
    private Intent started() throws Exception {
        Intent[] started = {null};
        // The one-element array lets the lambda keep the intent it found. Once set, later polls
        // short-circuit and never take a second intent off the queue.
        await(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The same, for an activity of the type, built. */
    private <T extends Activity> ActivityController<T> next(Class<T> type) throws Exception {
        Intent started = started();
        // Fails on any other started activity, so an unexpected screen such as an interstitial
        // shows up as a class-name mismatch.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /** Waits until the placement's ad is preloaded: the SDK has it at once. */
    private void ready(String placement) throws Exception {
        await(() -> I2WAPI.requestADProfile(app, null, placement, 0) != null);
    }

    private static void idle(long ms) throws Exception {
        // SystemClock is Robolectric's clock, so this waits on time moved by the looper rather
        // than wall time. For example, idle(3000) returns once the uptime has passed the start
        // value plus 3000.
        long until = SystemClock.uptimeMillis() + ms;
        await(() -> SystemClock.uptimeMillis() >= until);
    }

    private void pref(String name, Object value) {
        // A Boolean is stored as a boolean; any other value must be a String. commit() is
        // synchronous, so the next activity built sees the value.
        SharedPreferences.Editor edit = app.getSharedPreferences("appdemo_preferences", 0).edit();
        (value instanceof Boolean ? edit.putBoolean(name, (Boolean) value) : edit.putString(name, (String) value)).commit();
    }

    /** Starts the cover again; it shows the interstitial. */
    private CEInterstitialActivity relaunch() throws Exception {
        CEInterstitialActivity cover = Robolectric.buildActivity(CEInterstitialActivity.class).setup().get();
        // The controller goes into shown for the caller to use. The returned cover is still live,
        // and the tags test reads its interstitialAd field.
        shown = next(InterstitialAdActivity.class);
        return cover;
    }

    @Test
    public void coverGoesOnToTheStreamAndLaterShowsThePreloadedInterstitialFirst() throws Exception {
        launch(null);
        ready("OPEN_SPLASH");
        CEInterstitialActivity cover = relaunch();
        // Back closes the interstitial, and only after it is destroyed must the stream start.
        // next() would fail on any other screen.
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        next(CEStreamActivity.class);
        assertTrue(cover.isFinishing());
    }

    @Test
    public void streamShowsTheTabsNewsWithAnAdOnARowOfFiveOpensArticlesAndOneInterstitialAfterOne() throws Exception {
        CEStreamActivity stream = launch(null).get();
        ready("STREAM");
        ready("OPEN_SPLASH");
        // The first content view's child 0 is the tab bar, whose third child is clicked, and its
        // child 1 is the news list.
        ViewGroup root = (ViewGroup) ((ViewGroup) stream.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        ListView list = (ListView) root.getChildAt(1);
        // After the tab click, the list holds that tab's news with SPORT 1 first.
        assertEquals("SPORT 1", list.getItemAtPosition(0));
        DeferStreamAdapter news = (DeferStreamAdapter) list.getAdapter();
        // Jumping to row 8 leads the adapter to insert an ad. getAddedPosition() lists the
        // positions where ads went in.
        list.setSelection(8);
        await(() -> !news.getAddedPosition().isEmpty());
        int ad = news.getAddedPosition().get(0);
        // The ad must sit at a position that ends a group of five (4, 9, 14, …), and the news
        // after it moves down by one. For example, an ad at 9 puts SPORT 10 on row 10 rather than
        // row 9.
        assertEquals(4, ad % 5);
        assertTrue(news.getView(ad, null, list) instanceof InstreamADView);
        assertEquals("SPORT " + (ad + 1), list.getItemAtPosition(ad + 1));

        // Tapping row 0 must open the article.
        list.performItemClick(null, 0, 0);
        next(CEContentActivity.class);
        // The stream is built again with KEY_LOAD_INTERSTITIAL_AD=Y, as the article sends it, and
        // it must start the interstitial.
        Robolectric.buildActivity(CEStreamActivity.class, new Intent(app, CEStreamActivity.class)
                .putExtra("KEY_LOAD_INTERSTITIAL_AD", "Y")).setup();
        next(InterstitialAdActivity.class);
        // Three more seconds must start nothing, so exactly one interstitial follows.
        idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void articleShowsTheInlineContentAdAndBackOrItsButtonAsksTheStreamForAnInterstitial() throws Exception {
        launch(null);
        ready("CONTENT");
        // Round 0 leaves the article by back, and round 1 by the first child of the view with id
        // 100. Both rounds must send the same intent.
        for (int button = 0; button < 2; button++) {
            CEContentActivity article = Robolectric.buildActivity(CEContentActivity.class).setup().get();
            ViewGroup slot = article.findViewById(2000);
            // Waits for PublicAdsTest.showsImage to report the inline ad in the view with id 2000
            // before leaving the article.
            await(() -> PublicAdsTest.showsImage(slot, 160));
            if (button == 0) {
                article.onBackPressed();
            } else {
                ((ViewGroup) article.findViewById(100)).getChildAt(0).performClick();
            }
            Intent back = started();
            assertEquals(CEStreamActivity.class.getName(), back.getComponent().getClassName());
            // The Y extra is what asks the stream for an interstitial; the previous test showed
            // the stream then starts one.
            assertEquals("Y", back.getStringExtra("KEY_LOAD_INTERSTITIAL_AD"));
        }
    }

    @Test
    public void appShowsTheForegroundInterstitialAfterTwoSecondsInTheBackgroundNotOnASwitch() throws Exception {
        ActivityController<CEStreamActivity> stream = launch(null);
        ready("OPEN_SPLASH_FOREGROUND");
        // Stopping the only live activity puts the app in the background.
        stream.pause().stop();
        idle(1000);
        // After 1 s in the background an article starts, which is a move between the app's own
        // screens. Nothing may then start within three seconds.
        ActivityController<CEContentActivity> article = Robolectric.buildActivity(CEContentActivity.class).setup();
        idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // This time the app stays 2.5 s in the background, more than two seconds, so resuming must
        // start the foreground interstitial.
        article.pause().stop();
        idle(2500);
        article.start().resume();
        next(InterstitialAdActivity.class);
    }

    @Test
    public void adClickHandsTheLandingUrlToTheAppsListener() throws Exception {
        // Set before launch() so the app already has the value when it starts.
        pref("IS_HANDLE_AD_URL_LOADING", true);
        launch(null);
        ready("OPEN_SPLASH");
        relaunch();
        // Clicks the first view with a click listener, found depth-first through the
        // interstitial's window.
        click(shown.get().getWindow().getDecorView());
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The click must open the server's track URL with the landing event for c1. The app's
        // listener then shows its toast.
        assertEquals(server.getBaseUrl() + "/track?e=landing&ad=c1", view.getDataString());
        await(() -> "App handle this url".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Searches depth-first and stops at the first view with a click listener, returning its
     * performClick() result. It returns false when no view in the tree has a listener.
     */
    private static boolean click(View view) {
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void audienceTagsPickTheAdWithATagRuleOnlyWhenTheyMatch() throws Exception {
        // Tags a and b satisfy the rule [[a,b]] put on the first ad, c1, so c1 is served.
        pref("audience_targeting_tags", "a,b");
        launch(d -> d.getJSONObject("adlists").getJSONObject("1").getJSONArray("ads").getJSONObject(0)
                .put("tags", new JSONArray("[[\"a\",\"b\"]]")));
        ready("OPEN_SPLASH");
        assertEquals("c1", relaunch().interstitialAd.getCampaignId());
        shown.pause().stop().destroy();
        next(CEStreamActivity.class);

        pref("audience_targeting_tags", "a");
        // With tag a alone the rule no longer holds. The cover finds no ad to show and goes
        // straight on to the stream.
        Robolectric.buildActivity(CEInterstitialActivity.class).setup();
        next(CEStreamActivity.class); // c1, preloaded, is kept back
        ready("OPEN_SPLASH");
        // Once OPEN_SPLASH is ready again, the next relaunch must get c2 instead of the held-back
        // c1.
        assertEquals("c2", relaunch().interstitialAd.getCampaignId());
    }
}
