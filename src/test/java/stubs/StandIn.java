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
import java.nio.charset.StandardCharsets;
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

    /** The same on a data folder of the test's own (see data). */
    public static AdServer start(File dataDir) throws Exception {
        AdServer server = new AdServer(0, dataDir, null).start();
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

    /** A change to the stand-in's data: the serving config ("config") and the ad lists ("adlists"). */
    public interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /**
     * Writes dir's ads.json (the stand-in's own the first time) with its data changed, beside the
     * stand-in's assets. The stand-in reads the file again on each request.
     */
    public static File data(File dir, Edit edit) throws Exception {
        File ads = new File(dir, "ads.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                (ads.exists() ? ads : new File("stubs/data/ads.json")).toPath()), StandardCharsets.UTF_8));
        edit.apply(data);
        Files.write(ads.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        File assets = new File(dir, "assets");
        if (!assets.exists()) {
            Files.createSymbolicLink(assets.toPath(), new File("stubs/data/assets").getAbsoluteFile().toPath());
        }
        return dir;
    }

    /** The edit that gives every ad of the group the format and assets given. */
    public static Edit group(String group, String format, JSONObject assets) {
        return data -> {
            JSONArray ads = data.getJSONObject("adlists").getJSONObject("1").getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                if (ads.getJSONObject(i).getJSONArray("placements").getString(0).equals(group)) {
                    ads.getJSONObject(i).put("format", format).put("assets", assets);
                }
            }
        };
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
