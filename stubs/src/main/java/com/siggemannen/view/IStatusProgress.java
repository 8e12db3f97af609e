// Stand-in for the outside library com.siggemannen.view: text-only progress handle given to a background task.
package com.siggemannen.view;

import java.util.Optional;
import java.util.function.BiConsumer;

public interface IStatusProgress {

	void status(String message);

	void status(String message, Optional<Exception> error);

	boolean isCancelled();

	void cancel();

	/**
	 * The listener receives every status message (and its error, if any) on the event thread.
	 */
	void addListener(BiConsumer<String, Optional<Exception>> listener);
}
