/*
 * Builds video ad views through AdPlayerFactory and drives them the way the platform would. The
 * test calls their texture or surface callbacks by hand and advances the main looper in 10 ms
 * steps. ShadowMediaPlayer meanwhile plays a 4 s video registered for a file written into
 * FileStorage's root. The proxy listener records each call's name, so tests can assert the order
 * of start, quartile, progress, completion, mute and click events. setUp clears the AdManager
 * singleton and waits a bounded time for its app config. tearDown stops the server and clears the
 * FileStorage singleton.
 */
package com.a.d.p.c.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.imagecache.VastTracker;
import com.ads.sdk.config.AdConfig;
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
        // Waits at most 300 rounds, each 50 ms of looper time plus 20 ms of real sleep, stopping
        // once the config is present. If the config never arrives, the tests still go on.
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
        // The folders are made first in case the root does not exist yet. The four zero bytes only
        // have to exist, because addMediaInfo registers this file's data source with a 4000 ms
        // duration and a preparation delay of 0.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 0});
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        return slot;
    }

    /**
     * Advances the looper 10 ms at a time rather than in one jump, so callbacks posted during
     * playback run at their own times; run(4500) makes 450 steps.
     */
    private void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Keeps only the VAST callbacks, dropping the view events that come between them.
     */
    private List<String> vastEvents() {
        List<String> vast = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith("onVast")) {
                vast.add(event);
            }
        }
        return vast;
    }

    private CardVideoView playCard() throws Exception {
        return playCard(true);
    }

    /** Builds the card for a CARD_VIDEO slot, lays it out, attaches it and gives its texture a first frame. */
    private CardVideoView playCard(boolean autoRepeat) throws Exception {
        AdSlot slot = slot("CARD_VIDEO_GENERAL");
        CardVideoView card = (CardVideoView) AdPlayerFactory.forFormat(slot.getFormat())
                .createAd(host, AdType.STREAM, slot, listener);
        card.autoRepeat = autoRepeat;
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
        // 4500 ms passes the 4000 ms duration, so playback reaches its end.
        run(4500);

        assertTrue(events.toString(), events.indexOf("onStart") < events.indexOf("onVideoStart"));
        // Expected order over 4000 ms: start at 0, first quartile at 1000, then the progress post
        // also set at 1000, midpoint at 2000, third quartile at 3000, then completion.
        assertEquals("[onVastVideoStart, onVastVideoFirstQuartile, onVastVideoProgress [http://t/p1],"
                + " onVastVideoMidpoint, onVastVideoThirdQuartile, onVastVideoComplete]", vastEvents().toString());
        assertTrue(events.toString(), events.contains("onVideoProgress"));
    }

    @Test
    public void soundToggleReportsUnmuteThenMute() throws Exception {
        CardVideoView card = playCard();
        // Clears the playback events so that only the toggle's callbacks remain.
        events.clear();

        // The player starts muted. The first click on extraView unmutes it and the second mutes it
        // again, and each click emits the matching event.
        card.extraView.performClick();
        assertFalse(AdManager.getInstance(host).getPlayerController().isMuted());
        card.extraView.performClick();
        assertTrue(AdManager.getInstance(host).getPlayerController().isMuted());

        assertEquals("[onUnmute, onMute]", events.toString());
    }

    @Test
    public void vastTrackerFiresAProgressUrlOnceItsOffsetIsReached() throws Exception {
        // onVolume is given values around the post's 1000 offset: 999 fires nothing, the first
        // 1000 fires the post, and a second 1000 does not fire it again.
        VastTracker tracker = VastTracker.create(slot("CARD_VIDEO_GENERAL"), listener, false);

        tracker.onVolume(999);
        assertEquals("[]", events.toString());
        tracker.onVolume(1000);
        tracker.onVolume(1000);
        assertEquals("[onVastVideoProgress [http://t/p1]]", events.toString());
    }

    @Test
    public void cardVideoThatDoesNotRepeatReleasesThePlayerOnceFinished() throws Exception {
        CardVideoView card = playCard(false);
        // With autoRepeat false, once playback has passed the end the controller must no longer
        // hold this card's adKey as its current source.
        String key = card.adKey;
        run(4500);

        assertFalse(AdManager.getInstance(host).getPlayerController().isCurrentSource(key));
    }

    @Test
    public void cardVideoReleasesItsSurfaceAndTextureWhenTheTextureGoes() throws Exception {
        CardVideoView card = playCard();
        Surface surface = card.surface;

        // Returning true tells TextureView that the listener has released the texture. The Surface
        // the card made from it must no longer be valid.
        assertTrue(card.textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
        assertFalse(surface.isValid());
    }

    @Test
    public void cardVideoOfAVideoWithoutWidthHasABoundedHeight() throws Exception {
        // Rebuilds the slot with a video width of 0. Both the card's layout height and its player
        // container's height must then stay below 1000, and the layout height must not be
        // negative.
        AdSlot slot = AdSlot.parse(new JSONObject(slot("CARD_VIDEO_GENERAL").toString().replace("\"width\":640", "\"width\":0")));
        CardVideoView card = (CardVideoView) AdPlayerFactory.forFormat(slot.getFormat()).createAd(host, AdType.STREAM, slot, listener);
        card.attachWithOptions(new RelativeLayout(host), 720, true);

        assertTrue(card.getLayoutHeight() + "", card.getLayoutHeight() >= 0 && card.getLayoutHeight() < 1000);
        assertTrue(card.playerContainer.getLayoutParams().height < 1000);
    }

    /** A banner video with one end card shown from 1 s, attached and active. */
    private BannerVideoView banner() throws Exception {
        JSONObject json = new JSONObject(slot("BANNER_VIDEO_SYNCHCARD").toString());
        json.getJSONObject("assets").put("endcard1", new JSONObject().put("type", "IMAGE").put("url", "http://h/a/e1.png"));
        json.put("effect_setting", new JSONObject().put("presentation_time1", 1000));
        BannerVideoView view = (BannerVideoView) AdPlayerFactory.forFormat(com.ad.stream.model.format.AdFormat.BANNER_VIDEO_SYNCHCARD)
                .createAd(host, AdType.STREAM, AdSlot.parse(json), listener);
        RelativeLayout layout = new RelativeLayout(host);
        host.setContentView(layout);
        view.attachToLayout(layout);
        view.attachView();
        return view;
    }

    @Test
    public void bannerVideoFadesItsFirstEndCardInAtItsTime() throws Exception {
        BannerVideoView view = banner();
        View endCard = view.container.getChildAt(view.container.getChildCount() - 3); // before the frame and the video
        SurfaceTexture texture = new SurfaceTexture(0);
        // Texture at 200x112, first frame after 400 ms, then 2500 ms more: well past the 1000 ms
        // presentation time. The end card must end up visible at full alpha, within 0.01.
        view.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 200, 112);
        run(400);
        view.textureView.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
        run(2500);

        assertEquals(View.VISIBLE, endCard.getVisibility());
        assertEquals(1f, endCard.getAlpha(), 0.01f);
    }

    @Test
    public void bannerVideoOnASurfaceViewStartsPlaying() throws Exception {
        // A static flag sends the view down its SurfaceView path. The finally block restores it,
        // so later tests use TextureView again.
        AdConfig.useSurfaceView = true;
        try {
            // Answers with a 4000 ms duration for every data source, not only for the path
            // registered by slot.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
            BannerVideoView view = banner();
            SurfaceView surfaceView = (SurfaceView) view.container.getChildAt(view.container.getChildCount() - 1);
            Surface surface = new Surface(new SurfaceTexture(0));
            // The proxy holder returns the test's own Surface from getSurface and forwards every
            // other call to the SurfaceView's real holder.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(surfaceView.getHolder(), args));
            // Calls surfaceCreated on the first callback the view registered with the shadow's
            // fake holder, as the platform would once the surface exists.
            shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceCreated(holder);
            run(1000);

            assertTrue(view.playing);
        } finally {
            AdConfig.useSurfaceView = false;
        }
    }

    private InstallVideoAdView installView() throws Exception {
        // An install-video slot built as a SPLASH ad and attached to a RelativeLayout that is not
        // on screen.
        AdSlot slot = slot("SPLASH2_VIDEO_APPINSTALL_L");
        InstallVideoAdView view = (InstallVideoAdView) AdPlayerFactory.forFormat(slot.getFormat())
                .createAd(host, AdType.SPLASH, slot, listener);
        view.attachToLayout(new RelativeLayout(host));
        return view;
    }

    @Test
    public void installVideoStartsWhenReadyAndPlaysOnceToTheEnd() throws Exception {
        InstallVideoAdView view = installView();
        // Only an available texture is reported, with no update call, yet playback must still
        // start. 4500 ms then carries it past the end.
        view.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        run(4500);

        assertTrue(events.toString(), events.indexOf("onVideoStart") < events.indexOf("onVideoProgress"));
        assertTrue(events.toString(), events.indexOf("onVastVideoComplete") < events.indexOf("onVideoEnd"));
        // onVastVideoStart must fire exactly once and playing must be false at the end, so the
        // video does not loop.
        assertEquals(1, events.stream().filter("onVastVideoStart"::equals).count());
        assertFalse(view.playing);
    }

    @Test
    public void installButtonLiesOverTheVideo() throws Exception {
        InstallVideoAdView view = installView();
        ViewGroup layout = (ViewGroup) view.videoView.getParent();

        // A lower child index is drawn earlier, so the button, sitting after the video in the same
        // parent, is drawn over it.
        assertTrue(layout.indexOfChild(view.videoView) < layout.indexOfChild(view.installButton));
    }

    @Test
    public void installButtonReportsTheClickOfTheSlotsAction() throws Exception {
        InstallVideoAdView view = installView();
        events.clear();

        // A click on the install button must produce exactly one listener call, onClick.
        view.installButton.performClick();

        assertEquals("[onClick]", events.toString());
    }

    @Test
    public void aResumeWhileThePlayerPreparesPlaysOncePrepared() throws Exception {
        // Called only for its side effects: writing the video file and registering its 4000 ms
        // media info. The returned slot is not needed.
        slot("CARD_VIDEO_GENERAL");
        com.a.d.engine.PlayerController player = AdManager.getInstance(host).getPlayerController();
        // Starts the "v1" file without a surface, then pauses and resumes before the looper has
        // run. After 100 ms the resume must have taken effect and the key must be playing.
        player.playSurface(null, "v1", null, 1f, FileStorage.getInstance(host).getRootPath() + "v1_video.mp4",
                false, 0, null, null, null, null);
        player.pauseIfCurrent("v1");
        player.resumeIfCurrent("v1");
        run(100);
        assertTrue(player.isPlaying("v1"));
    }
}
