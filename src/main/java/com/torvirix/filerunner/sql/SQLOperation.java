/*
 * Wraps a ThrowingRunnable. run0 logs any Exception the wrapped runnable raises and then rethrows
 * it through Throwing.sneakyThrow, so the caller still sees the failure.
 */
package com.torvirix.filerunner.sql;

import com.siggemannen.functional.throwing.Throwing;
import com.siggemannen.functional.throwing.ThrowingRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLOperation implements ThrowingRunnable {

	private final Runnable runnable;
	private static final Logger LOGGER = LoggerFactory.getLogger(SQLOperation.class);

	public SQLOperation(ThrowingRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run0() {
		try {
			this.runnable.run();
		} catch (Exception e) {
			LOGGER.error("Error while loadin'", e);
			Throwing.sneakyThrow(e);
		}
	}

}
