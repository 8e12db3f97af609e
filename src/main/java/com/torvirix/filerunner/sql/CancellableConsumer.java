/*
 * Wraps a throwing consumer so that values passed after cancel are dropped.
 */
package com.torvirix.filerunner.sql;

import com.siggemannen.functional.throwing.ThrowingConsumer;

public class CancellableConsumer<T> implements ThrowingConsumer<T>
{
	/**
	 * Volatile so a cancel from one thread is seen by accept0 on another.
	 */
	private volatile boolean cancelled = false;
	private final ThrowingConsumer<T> consumer;
	
	public CancellableConsumer(ThrowingConsumer<T> consumer)
	{
		this.consumer = consumer;
	}

	@Override
	public void accept0(T arg0) throws Throwable
	{
		if(!cancelled)
			consumer.accept0(arg0);	
	}

	public void cancel()
	{
		this.cancelled = true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
}
