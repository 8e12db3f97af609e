// Stand-in for the outside library com.siggemannen.view: builder of a UIOptionSupplier (task with a result plus dialog settings).
package com.siggemannen.view;

import java.awt.Image;
import java.util.function.Consumer;

import javax.swing.RootPaneContainer;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingSupplier;

public class UIOptionBuilderSupplier<T> {

	private final ThrowingSupplier<T> task;
	private final ThrowingConsumer<T> onResult;
	private final UIOptions options = new UIOptions();

	/**
	 * onResult receives the task's value on the event thread.
	 */
	public UIOptionBuilderSupplier(ThrowingSupplier<T> task, ThrowingConsumer<T> onResult) {
		this.task = task;
		this.onResult = onResult;
	}

	/**
	 * The window the progress dialog belongs to.
	 */
	public UIOptionBuilderSupplier<T> mainPanel(RootPaneContainer owner) {
		options.owner = owner;
		return this;
	}

	public UIOptionBuilderSupplier<T> title(String title, String label, String cancelButtonText) {
		options.title = title;
		options.label = label;
		options.cancelButtonText = cancelButtonText;
		return this;
	}

	public UIOptionBuilderSupplier<T> dialogIcon(Image icon) {
		options.icon = icon;
		return this;
	}

	/**
	 * Receives, on the event thread, what the task (or the result consumer) threw. Without it the
	 * error is shown in an error dialog.
	 */
	public UIOptionBuilderSupplier<T> exceptionCallback(Consumer<Exception> callback) {
		options.exceptionCallback = callback;
		return this;
	}

	/**
	 * The holder gets the percent progress handle before the task starts; the dialog then shows a
	 * percent bar.
	 */
	public UIOptionBuilderSupplier<T> completionProgress(Consumer<ICompletionProgress> holder) {
		options.completionProgress = holder;
		return this;
	}

	/**
	 * The holder gets the status progress handle before the task starts.
	 */
	public UIOptionBuilderSupplier<T> progress(Consumer<IStatusProgress> holder) {
		options.progress = holder;
		return this;
	}

	/**
	 * Offers "Run in background" in the dialog; the holder gets the handle before the task starts.
	 */
	public UIOptionBuilderSupplier<T> backgroundHandler(Consumer<IBackgroundExecutorHandler> holder) {
		return backgroundHandler(holder, "Run in background");
	}

	public UIOptionBuilderSupplier<T> backgroundHandler(Consumer<IBackgroundExecutorHandler> holder, String buttonText) {
		options.backgroundHandler = holder;
		options.backgroundButtonText = buttonText;
		return this;
	}

	public UIOptionSupplier<T> build() {
		return new UIOptionSupplier<>(options.copy(), task, onResult);
	}
}
