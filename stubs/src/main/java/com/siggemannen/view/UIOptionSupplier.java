// Stand-in for the outside library com.siggemannen.view: a background task with a result, ready for UIBackgroundRunner.
package com.siggemannen.view;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingSupplier;

/**
 * Immutable; made by UIOptionBuilderSupplier.build(). A class on purpose, so a lambda never
 * stands for it.
 */
public class UIOptionSupplier<T> {

	final UIOptions options;
	final ThrowingSupplier<T> task;
	final ThrowingConsumer<T> onResult;

	UIOptionSupplier(UIOptions options, ThrowingSupplier<T> task, ThrowingConsumer<T> onResult) {
		this.options = options;
		this.task = task;
		this.onResult = onResult;
	}
}
