/*
 * Checks that CampaignStore chooses, for one placement, the highest-priority campaign whose group
 * matches the placement's group and whose start and end times contain the moment passed to
 * pickCampaign. AdSettings maps the placement "home" to group "g1". loadCampaigns receives the
 * candidates before pickCampaign is asked.
 */
package com.a.d.engine;

import static org.junit.Assert.assertEquals;

import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSettings;
import com.ads.sdk.model.AdSlot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CampaignStoreTest {
    /**
     * Builds a campaign by parsing JSON through AdSlot.parse: one placement group in the
     * "placements" array, plus a priority and a start and end time.
     */
    private static AdSlot campaign(String key, String group, int priority, long start, long end) throws Exception {
        return AdSlot.parse(new JSONObject().put("key", key).put("placements", new org.json.JSONArray().put(group))
                .put("priority", priority).put("start_time", start).put("end_time", end));
    }

    @Test
    public void picksTheHighestPriorityCampaignOfThePlacementsGroupInsideItsWindow() throws Exception {
        AdSettings settings = new AdSettings(null, Collections.singletonMap("home",
                AdInfo.parse(new JSONObject("{\"placement\":\"home\",\"group\":\"g1\"}"))));
        CampaignStore store = new CampaignStore("s1");
        // Trace at time 500: "otherGroup" has the top priority, 9, but is in g2, and "ended" (8)
        // stops at 400. That leaves "low" (1) and "high" (5), so "high" is expected. "low" comes
        // first in the list, so input order cannot be what decides.
        store.loadCampaigns(Arrays.asList(
                campaign("low", "g1", 1, 0, 1000),
                campaign("otherGroup", "g2", 9, 0, 1000),
                campaign("ended", "g1", 8, 0, 400),
                campaign("high", "g1", 5, 0, 1000)), settings, null, null);

        // 500 lies inside the 0 to 1000 window of "low" and "high" but past the 400 end of
        // "ended".
        AdSlot picked = store.pickCampaign(500, "t", "home", 0, 0, 0, true, null, null,
                Collections.<String>emptyList(), null);

        assertEquals("high", picked.getKey());
    }
}
