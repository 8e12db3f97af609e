// Stand-in for the outside library com.siggemannen.view: one run of a UIOption task (internal to UIBackgroundRunner and MultipleUIBackgroundRunner).
package com.siggemannen.view;

import java.awt.Component;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingSupplier;

/**
 * Runs the work of a UIOptionSupplier/UIOptionRunnable on a daemon thread. Before the work starts
 * the progress and background handles go to their consumers. When the work ends, its value goes to
 * the result consumer (or its error to the exception callback) on the event thread, and then the
 * done callback runs there. A cancelled task still delivers its result when it ends, so callers
 * that wait for a result always get one.
 */
public final class UITask<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(UITask.class);
	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "UIBackgroundRunner-" + THREAD_COUNT.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	private final UIOptions options;
	private final ThrowingSupplier<T> work;
	private final ThrowingConsumer<T> onResult;
	private final Progress progress = new Progress();
	private final Handler handler = new Handler();
	private volatile boolean done;
	private volatile Runnable foregroundAction;

	private UITask(UIOptions options, ThrowingSupplier<T> work, ThrowingConsumer<T> onResult) {
		this.options = options;
		this.work = work;
		this.onResult = onResult;
	}

	public static <T> UITask<T> of(UIOptionSupplier<T> option) {
		return new UITask<>(option.options, option.task, option.onResult);
	}

	static UITask<Object> of(UIOptionRunnable option) {
		return new UITask<>(option.options, () -> {
			option.task.run0();
			return null;
		}, null);
	}

	public String getTitle() {
		return options.title;
	}

	public String getLabel() {
		return options.label;
	}

	String getCancelButtonText() {
		return options.cancelButtonText;
	}

	Image getIcon() {
		return options.icon;
	}

	/**
	 * The window of mainPanel, or the active window when none was given.
	 */
	Window getOwnerWindow() {
		if (options.owner instanceof Window) {
			return (Window) options.owner;
		}
		if (options.owner instanceof Component) {
			return SwingUtilities.getWindowAncestor((Component) options.owner);
		}
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	/**
	 * True when the task reports percentages (completionProgress was set).
	 */
	public boolean isDeterminate() {
		return options.completionProgress != null;
	}

	/**
	 * The text of the "run in background" button, or null when the task can't be sent there.
	 */
	String getBackgroundButtonText() {
		return options.backgroundHandler == null ? null : options.backgroundButtonText;
	}

	public Progress getProgress() {
		return progress;
	}

	/**
	 * True once the work has ended and its result or error is being delivered.
	 */
	public boolean isDone() {
		return done;
	}

	void setInBackground(boolean inBackground) {
		handler.inBackground = inBackground;
	}

	/**
	 * What toForeground() of the background handle does (shows the dialog again).
	 */
	void setForegroundAction(Runnable action) {
		this.foregroundAction = action;
	}

	/**
	 * Hands out the progress and background handles, then starts the work. whenDone runs on the
	 * event thread after the result or error was delivered.
	 */
	public void start(Runnable whenDone) {
		if (options.completionProgress != null) {
			options.completionProgress.accept(progress);
		}
		if (options.progress != null) {
			options.progress.accept(progress);
		}
		if (options.backgroundHandler != null) {
			options.backgroundHandler.accept(handler);
		}
		POOL.execute(() -> {
			T value;
			try {
				value = work.get0();
			} catch (Throwable t) {
				SwingUtilities.invokeLater(() -> finish(null, t, whenDone));
				return;
			}
			SwingUtilities.invokeLater(() -> finish(value, null, whenDone));
		});
	}

	private void finish(T value, Throwable error, Runnable whenDone) {
		// Set before delivering: a result callback may open a modal dialog, and the delayed
		// progress dialog must not show up over it.
		done = true;
		try {
			if (error == null && onResult != null) {
				onResult.accept0(value);
			}
		} catch (Throwable t) {
			error = t;
		}
		try {
			if (error != null) {
				report(error);
			}
		} finally {
			whenDone.run();
		}
	}

	private void report(Throwable t) {
		Exception ex = t instanceof Exception ? (Exception) t : new Exception(t.toString(), t);
		if (options.exceptionCallback != null) {
			try {
				options.exceptionCallback.accept(ex);
			} catch (Throwable e) {
				LOGGER.error("Exception callback failed", e);
			}
		} else {
			LOGGER.error("Background task failed", t);
			new Feedback().showError(getOwnerWindow(), options.title != null ? options.title : "Error",
					"The task failed: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The progress handle: the task reports through it and polls isCancelled; the dialog's cancel
	 * button calls cancel. Listeners run on the event thread; a fast stream of plain messages is
	 * coalesced into the latest one, messages with an error are all delivered.
	 */
	public static final class Progress implements IStatusProgress, ICompletionProgress {

		private final List<BiConsumer<String, Optional<Exception>>> listeners = new CopyOnWriteArrayList<>();
		private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
		private final AtomicBoolean updatePending = new AtomicBoolean();
		private volatile boolean cancelled;
		private volatile int percent;
		private volatile String message;

		Progress() {
		}

		@Override
		public void status(String message) {
			update(-1, message, null);
		}

		@Override
		public void status(String message, Optional<Exception> error) {
			update(-1, message, error == null ? null : error.orElse(null));
		}

		@Override
		public void status(int percent, String message) {
			update(percent, message, null);
		}

		@Override
		public void status(int percent, String message, Exception error) {
			update(percent, message, error);
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void cancel() {
			cancelled = true;
			SwingUtilities.invokeLater(() -> changeListeners.forEach(Runnable::run));
		}

		@Override
		public void addListener(BiConsumer<String, Optional<Exception>> listener) {
			listeners.add(listener);
		}

		/**
		 * Called on the event thread after each change of percent, message or cancel state.
		 */
		public void addChangeListener(Runnable listener) {
			changeListeners.add(listener);
		}

		/**
		 * 0 to 100.
		 */
		public int getPercent() {
			return percent;
		}

		public String getMessage() {
			return message;
		}

		private void update(int newPercent, String newMessage, Exception error) {
			if (newPercent >= 0) {
				percent = Math.min(100, newPercent);
			}
			message = newMessage;
			if (error != null) {
				SwingUtilities.invokeLater(() -> notifyListeners(newMessage, Optional.of(error)));
			} else if (updatePending.compareAndSet(false, true)) {
				SwingUtilities.invokeLater(() -> {
					updatePending.set(false);
					notifyListeners(message, Optional.empty());
				});
			}
		}

		private void notifyListeners(String text, Optional<Exception> error) {
			for (BiConsumer<String, Optional<Exception>> l : listeners) {
				l.accept(text, error);
			}
			changeListeners.forEach(Runnable::run);
		}
	}

	private final class Handler implements IBackgroundExecutorHandler {

		private volatile boolean inBackground;

		@Override
		public void toForeground() {
			Runnable action = foregroundAction;
			if (action != null && !done) {
				SwingUtilities.invokeLater(action);
			}
		}

		@Override
		public boolean isInBackground() {
			return inBackground;
		}
	}
}
