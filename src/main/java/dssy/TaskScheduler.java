/*
 * Holds one shared single-thread scheduled executor, created when the class loads and handed out
 * by instance.
 */
package dssy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The app's one scheduler for repeating tasks (the SMS-code countdowns). */
public final class TaskScheduler {
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "task-scheduler");
		// This is a daemon thread, so pending or repeating tasks never keep the process alive.
		// Tasks run one at a time on it.
		thread.setDaemon(true);
		return thread;
	});

	private TaskScheduler() {
	}

	public static ScheduledExecutorService instance() {
		return SCHEDULER;
	}
}
