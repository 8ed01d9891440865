/*
 * Checks LayoutConfig's screen and card sizes in pixels under Robolectric display qualifiers. A
 * landscape screen is reported with portrait width and height, while LandscapeLayout keeps the
 * landscape orientation. ResourceLoader returns drawables for images shipped with the library and
 * null for names it lacks.
 */
package com.ads.sdk.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-hdpi")
    public void portraitSizesScaleFromTheShortSide() {
        LayoutConfig layout = LayoutConfig.getInstance(context);
        assertEquals(540, layout.getScreenWidth());
        assertEquals(960, layout.getScreenHeight());
        assertEquals(450, layout.getDimension(LayoutConfig.ConfigKey.CARD_BD_W));
        assertEquals(540, PortraitLayout.getInstance(context).getWidth());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeScreenIsTakenAsPortrait() {
        LayoutConfig layout = LayoutConfig.getInstance(context);
        assertEquals(1080, layout.getScreenWidth());
        assertEquals(1920, layout.getScreenHeight());
        assertEquals(900, layout.getDimension(LayoutConfig.ConfigKey.CARD_BD_W));
        assertEquals(1920, LandscapeLayout.getInstance(context).getWidth());
        assertEquals(1080, LandscapeLayout.getInstance(context).getHeight());
    }

    @Test
    public void loadsShippedImagesAndNullForOthers() {
        ResourceLoader loader = ResourceLoader.getInstance(context);
        assertNotNull(loader.getDrawable("btn_skip_nm.png"));
        // A nine-patch name loads in the same way as a plain image.
        assertNotNull(loader.getDrawable("shadow_left.9.png"));
        // An unknown name gives null rather than an exception.
        assertNull(loader.getDrawable("no_such_image.png"));
    }
}
