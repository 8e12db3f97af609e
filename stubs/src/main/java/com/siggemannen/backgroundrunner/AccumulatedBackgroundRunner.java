// Stand-in for the outside library com.siggemannen.backgroundrunner: keyed, delayed, debounced background tasks.
package com.siggemannen.backgroundrunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.siggemannen.functional.throwing.ThrowingRunnable;

/**
 * schedule runs a task once, in the background, delay after the last schedule of the same key and
 * the same task (same lambda or method reference site). A newer schedule replaces the pending one,
 * so a burst of calls runs the task once. Tasks of different sites under one key stay apart, so
 * neither is lost.
 */
public final class AccumulatedBackgroundRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(AccumulatedBackgroundRunner.class);
	private static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(2, r -> {
		Thread t = new Thread(r, "AccumulatedBackgroundRunner");
		t.setDaemon(true);
		return t;
	});
	private static final Map<String, ScheduledFuture<?>> PENDING = new HashMap<>();

	static {
		SCHEDULER.setRemoveOnCancelPolicy(true);
	}

	private AccumulatedBackgroundRunner() {
	}

	public static void schedule(String key, ThrowingRunnable task, long delay, TimeUnit unit) {
		String id = key + "|" + task.getClass().getName();
		synchronized (PENDING) {
			ScheduledFuture<?> pending = PENDING.remove(id);
			if (pending != null) {
				pending.cancel(false);
			}
			ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
			self[0] = SCHEDULER.schedule(() -> {
				synchronized (PENDING) {
					PENDING.remove(id, self[0]);
				}
				try {
					task.run0();
				} catch (Throwable t) {
					LOGGER.error("Scheduled task " + key + " failed", t);
				}
			}, delay, unit);
			PENDING.put(id, self[0]);
		}
	}
}
