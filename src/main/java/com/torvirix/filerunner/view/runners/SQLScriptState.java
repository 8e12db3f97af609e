/*
 * Holds the state of one SQL script run shown in a tab, and passes each progress callback on to
 * the SQLScriptReporter with this state attached. Around those callbacks it keeps the running flag
 * and timer, the counts from the last run, and the objects the run uses (statement, options, run
 * context, script runner, server list). Two nested cancel actions read that same shared state. A
 * first press asks the options to cancel and cancels the statement. A later press, while
 * cancelling is still set, can go further to closing the connection and running the hard-cancel
 * hook. getCurrentDatabases turns the server list or the runner into registered ServerDatabase
 * entries.
 */
package com.torvirix.filerunner.view.runners;

import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.RunContext;
import com.torvirix.filerunner.sql.Server;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.TimerLabel;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.InlineResultView;
import com.torvirix.filerunner.view.results.ResultSetPresenter;
import com.torvirix.filerunner.view.results.ResultTableHandler;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.core.ThreadUtils;
import com.siggemannen.functional.throwing.ThrowingRunnable;
import com.siggemannen.functional.throwing.ThrowingSupplier;
import com.siggemannen.view.IBackgroundExecutorHandler;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;
import com.siggemannen.view.UIOptionSupplier;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLScriptState extends ProgressReportedAdaptor
{
	private final static ImageIcon CANCEL_2_ICON = IconUtils.getSmallIcon("stop2.png");
	private final static ImageIcon CANCEL_1_ICON = IconUtils.getSmallIcon("stop.png");
	/**
	 * Default hard-cancel hook; reportFinished puts it back so a hook set for one run is not used
	 * by the next.
	 */
	private final static ThrowingRunnable DUMMY = () -> System.out.println("Dummy");

	private boolean running;
	private final TimerLabel tl = new TimerLabel("00:00:00");
	/**
	 * Set only when setRunning goes from true to false, and never cleared here.
	 */
	private boolean hasRun;
	private boolean lastErrorErrors;
	private int lastRunResultsSets;
	private int lastRunRows;
	private final Action cancelAction;
	/**
	 * Set by a cancel press and cleared by reportStarted and reportFinished; a press while it is
	 * still true is handled as a repeat press that escalates.
	 */
	private boolean cancelling;
	/**
	 * The statement the cancel action cancels; on a forced close its connection is the one closed.
	 */
	private Statement statement = null;
	private SQLOptions options;
	private final SQLScriptReporter reporter;
	private RunContext context;
	private final TabContent tabContent;
	private final ResultSetPresenter resultSetPresenter;
	private boolean toggled;
	private boolean closed;
	private IScriptRunner scriptRunner;
	/**
	 * Null instead of empty (see setServers); when set, getCurrentDatabases reads it instead of
	 * the script runner.
	 */
	private List<Server> servers;
	private Runnable hardCancel = DUMMY;
	private RecurringRunState recurringState = null;
	private final CancelQueryAction cancelRecurringAction;
	private final Logger LOGGER = LoggerFactory.getLogger(SQLScriptState.class);

	private JFrame mainFrame;

	public SQLScriptState(final SQLScriptReporter reporter, final TabContent tabContent, final ResultTableHandler handler, final JFrame mainFrame, final Map<String, IResultSetTable> repository)
	{
		this.reporter = reporter;
		this.tabContent = tabContent;
		this.mainFrame = mainFrame;
		this.resultSetPresenter = new ResultSetPresenter(new InlineResultView(), this.reporter.getSwitcher(), handler, repository);
		this.cancelAction = new CancelQueryAction("Cancel...", mainFrame, CANCEL_1_ICON, false);
		// The recurring variant does the same cancel, then asks the reporter to repaint the tab.
		this.cancelRecurringAction = new CancelQueryAction("Stop...", mainFrame, CANCEL_2_ICON, true);
	}

	/**
	 * Resets only the last-run counters; running, hasRun and the timer are left as they are.
	 */
	public void init()
	{
		this.lastErrorErrors = false;
		this.lastRunResultsSets = 0;
		this.lastRunRows = 0;
	}

	@Override
	public void reportStarted(final SQLOptions options)
	{
		// The cancel action calls cancel() on the options stored here.
		this.options = options;
		this.cancelling = false;
		this.reporter.reportStarted(this);
	}

	@Override
	public void reportScriptStarted(final String command, final Statement s)
	{
		this.reporter.reportScriptStarted(this, command, this.options, s);
	}

	@Override
	public void reportFinished()
	{
		this.reporter.reportFinished(this);
		this.cancelling = false;
		// Drops any hard-cancel hook installed for the run that just ended.
		this.hardCancel = DUMMY;
	}

	@Override
	public void reportScriptFailure(final String command, final Statement s, final Exception e, final boolean result)
	{
		this.reporter.reportScriptFailure(this, command, s, e, result);
	}

	@Override
	public void reportServerStarted()
	{
		// Uses the context given to setRunContext, so that context has to be set before the server
		// callbacks arrive.
		this.context.setServerStarted(LocalDateTime.now());
		this.reporter.reportServerStarted(this);
	}

	@Override
	public void reportServerFinished()
	{
		this.context.setServerFinished(LocalDateTime.now());
		this.reporter.reportServerFinished(this);
	}

	@Override
	public void reportCancelled()
	{
		this.reporter.reportCancelled(this);
	}

	@Override
	public void reportScriptFinished(final String command, final Statement s, final boolean result)
	{
		this.reporter.reportScriptFinished(this, command, s, result);
	}

	public boolean isRunning()
	{
		return this.running;
	}

	public void setRunning(final boolean running)
	{
		// Repeated calls with the same value change nothing, so the timer is not started or ended
		// twice.
		if (this.running == running)
			return;
		if (running)
			this.tl.start();
		else
		{
			this.tl.end();
			// Past the guard the old value is always true here, so any stop that follows a start
			// marks the state as having run.
			if (this.running)
				this.hasRun = true;
		}
		this.running = running;
	}

	/**
	 * With a server list, each server's database names are looked up in DatabaseManager and names
	 * not found are dropped. Without one, the script runner's server is used, and a missing entry
	 * is created. While running, the run context's database name is tried first; otherwise the
	 * runner's current database is used. Returns null when there is neither a server list nor a
	 * runner, on SQLException, or when creation fails.
	 */
	public List<ServerDatabase> getCurrentDatabases()
	{
		if (this.servers != null)
			return this.servers.stream()
					.flatMap(s -> s.getDatabases()
							.stream()
							.map(q -> DatabaseManager.findDb(new ServerDatabase(s.getDatabase(), q).getId())))
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
		else if (this.scriptRunner != null)
		{
			if (this.isRunning() && this.context != null && this.context.getDatabase() != null)
			{
				final ServerDatabase serverDatabase = new ServerDatabase(this.scriptRunner.getDatabase(), StringUtils.isBlank(this.context.getDatabase(), getSafeDatabase(this.scriptRunner)));
				final String lookupId = serverDatabase.getId();
				ServerDatabase sd = DatabaseManager.findDb(lookupId);
				if (sd == null)
				{
					LOGGER.debug("Creating db from: {}, lookup: {}", serverDatabase, lookupId);
					sd = DatabaseManager.createDb(serverDatabase);
				}
				// If lookup and creation both give null, control falls through to the runner's
				// current database below.
				if (sd != null)
				{
					if (sd.getDatabase() == null)
						LOGGER.error("Something went wrong here, db is null");
					return Arrays.asList(sd);
				}
			}
			try
			{
				final ServerDatabase serverDatabase = new ServerDatabase(this.scriptRunner.getDatabase(), this.scriptRunner.getCurrentDatabase());
				ServerDatabase sd = DatabaseManager.findDb(serverDatabase.getId());
				if (sd == null)
				{
					sd = DatabaseManager.createDb(serverDatabase);
					LOGGER.info("Created database: {} from {}, {}", sd, serverDatabase, serverDatabase.getId());
				}
				if (sd == null)
					return null;
				return Arrays.asList(sd);
			}
			catch (final SQLException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Any failure to read the current database becomes null, so the lookup above can still go on.
	 */
	private String getSafeDatabase(final IScriptRunner runner)
	{
		try
		{
			return this.scriptRunner.getCurrentDatabase();
		}
		catch (final Exception ex)
		{
			return null;
		}
	}

	public boolean isLastErrorErrors()
	{
		return this.lastErrorErrors;
	}

	public void setLastErrorErrors(final boolean lastErrorErrors)
	{
		this.lastErrorErrors = lastErrorErrors;
	}

	public int getLastRunResultsSets()
	{
		return this.lastRunResultsSets;
	}

	public void setLastRunResultsSets(final int lastRunResultsSets)
	{
		this.lastRunResultsSets = lastRunResultsSets;
	}

	public int getLastRunRows()
	{
		return this.lastRunRows;
	}

	public void setLastRunRows(final int lastRunRows)
	{
		this.lastRunRows = lastRunRows;
	}

	public boolean isHasRun()
	{
		return this.hasRun;
	}

	public void setStatement(final Statement statement)
	{
		this.statement = statement;
	}

	public boolean isCancelling()
	{
		return this.cancelling;
	}

	public RunContext getRunContext()
	{
		return this.context;
	}

	@Override
	public void setRunContext(final RunContext context)
	{
		// Carries the old server start time into the replacing context. The cancel action's
		// three-minute check then counts from the first server start, not from the latest context.
		if (context != null && this.context != null && this.context.getServerStarted() != null)
			context.setServerStarted(this.context.getServerStarted());
		this.context = context;
	}

	public TabContent getTabContent()
	{
		return this.tabContent;
	}

	public ResultSetPresenter getResultSetPresenter()
	{
		return this.resultSetPresenter;
	}

	public boolean isToggled()
	{
		return this.toggled;
	}

	public void setToggled(final boolean toggled)
	{
		this.toggled = toggled;
	}

	public IScriptRunner getScriptRunner()
	{
		return this.scriptRunner;
	}

	public void setScriptRunner(final IScriptRunner scriptRunner)
	{
		this.scriptRunner = scriptRunner;
	}

	@Override
	public String toString()
	{
		return String.format(super.toString() + ", running %s, toggled:%s, tabContent: %s, hasRun: %s, lastError:%s, lastRunResultSets:%d, lastRunRows:%d, scriptRunner: %s", this.running,
				this.toggled, this.tabContent, this.hasRun, this.lastErrorErrors, this.lastRunResultsSets, this.lastRunRows, this.scriptRunner);
	}

	public List<Server> getServers()
	{
		return this.servers;
	}

	public void setServers(final List<Server> servers)
	{
		// An empty list is stored as null, so "no servers" reaches getCurrentDatabases and the
		// cancel action in only one form.
		if (servers != null && servers.size() == 0)
			this.servers = null;
		else
			this.servers = servers;
	}

	public void setHardCancel(final Runnable hardCancel)
	{
		this.hardCancel = hardCancel;
	}

	public Action getCancelAction()
	{
		return this.cancelAction;
	}

	public TimerLabel getTimerLabel()
	{
		return this.tl;
	}

	public RecurringRunState getRecurringState()
	{
		return this.recurringState;
	}

	public void setRecurringState(final RecurringRunState recurringRunState)
	{
		this.recurringState = recurringRunState;
	}

	public CancelQueryAction getCancelRecurringAction()
	{
		return this.cancelRecurringAction;
	}

	public boolean isClosed()
	{
		return this.closed;
	}

	public void setClosed(final boolean closed)
	{
		this.closed = closed;
	}

	/**
	 * Swing action for the cancel buttons. Its enabled state can only be switched on, and pressing
	 * it cancels the current run.
	 */
	final class CancelQueryAction extends AbstractAction
	{
		private final JFrame mainFrame;
		private final boolean recurring;

		private CancelQueryAction(final String name, final JFrame mainFrame, final ImageIcon icon, final boolean recurring)
		{
			super(name);
			this.mainFrame = mainFrame;
			this.recurring = recurring;
			this.putValue(Action.SMALL_ICON, icon);
		}

		// Disabling is refused; the caller's stack trace is logged instead
		@Override
		public void setEnabled(final boolean newValue)
		{
			if (!newValue)
			{
				try
				{
					throw new RuntimeException("Error: incorrect set of cancel query action");
				}
				catch (final Exception ex)
				{
					LOGGER.error("For some reason we cancel cancel action", ex);
					return;
				}
			}
			super.setEnabled(newValue);
		}

		/**
		 * Blocks the same change when it arrives as a raw "enabled" key set to false.
		 */
		@Override
		public void putValue(final String key, final Object newValue)
		{
			if (key.equals("enabled") && Boolean.FALSE.equals(newValue))
			{
				try
				{
					throw new RuntimeException("Error: incorrect set of cancel query action");
				}
				catch (final Exception ex)
				{
					LOGGER.error("For some reason we cancel cancel action", ex);
					return;
				}
			}
			super.putValue(key, newValue);
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Asks for confirmation only when the server start is more than three minutes back.
			// Started at 10:00 and pressed at 10:04, the dialog shows; pressed at 10:02, the
			// cancel goes ahead without asking.
			if (SQLScriptState.this.context != null && SQLScriptState.this.context.getServerStarted() != null
					&& LocalDateTime.now().minusMinutes(3).isAfter(SQLScriptState.this.context.getServerStarted()))
			{
				final int val = JOptionPane.showConfirmDialog(this.mainFrame, "Do you really want to cancel this query?", "Confirm cancellation", JOptionPane.YES_NO_OPTION);
				if (val != JOptionPane.YES_OPTION)
					return;
			}
			// Any press stops the recurring run and asks the options to cancel; the earlier value
			// of cancelling decides whether this counts as a repeat press.
			boolean alreadyCancelled = false;
			SQLScriptState.this.recurringState = null;
			SQLScriptState.this.options.cancel();
			if (SQLScriptState.this.cancelling)
				alreadyCancelled = true;
			// With nothing to cancel directly, a first press only sets cancelling and returns. A
			// repeat press waits 100 ms. If reportFinished cleared cancelling in that time, it is
			// treated like a first press. Otherwise it goes on to escalate.
			if (SQLScriptState.this.statement == null || (SQLScriptState.this.servers == null && SQLScriptState.this.scriptRunner == null))
			{
				if (SQLScriptState.this.cancelling)
					ThreadUtils.sleep(100);
				if (!SQLScriptState.this.cancelling)
				{
					SQLScriptState.this.cancelling = true;
					return;
				}
			}
			SQLScriptState.this.cancelling = true;
			final boolean alreadyCancelledFinal = alreadyCancelled;
			// True only on a repeat press while the runner is still alive and cancelling is still
			// set; any exception counts as false.
			final ThrowingSupplier<Boolean> supplier = () ->
			{
				try
				{
					//Not so simple, how do we check if a query is still able to be cancelled?...
					if (alreadyCancelledFinal && SQLScriptState.this.scriptRunner.isAlive() && SQLScriptState.this.cancelling)
						return true;
					return false;
				}
				catch (final Exception ex)
				{
					return false;
				}
			};
			final ValueHolder<IBackgroundExecutorHandler> consumer = new ValueHolder<>();

			// On true, offers to force the connection closed. The close happens only on Yes and
			// only if the run is still cancelling at that moment.
			final UIOptionSupplier<Boolean> opt = new UIOptionBuilderSupplier<Boolean>(supplier, value ->
			{
				final Boolean cb = (Boolean) value;
				SQLScriptState.this.LOGGER.debug("cance: {}, ex: {}", alreadyCancelledFinal, cb);
				if (!cb)
					return;
				final int res = JOptionPane.showOptionDialog(this.mainFrame, "The last connection cancel didn't seem to work. Do you want to try to force the connection close?", "Trying to cancel connection",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
						new String[]
						{ "Yes, try to force cancel connection and reset the current one", "No, let's wait a bit longer and see" }, null);
				if (res == JOptionPane.YES_OPTION && SQLScriptState.this.cancelling)
					closeAll();
			}).mainPanel(this.mainFrame)
					.title("Trying to cancel", "Checking if connection is cancellable", "Force-close connection")
					.backgroundHandler(consumer, "Wait in the background")
					.build();

			UIBackgroundRunner.execute(opt);
			// If the user moved the check to the background, the statement cancel below is skipped
			// for this press.
			if (consumer.getOptionalValue().map(IBackgroundExecutorHandler::isInBackground).orElse(false))
				return;

			try
			{
				// A repeat press also closes the connection on a background thread and runs the
				// hard-cancel hook; exceptions from these are logged, not rethrown.
				if (SQLScriptState.this.statement != null && !SQLScriptState.this.statement.isClosed())
				{
					SQLScriptState.this.LOGGER.debug("Cancelling statement");
					SQLScriptState.this.statement.cancel();
					if (alreadyCancelled)
					{
						try
						{
							new BackgroundRunner(this::closeConnection).execute();
							SQLScriptState.this.hardCancel.run();
						}
						catch (final Exception ex)
						{
							SQLScriptState.this.LOGGER.error("Error while hard cancelling", ex);
						}
						SQLScriptState.this.LOGGER.info("Hard cancel failed");
					}
				}
				else if (alreadyCancelled)
				{
					SQLScriptState.this.LOGGER.debug("close all #2");
					closeAll();
				}
			}
			catch (final SQLException e1)
			{
				SQLScriptState.this.LOGGER.error("cancel failed", e1);
			}
			// Only the recurring action repaints; the plain cancel leaves the tab display to the
			// reporter callbacks.
			if (this.recurring)
				SQLScriptState.this.reporter.repaintInner(SQLScriptState.this.tabContent, SQLScriptState.this);
		}

		/**
		 * Closes the connection first, then runs the hard-cancel hook; hook failures are logged so
		 * the press completes.
		 */
		private void closeAll()
		{
			closeConnection();

			SQLScriptState.this.LOGGER.debug("Hard cancel");
			try
			{
				SQLScriptState.this.hardCancel.run();
			}
			catch (final Exception e)
			{
				SQLScriptState.this.LOGGER.error("Error while hard cancelling", e);
			}
		}

		private void closeConnection()
		{
			try
			{
				// Prefers the statement's own connection and falls back to the script runner;
				// failures are printed, not rethrown.
				if (SQLScriptState.this.statement != null)
					SQLScriptState.this.statement.getConnection().close();
				else
					SQLScriptState.this.scriptRunner.closeConnection();
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

}
