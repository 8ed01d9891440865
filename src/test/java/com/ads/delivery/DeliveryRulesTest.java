/*
 * Checks the rules that decide whether an ad may be delivered: frequency caps kept in CapStorage
 * and enforced by FrequencyCapManager, schedules built from JSON and matched by AdDeliveryHelper,
 * placement checks and tag matching. The cap tests seed storage with saveCapState first, then
 * build a manager and call load, because the manager only learns the windows that are already in
 * storage. A second manager loaded from the same storage shows that recorded impressions are
 * written through. The schedule tests parse AdSlot.Schedule objects and call the static helpers
 * directly, with fixed instants in milliseconds.
 */
package com.ads.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.macros.store.CapStorage;
import com.ads.sdk.model.AdSlot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeliveryRulesTest {
    @Test
    public void capsALabelWithinItsWindowAndFreesItAfter() {
        CapStorage storage = new CapStorage(RuntimeEnvironment.getApplication());
        // Seeds a 60-second window for "lbl" that starts at 0, has 0 impressions and a cap of 2.
        // "unknown" is never seeded, so it has no window and must never count as capped.
        storage.saveCapState("lbl", 60, 0L, 0, 2);
        FrequencyCapManager caps = new FrequencyCapManager(storage);
        caps.load();
        Set<String> labels = new HashSet<>(Arrays.asList("lbl", "unknown"));
        long t0 = 1_000_000L;

        // One impression out of a cap of 2 leaves the label free. The second impression, 1000 ms
        // later, reaches the cap.
        caps.recordImpression(1, labels, t0);
        assertFalse(caps.isLabelCapped("lbl", t0 + 1));
        caps.recordImpression(1, labels, t0 + 1000);
        assertTrue(caps.isLabelCapped("lbl", t0 + 59_999));
        // The window is counted from the first impression at t0, so it ends exactly at t0 +
        // 60_000. At that instant the label is free again, and one millisecond earlier it is still
        // capped.
        assertFalse(caps.isLabelCapped("lbl", t0 + 60_000));
        assertFalse(caps.isLabelCapped("unknown", t0 + 1));

        // A fresh manager loaded from the same storage still sees the cap, so recordImpression
        // must persist the count and the window start.
        FrequencyCapManager reloaded = new FrequencyCapManager(storage);
        reloaded.load();
        assertTrue(reloaded.isLabelCapped("lbl", t0 + 59_999));

        // An impression at t0 + 61_000 falls outside the old window, so a new window starts there
        // with a count of 1. Storage shows exactly that: 1 impression, windowStart t0 + 61_000.
        caps.recordImpression(1, labels, t0 + 61_000);
        assertFalse(caps.isLabelCapped("lbl", t0 + 61_001));
        CapStorage.CapConfig stored = storage.getCapConfigs().get(0);
        assertEquals(1, stored.impressions);
        assertEquals(t0 + 61_000, stored.windowStart);
    }

    /**
     * Parses a schedule from raw JSON so that each case below states its rules inline.
     */
    private static AdSlot.Schedule schedule(String json) throws Exception {
        return AdSlot.Schedule.parse(new JSONObject(json));
    }

    @Test
    public void scheduleAcceptsIncludedValuesOrThoseNotExcluded() throws Exception {
        // A null schedule rejects every value, while an empty schedule accepts every value.
        assertFalse(AdDeliveryHelper.isValueInSchedule(null, 1));
        assertTrue(AdDeliveryHelper.isValueInSchedule(schedule("{}"), 1));
        // When include is present it decides on its own: 1 passes even though exclude also lists
        // it, and 2 fails because include lacks it. Exclude is used only when there is no include
        // list.
        AdSlot.Schedule both = schedule("{\"include\":[1],\"exclude\":[1,3]}");
        assertTrue(AdDeliveryHelper.isValueInSchedule(both, 1));
        assertFalse(AdDeliveryHelper.isValueInSchedule(both, 2));
        AdSlot.Schedule exclude = schedule("{\"exclude\":[3]}");
        assertFalse(AdDeliveryHelper.isValueInSchedule(exclude, 3));
        assertTrue(AdDeliveryHelper.isValueInSchedule(exclude, 4));

        // The slot's delivery_setting object acts as the placement schedule, so only placement 5
        // passes.
        AdSlot slot = AdSlot.parse(new JSONObject("{\"key\":\"c\",\"delivery_setting\":{\"include\":[5]}}"));
        assertTrue(AdDeliveryHelper.isPlacementAllowed(slot, 5));
        assertFalse(AdDeliveryHelper.isPlacementAllowed(slot, 6));
        // Writing enabled=false into the live JSON blocks even an included placement, so
        // isPlacementAllowed reads the JSON at call time.
        slot.getJson().put("enabled", false);
        assertFalse(AdDeliveryHelper.isPlacementAllowed(slot, 5));
    }

    @Test
    public void scheduleMatchesHoursAtTheTimezoneOffsetWithinItsDates() throws Exception {
        long now = 1704270600000L; // 2024-01-03 08:30 GMT, 10:30 at offset +2
        // The date range includes start_time and excludes end_time. Both ends are checked at now -
        // 1 and now + 60_000.
        AdSlot.Schedule hours = schedule("{\"hours\":[10],\"timezone_offset\":2,\"start_time\":" + now
                + ",\"end_time\":" + (now + 60_000) + "}");
        assertTrue(AdDeliveryHelper.isInSchedule(hours, now));
        assertFalse(AdDeliveryHelper.isInSchedule(hours, now - 1));
        assertFalse(AdDeliveryHelper.isInSchedule(hours, now + 60_000));
        // Hours are compared after the offset is applied, so GMT hour 8 becomes hour 10 and hour 8
        // no longer matches. Without timezone_offset the hour is taken at GMT.
        assertFalse(AdDeliveryHelper.isInSchedule(schedule("{\"hours\":[8],\"timezone_offset\":2}"), now));
        assertTrue(AdDeliveryHelper.isInSchedule(schedule("{\"hours\":[8]}"), now));
        assertFalse(AdDeliveryHelper.isInSchedule(null, now));
    }

    @Test
    public void capsEachWindowOfALabel() {
        CapStorage storage = new CapStorage(RuntimeEnvironment.getApplication());
        // The same label holds two windows, 60 s with cap 1 and 3600 s with cap 2. Each is stored
        // separately because states are keyed by label and window together.
        storage.saveCapState("two", 60, 0L, 0, 1);
        storage.saveCapState("two", 3600, 0L, 0, 2);
        FrequencyCapManager caps = new FrequencyCapManager(storage);
        caps.load();
        Set<String> labels = new HashSet<>(Arrays.asList("two"));
        long t0 = 1_000_000L;
        // One impression fills the 60-second window, whose cap is 1.
        caps.recordImpression(1, labels, t0);
        assertTrue(caps.isLabelCapped("two", t0 + 1));
        // By t0 + 61_000 the short window has reopened, but the hour window now holds 2 of its 2.
        // The label therefore stays capped, because it is capped while any one of its windows is
        // full.
        caps.recordImpression(1, labels, t0 + 61_000);
        assertTrue(caps.isLabelCapped("two", t0 + 122_001));
    }

    @Test
    public void scheduleCountsDaysFromSundayInAnyLocale() throws Exception {
        // Day numbers run from 0 = Sunday. The defaults switch between a Monday-first locale and a
        // Sunday-first one to show that numbering does not follow the locale's first day of week.
        // The default locale is restored in finally so other tests are unaffected.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            long wednesday = 1704270600000L; // 2024-01-03 08:30 GMT
            assertTrue(AdDeliveryHelper.isInSchedule(schedule("{\"days\":[3],\"timezone_offset\":2}"), wednesday));
            Locale.setDefault(Locale.US);
            long saturday = 1704583800000L; // 2024-01-06 23:30 GMT, Sunday 01:30 at offset +2
            assertTrue(AdDeliveryHelper.isInSchedule(schedule("{\"days\":[0],\"timezone_offset\":2}"), saturday));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void tagListsAreOredAndTheirTagsAnded() throws Exception {
        // Each inner list must be matched in full, and any one inner list is enough. So {a} fails,
        // while {a,b} and {c} pass. An empty config matches even an empty tag set.
        AdSlot.TagConfig config = AdSlot.TagConfig.parse(new JSONObject("{\"tags\":[[\"a\",\"b\"],[\"c\"]]}"));
        assertFalse(AdDeliveryHelper.matchesTags(config, new HashSet<>(Arrays.asList("a"))));
        assertTrue(AdDeliveryHelper.matchesTags(config, new HashSet<>(Arrays.asList("a", "b"))));
        assertTrue(AdDeliveryHelper.matchesTags(config, new HashSet<>(Arrays.asList("c"))));
        assertTrue(AdDeliveryHelper.matchesTags(AdSlot.TagConfig.parse(new JSONObject()), new HashSet<>()));
    }
}
