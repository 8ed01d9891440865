/*
 * Runs the demo app end to end under Robolectric as a scripted user session and prints what each
 * screen shows. run() first copies every demo.* system property into the appdemo_preferences file.
 * It then builds the launcher activity and loops: it advances the main looper, picks up any
 * activity started by the application or by the current activity, builds that activity and stops
 * the previous one. A screen that starts nothing for 30 ticks is printed again and handed to
 * act(), which scrolls, taps or presses back. The shown set, filled by show(), ends the loop once
 * four distinct screens have appeared.
 */
package com.torrobex.crystalexpress.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.d.engine.AdManager;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The demo app's start, with Robolectric as the host: it builds BaseApplication from the
 * manifest, launches the launcher activity, runs the main looper and follows each activity the
 * app starts, printing each screen's views and texts and the interstitial callbacks, until the
 * cover, an interstitial, the stream and an article have been shown. It plays the user: a tap
 * on a news row, back from the article and back from the interstitial. The demo's preferences
 * come from -Ddemo.NAME=value (IS_TEST_MODE, audience_targeting_tags, IS_HANDLE_AD_URL_LOADING,
 * VIDEO_AUTO_REPEAT, INTERSTITIAL_AUTO_CLOSE_WHEN_ENGAGE). It needs the stand-in ad server
 * (README). Run it with: mvn -q test -Dtest=DemoApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class DemoApp {
    /**
     * Screen labels in the order first shown. The loop stops when the size reaches 4, and showing
     * a screen again never grows it, so repeats cannot end the run early.
     */
    private final Set<String> shown = new LinkedHashSet<String>();
    /**
     * Counts act()'s scroll steps on the stream across calls. At 3, act() stops scrolling and
     * starts tapping.
     */
    private int scrolls;

    @Test
    public void run() throws Exception {
        // Preferences are written before the launcher activity is built, so the app can read them
        // from its very first screen.
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("appdemo_preferences", 0).edit();
        // Each demo.NAME property becomes preference NAME, with substring(5) dropping the
        // five-character prefix. For example, -Ddemo.IS_TEST_MODE=true stores the boolean
        // IS_TEST_MODE=true.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("demo.")) {
                String value = System.getProperty(name);
                // Only the exact strings true and false become booleans. Anything else, including
                // TRUE or an empty value, is stored as a string.
                if (value.equals("true") || value.equals("false")) {
                    prefs.putBoolean(name.substring(5), Boolean.parseBoolean(value));
                } else {
                    prefs.putString(name.substring(5), value);
                }
            }
        }
        // commit() writes synchronously, so the values are in place before any activity starts.
        prefs.commit();

        // The launcher intent is resolved from the manifest and is handed to the first activity as
        // its own intent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before show() prints them.
        ActivityController<? extends Activity> current = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        show(current.get());
        long idle = 0;
        // Each tick runs 100 ms of main-looper time plus a 20 ms real sleep, so 1200 ticks allow
        // about 120 s of looper time. The loop ends early once four screens have been shown.
        for (int tick = 0; tick < 1200 && shown.size() < 4; tick++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep gives work on other threads wall-clock time to post its results back
            // to the looper.
            Thread.sleep(20);
            // Activities started through the application context are checked first, then those
            // started by the current activity. At most one intent is taken per tick.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current.get()).getNextStartedActivity();
            }
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                List<InterstitialAd.__InterstitialAdListener> ads = AdManager.getInstance(current.get()).getListeners();
                // The wrapper is installed only when some listener is registered. Otherwise the
                // interstitial runs without its callbacks being printed.
                if (type == InterstitialAdActivity.class && !ads.isEmpty()) {
                    // The full-screen ad tells only the listener its show() registered last: listen in on it.
                    AdManager.getInstance(current.get()).registerListener(callbacks(ads.get(ads.size() - 1)));
                }
                // The new screen is fully set up before the old one is paused and stopped.
                ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
                // An activity that called finish(), such as the cover handing on to the stream, is
                // destroyed. One that did not is only stopped, as it would be under a screen
                // placed over it.
                if (current.get().isFinishing()) {
                    current.pause().stop().destroy();
                } else {
                    current.pause().stop();
                }
                current = started;
                show(current.get());
                // A new screen restarts the 30-tick wait before act() runs.
                idle = 0;
            } else if (++idle == 30) {
                System.out.println("-- " + current.get().getClass().getSimpleName() + " three seconds later");
                print(current.get().getWindow().getDecorView(), "  ");
                act(current.get());
                idle = 0;
            }
        }
        // This is printed whether or not all four screens were reached before the tick limit ran
        // out.
        System.out.println("Shown: " + shown);
    }

    /** What the user does on a screen that has stayed three seconds. */
    private void act(Activity activity) {
        // On the stream, the first three calls scroll and later calls tap. Each call makes exactly
        // one step and returns.
        if (activity instanceof CEStreamActivity) {
            AdapterView<?> list = find(activity.getWindow().getDecorView(), AdapterView.class);
            if (scrolls < 3 && list != null) {
                // Scrolls 0, 1 and 2 give rows 8, 13 and 18, moving five rows further down each
                // time.
                int row = 8 + 5 * scrolls++;
                System.out.println("> scroll to row " + row);
                list.setSelection(row);
                return;
            }
            // Taps the first row whose item is non-null; print() treats null items as ad rows, so
            // an ad at the top is skipped. If the list is missing or every item is null, nothing
            // is tapped and the screen is dumped again three seconds later.
            for (int position = 0; list != null && position < list.getCount(); position++) {
                if (list.getItemAtPosition(position) != null) {
                    System.out.println("> tap row " + position);
                    // A null view is passed, so the list's item-click listener receives the
                    // position as both position and id.
                    list.performItemClick(null, position, position);
                    return;
                }
            }
        } else if (activity instanceof CEContentActivity || activity instanceof InterstitialAdActivity) {
            // Back is the only action on an article or interstitial. Any other screen type is left
            // alone and simply re-printed every three seconds.
            System.out.println("> back");
            activity.onBackPressed();
        }
    }

    private void show(Activity activity) {
        String name = activity.getClass().getSimpleName();
        // Known activity class names map to the short labels that count toward the four. Any other
        // name is added as it is and also counts toward the total.
        shown.add(name.equals("CEInterstitialActivity") ? "cover" : name.equals("InterstitialAdActivity") ? "interstitial"
                : name.equals("CEStreamActivity") ? "stream" : name.equals("CEContentActivity") ? "article" : name);
        System.out.println("== " + name);
        // The dump runs right after setup and before the looper moves on, so content posted later
        // appears only in the three-seconds-later dump.
        print(activity.getWindow().getDecorView(), "  ");
    }

    private void print(View view, String indent) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // A text view shows its text only when non-empty. An image view only marks that a drawable
        // is set.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line.append(" [image]");
        }
        System.out.println(line);
        // Adapter views are not walked child by child. Their rows are listed by adapter position
        // instead.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child i is the row at the first visible position plus i. For example, with first
                // visible 8, child 2 is row 10.
                int position = list.getFirstVisiblePosition() + i;
                Object item = list.getItemAtPosition(position);
                // A null item at a position is printed as an ad, together with the view class of
                // that row.
                System.out.println(indent + "  row " + position + ": " + (item == null ? "[ad] " + list.getChildAt(i).getClass().getSimpleName() : item));
            }
        }
    }

    /**
     * Searches depth-first in pre-order, the root included, and returns the first view of the
     * type, or null when the tree has none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the listener in a proxy that prints each call and then passes it on, so the wrapped
     * listener still receives every callback.
     */
    private static InterstitialAd.__InterstitialAdListener callbacks(InterstitialAd.__InterstitialAdListener ad) {
        return (InterstitialAd.__InterstitialAdListener) Proxy.newProxyInstance(DemoApp.class.getClassLoader(),
                new Class<?>[]{InterstitialAd.__InterstitialAdListener.class}, (proxy, method, args) -> {
                    String call = method.getName();
                    // Object methods are answered by the proxy itself and are neither forwarded
                    // nor printed, so equality and hashing go by proxy identity.
                    if (call.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (call.equals("equals")) {
                        return proxy == args[0];
                    } else if (call.equals("toString")) {
                        return "demo callbacks";
                    }
                    if (args != null && args.length > 0) {
                        // Only the first argument is printed. An AdError shows as its error code;
                        // anything else goes through string concatenation, so null prints as null.
                        call += args[0] instanceof AdError ? " " + ((AdError) args[0]).getErrorCode() : " " + args[0];
                    }
                    System.out.println("* ad callback: " + call);
                    // The call is forwarded with the same arguments, and its return value is
                    // handed back to the caller.
                    return method.invoke(ad, args);
                });
    }
}
