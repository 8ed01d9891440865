/*
 * Runs ScheduledTask objects on a Handler's thread in order of scheduled time. enqueue adds a task
 * to a pending list under the lock and posts the dispatch runnable at once. That runnable merges
 * pending tasks into the time-ordered scheduled list, runs those that are due, and re-posts itself
 * for the earliest one left. flush instead runs every held task immediately, whatever its time.
 */
package com.a.d.engine;

import android.os.Handler;
import android.os.SystemClock;

import com.ads.sdk.tasks.ScheduledTask;

import java.util.LinkedList;
import java.util.ListIterator;

public class DelayedTaskQueue {
	
	private Handler handler = null;
	private LinkedList<ScheduledTask> pendingTasks = null;
	private LinkedList<ScheduledTask> scheduledTasks = null;
	/**
	 * Guards pendingTasks against concurrent enqueue; dispatch and flush also hold it while they
	 * touch the scheduled list.
	 */
	private Object lock = new Object();
	
	public DelayedTaskQueue(Handler handler) {
		pendingTasks = new LinkedList<ScheduledTask>();
		scheduledTasks = new LinkedList<ScheduledTask>();
		this.handler = handler;
	}
	
	private void scheduleDelayed(long interval) {
		if (handler != null) {
			// Removing first keeps at most one dispatch queued, so a later call replaces an
			// earlier delay instead of adding a second run.
			handler.removeCallbacks(dispatchTask);
			handler.postDelayed(dispatchTask, interval);
		}
	}
	
	private void runAndClear(LinkedList<ScheduledTask> tasks) {
		if (tasks == null) {
			return;
		}
		
		// Unlike runDue, an exception from a task here is not caught: it reaches flush's caller
		// and the list is not cleared.
		for (ScheduledTask task:tasks) {
			task.run();
		}
		
		tasks.clear();
	}
	
	private void runDue(LinkedList<ScheduledTask> tasks, long snapshot) {
		
		this.mergeSorted(tasks);
		
		LinkedList<ScheduledTask> dueTasks = new LinkedList<ScheduledTask>();
		// The list is sorted by time, so the scan stops at the first task not yet due; all due
		// tasks are moved out before any of them runs.
		while (tasks.size() > 0 && tasks.getFirst().isDue(snapshot)) {
			dueTasks.add(tasks.removeFirst());
		}
		
		for (ScheduledTask task:dueTasks) {
			try {
				task.run();
			} catch(Exception exception) {
				
			}
		}
	}
	
	private LinkedList<ScheduledTask> swapPending() {
		LinkedList<ScheduledTask> ret = null;
		
		synchronized (lock) {
			// Hands back the current list and installs a fresh one, so enqueue can keep adding
			// while the old batch is merged.
			ret = pendingTasks;
			pendingTasks = new LinkedList<ScheduledTask>();
		}
		
		return ret;
	}

	// Moves pending tasks into the list, replacing tasks with the same key and keeping it ordered by scheduled time.
	private void mergeSorted(LinkedList<ScheduledTask> tasks) {
		boolean inserted = false;
		ListIterator<ScheduledTask> iter = this.swapPending().listIterator(0);
		while (iter.hasNext()) {
			ScheduledTask task = iter.next();
			
			ListIterator<ScheduledTask> scanner = tasks.listIterator(0);
			while (scanner.hasNext()) {
				ScheduledTask nextUp = scanner.next();
				if (nextUp.getKey().equals(task.getKey())) {
					scanner.remove();
					break;
				}
			}
			
			scanner = tasks.listIterator(0);
			while (scanner.hasNext()) {
				ScheduledTask nextUp = scanner.next();
				// The strict comparison puts a new task after existing ones with the same time:
				// with times 5, 10, 10, 20, a new 10 stops at 20 (index 3) and is added at index
				// 3, just before it.
				if (nextUp.getScheduledTime() > task.getScheduledTime()) {
					inserted = true;
					break;
				}
			}
			
			if (!inserted) {
				tasks.addLast(task);
			} else {
				int insertLoc = scanner.previousIndex();
				if (insertLoc == -1) {
					tasks.addFirst(task);
				} else {
					tasks.add(insertLoc, task);
				}
				inserted = false;
			}
		}
	}
	
	private Runnable dispatchTask = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				long now = SystemClock.elapsedRealtime();
				
				runDue(scheduledTasks, now);
				if (scheduledTasks.size() != 0) {
					ScheduledTask nextUp = scheduledTasks.get(0);
					// The delay is measured on the elapsedRealtime clock; an overdue task gives a
					// negative value, which is clamped to 0 so the dispatch runs at once.
					long interval = nextUp.getScheduledTime() - SystemClock.elapsedRealtime();
					interval = (interval < 0) ? 0 : interval;
					scheduleDelayed(interval);
				}

			}
		}
	};
	
	public void flush() {
		synchronized (lock) {
			runAndClear(pendingTasks);
			runAndClear(scheduledTasks);
		}
	}

	public void enqueue(ScheduledTask task) {
		if (task != null) {
			synchronized (lock) {
				pendingTasks.add(task);
				scheduleDelayed(0);
			}
		}
	}
	
}
