package com.a.d.p.c.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.imagecache.VastTracker;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.util.FileStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;
import stubs.StandIn;

/** The video views as AdPlayerFactory builds them, playing a slot's video under the MediaPlayer shadow. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdViewsTest {
    private AdServer server;
    private Activity host;
    private final List<String> events = new ArrayList<String>();
    private final AdFactory.AdEventListener listener = (AdFactory.AdEventListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{AdFactory.AdEventListener.class}, (proxy, method, args) -> {
                events.add(method.getName() + (method.getName().equals("onVastVideoProgress") ? " " + args[0] : ""));
                return null;
            });

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 300 && AdManager.getInstance(host).getAppConfig() == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The file store keeps the folder of the test that first asked; it goes with this test.
        Field storage = FileStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
    }

    /** A slot of the format with a 4 s video (its file downloaded) and a progress post at 1 s. */
    private AdSlot slot(String format) throws Exception {
        AdSlot slot = AdSlot.parse(new JSONObject("{\"key\":\"v1\",\"id\":9,\"format\":\"" + format + "\","
                + "\"assets\":{\"video\":{\"type\":\"VIDEO\",\"url\":\"http://h/a/v1_video.mp4\",\"size\":4,"
                + "\"duration\":4000,\"width\":640,\"height\":360}},"
                + "\"actions\":{\"*\":{\"PROGRESS\":{\"action\":\"TRACKING\",\"value\":[],"
                + "\"posts\":[{\"offset\":1000,\"url\":\"http://t/p1\"}]}}}}"));
        String path = FileStorage.getInstance(host).getRootPath() + "v1_video.mp4";
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 0});
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        return slot;
    }

    private void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private List<String> vastEvents() {
        List<String> vast = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith("onVast")) {
                vast.add(event);
            }
        }
        return vast;
    }

    /** Builds the card for a CARD_VIDEO slot, lays it out, attaches it and gives its texture a first frame. */
    private CardVideoView playCard() throws Exception {
        AdSlot slot = slot("CARD_VIDEO_GENERAL");
        CardVideoView card = (CardVideoView) AdPlayerFactory.forFormat(slot.getFormat())
                .createAd(host, AdType.STREAM, slot, listener);
        card.attachWithOptions(new RelativeLayout(host), 720, true);
        card.attachView();
        TextureView.SurfaceTextureListener texture = card.textureView.getSurfaceTextureListener();
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.onSurfaceTextureAvailable(surface, 640, 360);
        run(100);
        texture.onSurfaceTextureUpdated(surface);
        run(100);
        return card;
    }

    @Test
    public void cardVideoPlaysToTheEndWithStartQuartilesAndComplete() throws Exception {
        playCard();
        run(4500);

        assertTrue(events.toString(), events.indexOf("onStart") < events.indexOf("onVideoStart"));
        assertEquals("[onVastVideoStart, onVastVideoFirstQuartile, onVastVideoProgress [http://t/p1],"
                + " onVastVideoMidpoint, onVastVideoThirdQuartile, onVastVideoComplete]", vastEvents().toString());
        assertTrue(events.toString(), events.contains("onVideoProgress"));
    }

    @Test
    public void soundToggleReportsUnmuteThenMute() throws Exception {
        CardVideoView card = playCard();
        events.clear();

        card.extraView.performClick();
        assertFalse(AdManager.getInstance(host).getPlayerController().isMuted());
        card.extraView.performClick();
        assertTrue(AdManager.getInstance(host).getPlayerController().isMuted());

        assertEquals("[onUnmute, onMute]", events.toString());
    }

    @Test
    public void vastTrackerFiresAProgressUrlOnceItsOffsetIsReached() throws Exception {
        VastTracker tracker = VastTracker.create(slot("CARD_VIDEO_GENERAL"), listener, false);

        tracker.onVolume(999);
        assertEquals("[]", events.toString());
        tracker.onVolume(1000);
        tracker.onVolume(1000);
        assertEquals("[onVastVideoProgress [http://t/p1]]", events.toString());
    }

    private InstallVideoAdView installView() throws Exception {
        AdSlot slot = slot("SPLASH2_VIDEO_APPINSTALL_L");
        InstallVideoAdView view = (InstallVideoAdView) AdPlayerFactory.forFormat(slot.getFormat())
                .createAd(host, AdType.SPLASH, slot, listener);
        view.attachToLayout(new RelativeLayout(host));
        return view;
    }

    @Test
    public void installVideoStartsWhenReadyAndPlaysOnceToTheEnd() throws Exception {
        InstallVideoAdView view = installView();
        view.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        run(4500);

        assertTrue(events.toString(), events.indexOf("onVideoStart") < events.indexOf("onVideoProgress"));
        assertTrue(events.toString(), events.indexOf("onVastVideoComplete") < events.indexOf("onVideoEnd"));
        assertEquals(1, events.stream().filter("onVastVideoStart"::equals).count());
        assertFalse(view.playing);
    }

    @Test
    public void installButtonReportsTheClickOfTheSlotsAction() throws Exception {
        InstallVideoAdView view = installView();
        events.clear();

        view.installButton.performClick();

        assertEquals("[onClick]", events.toString());
    }

    @Test
    public void aResumeWhileThePlayerPreparesPlaysOncePrepared() throws Exception {
        slot("CARD_VIDEO_GENERAL");
        com.a.d.engine.PlayerController player = AdManager.getInstance(host).getPlayerController();
        player.playSurface(null, "v1", null, 1f, FileStorage.getInstance(host).getRootPath() + "v1_video.mp4",
                false, 0, null, null, null, null);
        player.pauseIfCurrent("v1");
        player.resumeIfCurrent("v1");
        run(100);
        assertTrue(player.isPlaying("v1"));
    }
}
