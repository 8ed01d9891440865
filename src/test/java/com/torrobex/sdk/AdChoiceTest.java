/*
 * Checks which splash campaign an OPEN_SPLASH InterstitialAd gets after the served ad list is
 * edited. start() writes the edited data, starts the server, inits I2WAPI on a bare activity and
 * waits for the app config. load() creates a fresh ad with a proxy listener and returns what the
 * first callback reports: the campaign id on onAdLoaded, or the error code on onError. showLast()
 * plays the latest loaded ad through to its impression, which the cap test needs before c1 is held
 * back.
 */
package com.torrobex.sdk;

import static stubs.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.a.d.engine.AdManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AdServer;
import stubs.StandIn;

/**
 * The delivery rules on the stand-in's splash ads c1 (priority 2) and c2 (priority 1): each keeps
 * c1 back when it doesn't hold, and c2 is served instead, by loadAd(ms) and loadAd() alike.
 */
@RunWith(RobolectricTestRunner.class)
public class AdChoiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private Activity host;
    private InterstitialAd last;
    private List<String> calls;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the ad list under adlists.1, where index 0 is c1 and index 1 is c2 before any edit.
     */
    private static JSONArray ads(JSONObject data) throws Exception {
        return data.getJSONObject("adlists").getJSONObject("1").getJSONArray("ads");
    }

    private void start(StandIn.Edit edit) throws Exception {
        server = StandIn.start(StandIn.data(folder.getRoot(), edit));
        // A plain activity hosts the SDK, and the intent that show() starts is read from its
        // queue.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        I2WAPI.init(host, false, false);
        await(() -> AdManager.getInstance(host).getAppConfig() != null);
    }

    /** Loads OPEN_SPLASH (timeout 0: loadAd()) and answers the campaign served, or the error code. */
    private String load(long timeout) throws Exception {
        InterstitialAd ad = new InterstitialAd(host, "OPEN_SPLASH");
        List<String> heard = new ArrayList<String>();
        ad.setAdListener((InterstitialAd.InterstitialAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InterstitialAd.InterstitialAdListener.class}, (proxy, method, args) -> {
                    // onError reports the AdError from its second argument. onAdLoaded records the
                    // ad's campaign id, and any other callback records its name.
                    heard.add(method.getName().equals("onError") ? "" + ((AdError) args[1]).getErrorCode()
                            : method.getName().equals("onAdLoaded") ? ad.getCampaignId() : method.getName());
                    return null;
                }));
        // Stored so showLast() acts on this ad and waits on its callbacks.
        last = ad;
        calls = heard;
        // A timeout of 0 chooses the no-argument loadAd().
        if (timeout == 0) {
            ad.loadAd();
        } else {
            ad.loadAd(timeout);
        }
        await(() -> !heard.isEmpty());
        // Only the first callback decides the answer.
        return heard.get(0);
    }

    /** Shows the ad loaded last until its impression, and closes it. */
    private void showLast() throws Exception {
        last.show();
        // The intent started by show() is built into the full-screen activity.
        ActivityController<InterstitialAdActivity> full = Robolectric.buildActivity(InterstitialAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        await(() -> calls.contains("onAdImpression"));
        full.get().onBackPressed();
        full.pause().stop().destroy();
    }

    @Test
    public void servesAnAdWithTagsOnlyToMatchingTags() throws Exception {
        start(d -> ads(d).getJSONObject(0).put("tags", new JSONArray("[[\"a\",\"b\"]]")));
        I2WAPI.setAudienceTargetingTags(host, Arrays.asList("a", "b"));
        // With tags a and b both loaders get c1, since the tags satisfy c1's rule.
        assertEquals("c1", load(8000));
        assertEquals("c1", load(0));
        I2WAPI.setAudienceTargetingTags(host, Arrays.asList("a"));
        // Tag a alone does not satisfy the rule [[a,b]], so c1 is held back and c2 is served.
        assertEquals("c2", load(8000));
        assertEquals("c2", load(0));
    }

    @Test
    public void servesTheHighestPriorityWhateverTheListOrderAndNoRemovedAd() throws Exception {
        start(d -> {
            JSONObject c1 = ads(d).getJSONObject(0);
            // Swaps the two entries, so the list puts c2 first. Priority must still choose c1.
            ads(d).put(0, ads(d).getJSONObject(1)).put(1, c1);
        });
        assertEquals("c1", load(8000));
        assertEquals("c1", load(0));
        assertEquals("c1", load(8000)); // served when the ad list reload that loadAd() started has ended

        // Rewrites the data while the server runs. After the swap, index 1 holds c1, so this
        // removes c1 and the next loads must get c2.
        StandIn.data(folder.getRoot(), d -> ads(d).remove(1));
        assertEquals("c2", load(8000));
        assertEquals("c2", load(0));
    }

    @Test
    public void keepsBackAnAdOutsideItsSchedule() throws Exception {
        // c1's start_time is one day (86400000 ms) ahead, so it is not yet in its schedule.
        start(d -> ads(d).getJSONObject(0).put("delivery_setting", new JSONObject().put("start_time", System.currentTimeMillis() + 86400000L)));
        assertEquals("c2", load(8000));
        assertEquals("c2", load(0));
    }

    @Test
    public void keepsBackAnAdOverItsFrequencyCap() throws Exception {
        // The caps and cap_labels are set on c1. Each round loads c1 and shows it through to its
        // impression.
        start(d -> ads(d).getJSONObject(0).put("caps", new JSONObject("{\"lab\":{\"20\":2}}")).put("cap_labels", new JSONArray("[\"lab\"]")));
        for (int i = 0; i < 2; i++) {
            assertEquals("c1", load(8000));
            showLast();
        }
        // After two showings, AdManager must report c1 as unavailable for OPEN_SPLASH.
        assertFalse(AdManager.getInstance(host).isAdAvailable("OPEN_SPLASH", "c1"));
        assertEquals("c2", load(8000));
        assertEquals("c2", load(0));
    }
}
