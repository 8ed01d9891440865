/*
 * Parses a complete campaign profile into AdSlot and checks each parsed part: format, billing
 * type, options, status, image and video assets, and actions. toString writes out the slot's live
 * JSON, so changes made to getJson survive a reparse. The tests also check that name parsing
 * ignores the default locale and that a profile without a key is rejected.
 */
package com.ads.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ad.stream.model.format.AdFormat;
import com.ad.stream.model.option.AdOption;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.VideoAsset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdSlotTest {
    /**
     * The format name is lower case and contains "i", which the Turkish-locale test relies on.
     * Both asset URLs are remote http links.
     */
    private static final String PROFILE = "{\"key\":\"c1\",\"id\":7,\"format\":\"card_image_general\","
            + "\"ad_type\":\"CPD\",\"placements\":[\"splash\"],\"effect_setting\":{\"dismiss_time\":5000},"
            + "\"assets\":{\"image1\":{\"type\":\"IMAGE\",\"url\":\"http://h/a/c1_image1.jpg\",\"size\":10,\"width\":2,\"height\":3},"
            + "\"video\":{\"type\":\"VIDEO\",\"url\":\"http://h/a/c1_video.mp4\",\"size\":20,\"duration\":15000}},"
            + "\"actions\":{\"*\":{\"CLICK\":{\"action\":\"REDIRECT\",\"value\":\"http://h/land\"}}}}";

    @Test
    public void parsesProfileAndWritesItBack() throws Exception {
        AdSlot slot = AdSlot.parse(new JSONObject(PROFILE));

        assertEquals(AdFormat.CARD_IMAGE_GENERAL, slot.getFormat());
        assertEquals(BillingType.CPD, slot.getBillingType());
        assertEquals(5000.0, slot.getOption(AdOption.DISMISS_TIME), 0);
        // A freshly parsed slot whose assets are still remote starts out needing its creative.
        assertEquals(AdSlot.AdStatus.NEED_CREATIVE, slot.getStatus());
        ImageAsset image = (ImageAsset) slot.getAsset(AssetType.IMAGE1);
        // The asset file name is the last path segment of its URL.
        assertEquals("c1_image1.jpg", image.getFileName());
        assertTrue(image.isRemote());
        assertEquals(15000, ((VideoAsset) slot.getAsset(AssetType.VIDEO)).getDuration());

        // A change to the live JSON, as the video-cover step makes, shows in the text written back.
        JSONObject cover = new JSONObject("{\"type\":\"IMAGE\",\"url\":\"file:///d/c1_video.jpg\",\"size\":-1}");
        slot.getJson().getJSONObject("assets").put("cover", cover);
        // The profile is reparsed from the text of the first slot, so the cover added to the live
        // JSON must appear in that text.
        AdSlot again = AdSlot.parse(new JSONObject(slot.toString()));

        assertEquals("c1", again.getKey());
        assertEquals("c1_video.jpg", ((ImageAsset) again.getAsset(AssetType.COVER)).getFileName());
        // The actions object comes back inside the payload exactly as it was given.
        assertEquals("http://h/land", again.getPayload().getJSONObject("actions")
                .getJSONObject("*").getJSONObject("CLICK").getString("value"));
    }

    @Test
    public void namesParseInATurkishLocaleAndANullFormatIsUnknown() throws Exception {
        // A null format name maps to UNKNOWN instead of failing.
        assertEquals(AdFormat.UNKNOWN, AdFormat.parse(null));
        Locale locale = Locale.getDefault();
        try {
            // Upper-casing "card_image_general" or "image1" under Turkish rules yields a dotted
            // capital I. Parsing must still resolve the format, option and asset names.
            Locale.setDefault(new Locale("tr", "TR"));
            AdSlot slot = AdSlot.parse(new JSONObject(PROFILE));
            assertEquals(AdFormat.CARD_IMAGE_GENERAL, slot.getFormat());
            assertEquals(5000.0, slot.getOption(AdOption.DISMISS_TIME), 0);
            assertEquals("c1_image1.jpg", ((ImageAsset) slot.getAsset(AssetType.IMAGE1)).getFileName());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void profileWithoutKeyIsNotValid() throws Exception {
        // The key is required: a profile that has only an id parses to null.
        assertNull(AdSlot.parse(new JSONObject("{\"id\":7}")));
    }
}
