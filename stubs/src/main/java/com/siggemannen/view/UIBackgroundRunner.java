// Stand-in for the outside library com.siggemannen.view: runs a task in the background behind a modal progress dialog.
package com.siggemannen.view;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingRunnable;
import com.siggemannen.functional.throwing.ThrowingSupplier;

/**
 * Every execute blocks until the task has ended (its result or error already delivered on the event
 * thread), been cancelled, or been sent to the background. On the event thread the wait keeps
 * events flowing; elsewhere it simply waits. The modal progress dialog shows up only when the task
 * takes longer than a moment.
 */
public final class UIBackgroundRunner {

	private static final int SHOW_DELAY_MS = 300;

	private UIBackgroundRunner() {
	}

	public static <T> void execute(UIOptionSupplier<T> option) {
		run(UITask.of(option), null);
	}

	public static void execute(UIOptionRunnable option) {
		run(UITask.of(option), null);
	}

	public static void execute(ThrowingRunnable task) {
		execute(new UIOptionBuilderRunnable(task).build());
	}

	public static void execute(JFrame parent, ThrowingRunnable task) {
		execute(new UIOptionBuilderRunnable(task).mainPanel(parent).build());
	}

	public static void execute(JFrame parent, ThrowingRunnable task, String title, String label, String cancelButtonText) {
		execute(new UIOptionBuilderRunnable(task).mainPanel(parent).title(title, label, cancelButtonText).build());
	}

	/**
	 * onCancel runs when the user cancels; onResult and onError run on the event thread.
	 */
	public static <T> void execute(RootPaneContainer parent, ThrowingSupplier<T> task, ThrowingConsumer<T> onResult,
			Consumer<Exception> onError, Runnable onCancel, String title, String label, String cancelButtonText) {
		UIOptionBuilderSupplier<T> builder = new UIOptionBuilderSupplier<>(task, onResult).mainPanel(parent)
				.title(title, label, cancelButtonText);
		if (onError != null) {
			builder.exceptionCallback(onError);
		}
		run(UITask.of(builder.build()), onCancel);
	}

	private static void run(UITask<?> task, Runnable onCancel) {
		boolean onEdt = SwingUtilities.isEventDispatchThread();
		SecondaryLoop loop = onEdt ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null;
		CountDownLatch latch = new CountDownLatch(1);
		AtomicBoolean released = new AtomicBoolean();
		Runnable release = () -> {
			if (released.compareAndSet(false, true)) {
				latch.countDown();
				if (loop != null) {
					loop.exit();
				}
			}
		};
		// Touched on the event thread only.
		JDialog[] dialog = new JDialog[1];
		Runnable cancel = () -> {
			task.getProgress().cancel();
			if (onCancel != null) {
				onCancel.run();
			}
			if (dialog[0] != null) {
				dialog[0].dispose();
			}
			release.run();
		};
		Runnable toBackground = () -> {
			task.setInBackground(true);
			dialog[0].setVisible(false);
			release.run();
		};
		Runnable show = () -> {
			if (task.isDone()) {
				return;
			}
			if (dialog[0] == null) {
				dialog[0] = createDialog(task, cancel, toBackground);
			}
			task.setInBackground(false);
			// Modal: blocks here, events keep flowing, until the dialog is hidden.
			dialog[0].setVisible(true);
		};
		task.setForegroundAction(show);
		task.start(() -> {
			if (dialog[0] != null) {
				dialog[0].dispose();
			}
			release.run();
		});

		Timer timer = new Timer(SHOW_DELAY_MS, e -> {
			if (!released.get()) {
				show.run();
			}
		});
		timer.setRepeats(false);
		if (onEdt) {
			timer.start();
			loop.enter();
			timer.stop();
		} else {
			SwingUtilities.invokeLater(timer::start);
			boolean interrupted = false;
			while (latch.getCount() > 0) {
				try {
					latch.await();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			SwingUtilities.invokeLater(timer::stop);
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static JDialog createDialog(UITask<?> task, Runnable cancel, Runnable toBackground) {
		Window owner = task.getOwnerWindow();
		JDialog d = new JDialog(owner, task.getTitle() != null ? task.getTitle() : "Working...",
				Dialog.ModalityType.APPLICATION_MODAL);
		if (task.getIcon() != null) {
			d.setIconImage(task.getIcon());
		}
		d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel.run();
			}
		});
		d.getContentPane().add(new TaskProgressPanel(task, cancel, task.getBackgroundButtonText(), toBackground),
				BorderLayout.CENTER);
		d.pack();
		d.setSize(Math.max(400, d.getWidth()), d.getHeight());
		d.setResizable(false);
		d.setLocationRelativeTo(owner);
		return d;
	}
}
