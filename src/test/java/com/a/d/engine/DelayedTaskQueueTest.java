/*
 * Checks that DelayedTaskQueue, posting to a Handler on the main looper, runs each task only once
 * the shadow clock passes its deadline, in deadline order. A task enqueued later with the same tag
 * replaces the earlier one. ShadowLooper moves the clock forward, and the ran list records which
 * tasks ran and in what order.
 */
package com.a.d.engine;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ads.sdk.tasks.ScheduledTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DelayedTaskQueueTest {
    /**
     * Filled by the tasks' run methods in the order the queue runs them; the assertions compare
     * against it.
     */
    private final List<String> ran = new ArrayList<String>();

    /**
     * The deadline is fixed when the task is built, as elapsedRealtime plus delay. isDue and
     * getDeadline both read that value. The tag acts as the key for replacement, and the name
     * shows which of two same-tag tasks ran.
     */
    private ScheduledTask task(final String tag, final String name, long delay) {
        final long deadline = SystemClock.elapsedRealtime() + delay;
        return new ScheduledTask() {
            @Override
            public void run() {
                ran.add(name);
            }

            @Override
            public boolean isDue(long now) {
                return now >= deadline;
            }

            @Override
            public long getDeadline() {
                return deadline;
            }

            @Override
            public String getTag() {
                return tag;
            }
        };
    }

    @Test
    public void runsTasksInDeadlineOrderOncePerKey() {
        DelayedTaskQueue queue = new DelayedTaskQueue(new Handler(Looper.getMainLooper()));
        queue.enqueue(task("c", "c", 300));
        queue.enqueue(task("a", "a-old", 100));
        queue.enqueue(task("b", "b", 200));
        // Same tag "a" and same 100 ms delay as "a-old". The test expects only "a-new" to run, so
        // the later enqueue must replace the earlier one rather than add to it.
        queue.enqueue(task("a", "a-new", 100));

        // Idling without moving the clock reaches no deadline, so nothing runs yet.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ran.size());
        // Moving 150 ms passes only the 100 ms deadline.
        ShadowLooper.idleMainLooper(150, MILLISECONDS);
        assertEquals(List.of("a-new"), ran);
        // The clock now stands at 350 ms, past 200 and 300, so "b" runs and then "c", in deadline
        // order.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(List.of("a-new", "b", "c"), ran);
    }
}
