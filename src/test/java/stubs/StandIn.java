package stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.a.d.engine.AdManager;
import com.ads.sdk.config.AdConfig;
import com.ads.util.FileStorage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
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

    /** The same, serving the data folder given. */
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

    /** Waits for the condition, running the main looper in 50 ms steps of its clock. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertTrue(condition.call());
    }
}
