// Stand-in for the outside library com.siggemannen.view: percent-and-text progress handle given to a background task.
package com.siggemannen.view;

/**
 * Functional: a lambda (percent, message, error) can stand for a handle that only listens; such a
 * handle is never cancelled.
 */
@FunctionalInterface
public interface ICompletionProgress {

	void status(int percent, String message, Exception error);

	default void status(int percent, String message) {
		status(percent, message, null);
	}

	default boolean isCancelled() {
		return false;
	}

	default void cancel() {
	}
}
