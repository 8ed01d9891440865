package com.torrobex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;

import com.a.d.engine.AdManager;
import com.ad.stream.StreamViewHelper;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.ui.view.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;

/** Ads in pagers against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamAdsTest {
    private AdServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(0, new File("stubs/data"), null).start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(AdConfig.BASE_URL_KEY, server.getBaseUrl());
        field(AdManager.class, "instance").set(null, null);
        field(StreamViewHelper.class, "cache").set(null, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        I2WAPI.init(host, false, false);
        await(() -> AdManager.getInstance(host).getAppConfig() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void flipHelperFillsItsPlaceholderWhenThePagerSettles() throws Exception {
        FlipADHelper helper = new FlipADHelper(host, "CONTENT");
        helper.setActive();
        helper.onStart();
        await(() -> field(FlipADHelper.class, "cachedAd").get(helper) != null);

        AdView placeholder = helper.requestAD(2);
        assertSame(placeholder, helper.requestAD(2));
        assertFalse(placeholder.isLoaded());
        helper.onPageSelected(2);
        helper.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertTrue(placeholder.isLoaded());
        await(helper::isAvailableAttachToWindow);
    }
}
