/*
 * Defines the timing and identity a queued Runnable must supply. getKey and getScheduledTime only
 * forward to getTag and getDeadline, so subclasses define those two and the tag doubles as the
 * key.
 */
package com.ads.sdk.tasks;

/**
 * A task for DelayedTaskQueue: it runs once its deadline (on the elapsedRealtime clock) is due,
 * and a newer task with the same tag replaces an older one still queued.
 */
public abstract class ScheduledTask implements Runnable {
    public abstract boolean isDue(long now);

    public abstract long getDeadline();

    public abstract String getTag();

    public String getKey() {
        return getTag();
    }

    public long getScheduledTime() {
        return getDeadline();
    }
}
