/*
 * Wraps a throwing runnable with a cancel flag; after cancel, run0 does nothing and setLoaded
 * skips it through isCancelled.
 */
package com.torvirix.filerunner.sql;

import com.siggemannen.functional.throwing.ThrowingRunnable;

public class CancellableCallback implements ThrowingRunnable
{
	private boolean cancelled = false;
	private final ThrowingRunnable runnable;

	public CancellableCallback(ThrowingRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void cancel()
	{
		this.cancelled = true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public void run0() throws Throwable
	{
		if (!cancelled)
			runnable.run0();
	}
}
