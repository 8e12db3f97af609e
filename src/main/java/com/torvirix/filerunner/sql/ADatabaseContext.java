/*
 * Base for a per-database context that runs SQL scripts through a lazily created script runner and
 * tracks whether metadata loading has finished. runSQL creates or replaces the runner, runs the
 * script, and passes every result set to a consumer, numbered across the whole script. Reporter
 * events clear the running flag. isLoaded queues callbacks while loading is incomplete, and
 * setLoaded flips the flag and runs the queued callbacks once. close tears down the runner, the
 * executor and the queue, and the closed flag then stops failure logging from scripts still
 * reporting.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ADatabaseContext implements DatabaseContext
{
	protected IScriptRunner runner;
	protected List<SQLObject> objects = Collections.emptyList();
	protected List<SQLObject> schemas = Collections.emptyList();
	/**
	 * Volatile so isRunning sees writes made from the reporter callbacks.
	 */
	private volatile boolean isRunning;
	protected volatile boolean loaded;
	protected List<SQLObject> databases = Collections.emptyList();
	protected final ServerDatabase sb;
	protected final ScheduledExecutorService es;
	protected Logger LOGGER = LoggerFactory.getLogger(getClass());
	protected boolean closed = false;
	/**
	 * Guarded by synchronizing on the list itself in isLoaded and setLoaded.
	 */
	protected List<CancellableCallback> callbacks = Collections.synchronizedList(new ArrayList<>());
	protected ScheduledFuture<?> lastFuture;

	public ADatabaseContext(ServerDatabase serverDatabase)
	{
		this.sb = serverDatabase;
		this.es = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void close()
	{
		this.closed = true;
		if (runner != null)
		{
			runner.closeConnection();
			runner = null;
		}
		isRunning = false;
		// shutdownNow attempts to stop tasks and drops pending ones; queued load callbacks are
		// discarded without running.
		this.es.shutdownNow();
		callbacks.clear();
	}

	@Override
	public List<SQLObject> getObjects()
	{
		return this.objects;
	}

	@Override
	public List<SQLObject> getSchemas()
	{
		return this.schemas;
	}

	@Override
	public List<SQLObject> getDatabases()
	{
		return this.databases;
	}

	/**
	 * Checks if loading has finished, and registers the runnable if not finished
	 * @param callback The callback to be run on completion
	 * @return If loading has finished.
	 */
	@Override
	public boolean isLoaded(CancellableCallback callback)
	{
		synchronized (callbacks)
		{
			// A null or already queued callback, or any callback after loading, is not queued; the
			// return value tells the caller whether to act now.
			if (!this.loaded && callback != null && !callbacks.contains(callback))
				callbacks.add(callback);

			return this.loaded;
		}
	}

	/**
	 * Call if loading has finished.
	 */
	protected void setLoaded()
	{
		// The flag is set before the lock is taken. An isLoaded call that queued earlier is in the
		// snapshot, and a later call sees true instead of queueing, so no callback is lost.
		this.loaded = true;
		final List<CancellableCallback> queued;
		synchronized (callbacks)
		{
			queued = new ArrayList<>(callbacks);
			// Clearing before the loop means each queued callback runs at most once.
			callbacks.clear();
		}
		// Callbacks run outside the lock, so other threads calling isLoaded are not blocked; a
		// failing callback is logged and the rest still run.
		for (CancellableCallback scr : queued)
			if (!scr.isCancelled())
				try
				{
					scr.run();
				}
				catch (Exception ex)
				{
					LOGGER.error("Callback " + scr + " failed", ex);
				}
	}

	@Override
	public List<SQLObject> getObjects(EntityName entity, boolean checkFullPath, SQLObjectType... objectTypes)
	{
		return null;
	}

	public synchronized void runSQL(final String script, final ResultsetConsumer resultConsumer, final SQLOptions options)
			throws SQLException, Exception
	{
		// The method is synchronized, so scripts are set up one at a time per context; a missing
		// or dead runner is closed and replaced first.
		if (this.runner == null || !this.runner.isAlive())
		{
			if (this.runner != null)
				this.runner.closeConnection();
			try
			{
				this.runner = createRunner();
				this.isRunning = true;
			}
			catch (Exception ex)
			{
				// Creation failure returns without throwing and leaves no runner, so the next call
				// retries.
				this.isRunning = false;
				this.runner = null;
				if (logException(ex, "", false))
					LOGGER.error("Error while creating runner", ex);
				return;
			}
		}
		this.isRunning = true;
		try
		{
			this.runner.runScript(new StringReader(script), Arrays.<IProgressReporter>asList(new ProgressReportedAdaptor()
			{
				// Result sets already numbered in this script, so the next statement's numbering
				// continues from the previous one's last.
				int prevResults = 0;

				@Override
				public void reportScriptFailure(String sql, Statement statement, Exception ex, boolean isAdHoc)
				{
					if (!closed && logException(ex, sql, true))
						LOGGER.error("Script run from command \"" + sql + "\" failed", ex);
					isRunning = false;
				}

				@Override
				public void reportScriptFinished(String sql, Statement statement, boolean isAdHoc)
				{
					try
					{
						this.prevResults += processStatement(statement, resultConsumer, this.prevResults);
					}
					catch (Exception ex)
					{
						if (!closed && logException(ex, sql, true))
							LOGGER.error("Processing statement from: " + ADatabaseContext.this + " from command \"" + sql + "\" failed", ex);
					}
					catch (Throwable tr)
					{
						LOGGER.error("Error during subprocessing", tr);
					}
					finally
					{
						isRunning = false;
					}
				}

				@Override
				public void reportFinished()
				{
					isRunning = false;
				}
			}), options);

		}
		catch (Exception ex)
		{
			this.isRunning = false;
			LOGGER.error("Error while setting up running", ex);
		}
	}

	/**
	 * Hook deciding whether a failure is logged; this default logs every one.
	 */
	protected boolean logException(Exception ex, String sql, boolean fromScript)
	{
		return true;
	};

	protected abstract IScriptRunner createRunner() throws SQLException;

	/**
	 * Processes all result sets, and update counts from the statement, returning the number of resultsets processed
	 * @param statement The Statement containing results to process
	 * @param resultConsumer The consumer to receive result sets encountered
	 * @param currentResult The number of previously processed results
	 * @return The number of results processed
	 * @throws SQLException If reading the results fails
	 */
	protected int processStatement(Statement statement, ResultsetConsumer resultConsumer, final int currentResult)
			throws SQLException
	{
		// Only result sets are counted. With currentResult 2 and a statement yielding a result
		// set, an update count and another result set, the consumer gets numbers 3 and 4 and the
		// method returns 2.
		int result = 0;
		while (true)
		{
			// try-with-resources closes each result set when consume returns, so consumers must
			// read it inside consume.
			try (ResultSet rs = statement.getResultSet();)
			{
				if (rs != null)
					resultConsumer.consume(rs, ++result + currentResult);
				else
				{
					int updateCount = statement.getUpdateCount();
					if (updateCount == -1)
						break;
				}
				statement.getMoreResults();
			}
		}
		return result;
	}

	@Override
	public boolean isRunning()
	{
		return this.isRunning;
	}

	@Override
	public ServerDatabase getDatabase()
	{
		return this.sb;
	}

	@Override
	public String toString()
	{
		return this.sb != null ? this.sb.toString() : super.toString();
	}
}
