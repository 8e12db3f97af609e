// Stand-in for the outside library com.siggemannen.view: a background task without a result, ready for UIBackgroundRunner.
package com.siggemannen.view;

import com.siggemannen.functional.throwing.ThrowingRunnable;

/**
 * Immutable; made by UIOptionBuilderRunnable.build(). A class on purpose, so a lambda never stands
 * for it.
 */
public class UIOptionRunnable {

	final UIOptions options;
	final ThrowingRunnable task;

	UIOptionRunnable(UIOptions options, ThrowingRunnable task) {
		this.options = options;
		this.task = task;
	}
}
