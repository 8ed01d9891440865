/*
 * Checks that CapStorage round-trips campaign status rows and frequency-cap states whose keys
 * contain both apostrophes and double quotes. Saving the same key twice must replace the row
 * rather than add a second one. A cap state is removed only when both its label and its window
 * match.
 */
package com.ads.macros.store;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CapStorageTest {
    @Test
    public void savesAndReadsBackStatusWithQuotesInItsKey() {
        CapStorage storage = new CapStorage(RuntimeEnvironment.getApplication());
        storage.saveStatus("it's \"c1\"", 1, 0, 10L, 20L, 3, 2, -1);
        // The second save for the same campaign key replaces the first, leaving one row with the
        // later shown time of 30 and 4 impressions.
        storage.saveStatus("it's \"c1\"", 1, 1, 10L, 30L, 4, 2, -1);

        List<CapStorage.CampaignStatus> statuses = storage.getCampaignStatuses();
        assertEquals(1, statuses.size());
        assertEquals("it's \"c1\"", statuses.get(0).campaignId);
        assertEquals(30L, statuses.get(0).lastShownTime);
        assertEquals(4, statuses.get(0).impressions);
    }

    @Test
    public void savesAndRemovesCapStateWithQuotesInItsLabel() {
        CapStorage storage = new CapStorage(RuntimeEnvironment.getApplication());
        storage.saveCapState("o'clock \"x\"", 3600, 5L, 1, 3);
        // Two states share a label but differ in window length. Removing the 60-second one must
        // leave the 3600-second state with its own start of 5 and cap of 3.
        storage.saveCapState("o'clock \"x\"", 60, 6L, 2, 4);
        storage.removeCapState("o'clock \"x\"", 60);

        List<CapStorage.CapConfig> configs = storage.getCapConfigs();
        assertEquals(1, configs.size());
        assertEquals("o'clock \"x\"", configs.get(0).label);
        assertEquals(3600, configs.get(0).slidingWindow);
        assertEquals(5L, configs.get(0).windowStart);
        assertEquals(3, configs.get(0).cap);
    }
}
