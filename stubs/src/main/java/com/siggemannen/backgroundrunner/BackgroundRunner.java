// Stand-in for the outside library com.siggemannen.backgroundrunner: runs a task off the event thread, result and error back on it.
package com.siggemannen.backgroundrunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingRunnable;
import com.siggemannen.functional.throwing.ThrowingSupplier;

/**
 * The task runs on a daemon thread of an own cached pool (tasks may run for as long as the program
 * does). The result consumer and the error handler run on the event dispatch thread; without an
 * error handler the error is logged.
 */
public class BackgroundRunner<T> {

	/**
	 * Receives the error of a failed task. Not generic, so a raw BackgroundRunner still hands it a
	 * Throwable.
	 */
	@FunctionalInterface
	public interface ErrorHandler {
		void onError(Throwable error);
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundRunner.class);
	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "BackgroundRunner-" + THREAD_COUNT.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	private final ThrowingSupplier<T> task;
	private final ThrowingConsumer<T> onResult;
	private final ErrorHandler onError;

	public BackgroundRunner(ThrowingRunnable task) {
		this(task, null);
	}

	public BackgroundRunner(ThrowingRunnable task, ErrorHandler onError) {
		this(() -> {
			task.run0();
			return null;
		}, null, onError);
	}

	public BackgroundRunner(ThrowingSupplier<T> task, ThrowingConsumer<T> onResult) {
		this(task, onResult, null);
	}

	public BackgroundRunner(ThrowingSupplier<T> task, ThrowingConsumer<T> onResult, ErrorHandler onError) {
		this.task = task;
		this.onResult = onResult;
		this.onError = onError;
	}

	/**
	 * Starts the task and returns at once.
	 */
	public void execute() {
		POOL.execute(() -> {
			T value;
			try {
				value = task.get0();
			} catch (Throwable t) {
				fail(t);
				return;
			}
			if (onResult != null) {
				SwingUtilities.invokeLater(() -> {
					try {
						onResult.accept0(value);
					} catch (Throwable t) {
						fail(t);
					}
				});
			}
		});
	}

	private void fail(Throwable t) {
		if (onError == null) {
			LOGGER.error("Background task failed", t);
			return;
		}
		Runnable report = () -> {
			try {
				onError.onError(t);
			} catch (Throwable e) {
				LOGGER.error("Error handler of a background task failed", e);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			report.run();
		} else {
			SwingUtilities.invokeLater(report);
		}
	}
}
