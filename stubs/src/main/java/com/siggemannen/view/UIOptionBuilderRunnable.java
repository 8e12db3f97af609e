// Stand-in for the outside library com.siggemannen.view: builder of a UIOptionRunnable (task without result plus dialog settings).
package com.siggemannen.view;

import java.awt.Image;
import java.util.function.Consumer;

import javax.swing.RootPaneContainer;

import com.siggemannen.functional.throwing.ThrowingRunnable;

public class UIOptionBuilderRunnable {

	private final ThrowingRunnable task;
	private final UIOptions options = new UIOptions();

	public UIOptionBuilderRunnable(ThrowingRunnable task) {
		this.task = task;
	}

	/**
	 * The window the progress dialog belongs to.
	 */
	public UIOptionBuilderRunnable mainPanel(RootPaneContainer owner) {
		options.owner = owner;
		return this;
	}

	public UIOptionBuilderRunnable title(String title, String label, String cancelButtonText) {
		options.title = title;
		options.label = label;
		options.cancelButtonText = cancelButtonText;
		return this;
	}

	public UIOptionBuilderRunnable dialogIcon(Image icon) {
		options.icon = icon;
		return this;
	}

	/**
	 * Receives, on the event thread, what the task threw. Without it the error is shown in an error
	 * dialog.
	 */
	public UIOptionBuilderRunnable exceptionCallback(Consumer<Exception> callback) {
		options.exceptionCallback = callback;
		return this;
	}

	/**
	 * The holder gets the status progress handle before the task starts.
	 */
	public UIOptionBuilderRunnable progress(Consumer<IStatusProgress> holder) {
		options.progress = holder;
		return this;
	}

	public UIOptionRunnable build() {
		return new UIOptionRunnable(options.copy(), task);
	}
}
