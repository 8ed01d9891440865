/*
 * Checks AdConfig and the types it hands out. The endpoints come from the base URL in the test
 * application's manifest metadata. AppConfig is read from the app JSON and fills in defaults for
 * every field that is left out. AdFilter rules give per-placement preload counts and call limits.
 * The ad filter exists only after setAppConfig has run.
 */
package com.ads.sdk.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ad.stream.model.format.AdFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigTest {
    /**
     * Built fresh for each test method, because JUnit creates a new instance per test, so state
     * set by setAppConfig does not leak between tests.
     */
    private final AdConfig config = new AdConfig(RuntimeEnvironment.getApplication(), false);

    @Test
    public void endpointsDeriveFromTheManifestBaseUrl() {
        // The config and report endpoints are single-element arrays made by appending /config and
        // /report to the base URL.
        assertEquals("http://127.0.0.1:8000", config.getBaseUrl());
        assertArrayEquals(new String[]{"http://127.0.0.1:8000/config"}, config.getServerUrls());
        assertArrayEquals(new String[]{"http://127.0.0.1:8000/report"}, config.getReportUrls());
        assertNotNull(config.getUserAgent());
    }

    @Test
    public void appConfigReadsTheAppObjectWithDefaults() throws Exception {
        // There is no filter before any app config is set. After a config without a filter object
        // is set, a filter exists but is disabled.
        assertNull(config.getAdFilter());
        // Only the refresh interval, the splash timeout and a blocked format are given. Every
        // other getter below shows its default: update interval 60000, timeout 15000 for unlisted
        // kinds, a cache of 300 MiB, 1 tracking retry and no schedule. An explicit timeout of 0 is
        // kept and not replaced by the default.
        config.setAppConfig(new JSONObject("{\"refresh_interval\":5000,\"timeouts\":{\"splash\":0},"
                + "\"blocked_formats\":[\"SPLASH_IMAGE_GENERAL\"]}"));
        AppConfig app = config.getAppConfig();
        assertEquals(5000, app.getRefreshInterval());
        assertEquals(60000, app.getUpdateInterval());
        assertEquals(0, app.getTimeout("splash"));
        assertEquals(15000, app.getTimeout("banner"));
        assertEquals(300L * 1024 * 1024, app.getMaxCacheSize());
        assertEquals(1, app.getTrackingRetryCount());
        assertNull(app.getSchedule());
        assertTrue(app.isFormatBlocked(AdFormat.SPLASH_IMAGE_GENERAL));
        assertFalse(config.getAdFilter().isEnabled());
    }

    @Test
    public void filterRulesGiveLimitsByCallNumber() throws Exception {
        // Limits are indexed by call number. A limit without a weight gets weight 0, and an index
        // past the end of the list gives null. A placement with no rule, here "splash", still gets
        // a rule with max preload 1 and no limits.
        AdFilter filter = new AdFilter(new JSONObject("{\"enabled\":true,\"rules\":{\"feed\":"
                + "{\"max_preload\":3,\"limits\":[{\"count\":2,\"weight\":5},{\"count\":1}]}}}"));
        AdFilter.Rule rule = filter.getRule("feed");
        assertEquals(3, rule.getMaxPreloadCount());
        assertEquals(2, rule.getLimit(0).getCount());
        assertEquals(5, rule.getLimit(0).getWeight());
        assertEquals(0, rule.getLimit(1).getWeight());
        assertNull(rule.getLimit(2));
        AdFilter.Rule other = filter.getRule("splash");
        assertEquals(1, other.getMaxPreloadCount());
        assertNull(other.getLimit(0));
    }
}
