/*
 * Checks the throttle rule and the blocked-content rules. The throttle depends on the count passed
 * in and on whether the AdFilter is enabled. The content types blocked depend on the network type,
 * and containsType reports whether a slot has any asset of a blocked type.
 */
package com.ads.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.ads.sdk.config.AdFilter;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.asset.Asset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The prefetcher's throttle and blocked-content rules. */
@RunWith(RobolectricTestRunner.class)
public class CampaignUtilsTest {
    @Test
    public void throttlesOutsideSingleModeUnlessTheFilterIsEnabled() throws Exception {
        AdFilter off = new AdFilter(new JSONObject());
        // A count of 1 is never throttled here, while a count of 2 is throttled unless the filter
        // is enabled. The second argument is null in every case.
        assertTrue(CampaignUtils.isThrottled(2, null, off));
        assertFalse(CampaignUtils.isThrottled(1, null, off));
        assertFalse(CampaignUtils.isThrottled(2, null, new AdFilter(new JSONObject("{\"enabled\":true}"))));
    }

    @Test
    public void blocksVideoOnCellularAndVpaidElsewhereAndNothingOffline() throws Exception {
        AdFilter filter = new AdFilter(new JSONObject());
        // With a filter that sets nothing, mobile data blocks only video, Wi-Fi blocks only VPAID,
        // and a network type of -1 blocks nothing.
        List<Asset.ContentType> cellular = CampaignUtils.getBlockedTypes(filter, ConnectivityManager.TYPE_MOBILE);
        assertEquals(Collections.singletonList(Asset.ContentType.VIDEO), cellular);
        assertEquals(Collections.singletonList(Asset.ContentType.VPAID),
                CampaignUtils.getBlockedTypes(filter, ConnectivityManager.TYPE_WIFI));
        assertTrue(CampaignUtils.getBlockedTypes(filter, -1).isEmpty());

        AdSlot video = AdSlot.parse(new JSONObject("{\"key\":\"v\",\"assets\":{"
                + "\"image1\":{\"type\":\"IMAGE\",\"url\":\"http://h/v.jpg\"},\"video\":{\"type\":\"VIDEO\",\"url\":\"http://h/v.mp4\"}}}"));
        AdSlot image = AdSlot.parse(new JSONObject("{\"key\":\"i\",\"assets\":{"
                + "\"image1\":{\"type\":\"IMAGE\",\"url\":\"http://h/i.jpg\"}}}"));
        // The slot with a video asset contains a blocked type. The slot with only an image does
        // not.
        assertTrue(CampaignUtils.containsType(cellular, video));
        assertFalse(CampaignUtils.containsType(cellular, image));
    }
}
