package com.torvirix.dbrunner;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Options of one run, shared by the threads taking part: the runner records the line range of the
 * batch it runs, and cancel may come from any thread.
 */
public class SQLOptions {

	/**
	 * Binds the parameters of a prepared batch; the statement is a PreparedStatement and the id
	 * is the 0-based number of the batch.
	 */
	@FunctionalInterface
	public interface IStatementPreparer {
		void prepare(Integer statementId, Statement statement) throws SQLException;
	}

	private boolean parseOnly;
	private boolean rollbackAllUncommitedTransactions;
	private int timeout;
	private SQLPlanType planType = SQLPlanType.NONE;
	private boolean stopBatchesAtFirstError;
	private boolean debugging;
	private IStatementPreparer statementPreparer;

	private volatile boolean cancelled;
	private volatile Statement runningStatement;
	private volatile int currentBatchLineStart;
	private volatile int currentBatchLineEnd;

	public boolean isParseOnly() {
		return parseOnly;
	}

	public boolean isRollbackAllUncommitedTransactions() {
		return rollbackAllUncommitedTransactions;
	}

	/**
	 * Query timeout in seconds, 0 for none.
	 */
	public int getTimeout() {
		return timeout;
	}

	public SQLPlanType getPlanType() {
		return planType;
	}

	public boolean isStopBatchesAtFirstError() {
		return stopBatchesAtFirstError;
	}

	public boolean isDebugging() {
		return debugging;
	}

	public IStatementPreparer getStatementPreparer() {
		return statementPreparer;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Marks the run cancelled and cancels the statement the runner is executing.
	 */
	public void cancel() {
		cancelled = true;
		final Statement statement = runningStatement;
		if (statement != null) {
			try {
				statement.cancel();
			} catch (SQLException | RuntimeException e) {
				// the statement may have finished or closed meanwhile
			}
		}
	}

	void setRunningStatement(Statement statement) {
		this.runningStatement = statement;
	}

	/**
	 * First line (1-based) in the script of the batch running now, 0 when unknown.
	 */
	public int getCurrentBatchLineStart() {
		return currentBatchLineStart;
	}

	public int getCurrentBatchLineEnd() {
		return currentBatchLineEnd;
	}

	public void setCurrentBatchLines(int start, int end) {
		this.currentBatchLineStart = start;
		this.currentBatchLineEnd = end;
	}

	public static class Builder {
		private final SQLOptions options = new SQLOptions();

		public Builder parseOnly(boolean parseOnly) {
			options.parseOnly = parseOnly;
			return this;
		}

		public Builder rollbackAllUncommitedTransactions(boolean rollback) {
			options.rollbackAllUncommitedTransactions = rollback;
			return this;
		}

		public Builder timeout(int seconds) {
			options.timeout = seconds;
			return this;
		}

		public Builder generateQueryPlan(SQLPlanType planType) {
			options.planType = planType == null ? SQLPlanType.NONE : planType;
			return this;
		}

		public Builder setStopBatchesAtFirstError(boolean stop) {
			options.stopBatchesAtFirstError = stop;
			return this;
		}

		public Builder debugging(boolean debugging) {
			options.debugging = debugging;
			return this;
		}

		public Builder prepareStatement(IStatementPreparer preparer) {
			options.statementPreparer = preparer;
			return this;
		}

		public SQLOptions build() {
			return options;
		}
	}
}
