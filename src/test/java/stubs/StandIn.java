package stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.a.d.engine.AdManager;
import com.ads.sdk.config.AdConfig;
import com.ads.util.FileStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Test support: the stand-in ad server with the SDK pointed at it, and waiting for the SDK. */
public final class StandIn {
    private StandIn() {
    }

    /**
     * Starts the stand-in on a free loopback port and points the manifest's setting at it. The
     * facade and the file storage are one per process, so they start anew for each test.
     */
    public static AdServer start() throws Exception {
        return start(new File("stubs/data"));
    }

    /** The same, serving the ads.json and assets/ of the given folder. */
    public static AdServer start(File data) throws Exception {
        AdServer server = new AdServer(0, data, null).start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(AdConfig.BASE_URL_KEY, server.getBaseUrl());
        for (Class<?> single : new Class<?>[]{AdManager.class, FileStorage.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return server;
    }

    /** A copy of stubs/data in a new folder where every ad of the group has the format and assets given. */
    public static File data(String group, String format, JSONObject assets) throws Exception {
        File dir = Files.createTempDirectory("ads").toFile();
        new File(dir, "assets").mkdir();
        for (File asset : new File("stubs/data/assets").listFiles()) {
            Files.copy(asset.toPath(), new File(dir, "assets/" + asset.getName()).toPath());
        }
        JSONObject all = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/ads.json").toPath()), "UTF-8"));
        JSONArray ads = all.getJSONObject("adlists").getJSONObject("1").getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getJSONArray("placements").getString(0).equals(group)) {
                ads.getJSONObject(i).put("format", format).put("assets", assets);
            }
        }
        Files.write(new File(dir, "ads.json").toPath(), all.toString().getBytes("UTF-8"));
        return dir;
    }

    /** Waits for the condition, running the main looper in 50 ms steps of its clock. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertTrue(condition.call());
    }
}
