/*
 * Carries what an importer needs to report back: the result callback, an optional progress
 * listener, an optional background handler and an optional window container. A null listener or
 * handler becomes an empty Optional. The container is set afterwards through the chained container
 * call and stays null otherwise.
 */
package com.torvirix.filerunner.imports.core;

import com.siggemannen.view.IBackgroundExecutorHandler;
import com.siggemannen.view.IStatusProgress;

import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.RootPaneContainer;

public class ExecutionContext<E>
{
	private final Optional<Consumer<IStatusProgress>> statusProgressListener;
	
	private final Consumer<E> resultCallback;
	
	private final Optional<Consumer<IBackgroundExecutorHandler>> handler;

	private RootPaneContainer container;
	
	public ExecutionContext(Consumer<E> resultCallback)
	{
		this(resultCallback, null,null);
	}
	
	public ExecutionContext(Consumer<E> resultCallback,Consumer<IStatusProgress> listener)
	{
		this(resultCallback, listener,null);
	}
	
	public ExecutionContext(Consumer<E> resultCallback,Consumer<IStatusProgress> listener, Consumer<IBackgroundExecutorHandler> handler)
	{
		this.resultCallback = resultCallback;
		this.statusProgressListener = Optional.ofNullable(listener);
		this.handler=Optional.ofNullable(handler);
	}

	/**
	 * Returns this so it can be chained right after construction, as ImportAction does.
	 */
	public ExecutionContext container(RootPaneContainer container)
	{
		this.container=container;
		return this;
	}
	
	public Optional<Consumer<IStatusProgress>> getStatusProgressListener()
	{
		return statusProgressListener;
	}

	public Consumer<E> getResultCallback()
	{
		return resultCallback;
	}

	public Optional<Consumer<IBackgroundExecutorHandler>> getHandler()
	{
		return handler;
	}

	public RootPaneContainer getContainer()
	{
		return container;
	}
	
}
