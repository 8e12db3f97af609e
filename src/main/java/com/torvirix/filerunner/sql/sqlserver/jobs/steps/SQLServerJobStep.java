/*
 * Holds the editable settings of one SQL Server Agent job step and converts its log options to and
 * from a single integer flags value. setFlags splits the flags into three choices taken from the
 * static lists plus leftover bits, and getFlags adds them back together. normalize clears fields
 * that do not apply to the step's subsystem. A stepNumber of NEW_STEP marks a step not yet
 * numbered, and equality and hashing use only stepNumber.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.jobs.ICommand;
import com.torvirix.filerunner.view.jobs.IJobStep;

import java.util.Arrays;
import java.util.List;

public class SQLServerJobStep implements IJobStep {

	public static final int NEW_STEP = -1;

	private String jobId;
	private String stepId;
	private int stepNumber = NEW_STEP;
	private String stepName;
	private String stepNameOriginal;
	private Subsystem subsystem;
	private String command;
	/**
	 * New steps go to the next step on success and quit with failure on failure, holding the
	 * shared StepAction constants rather than copies.
	 */
	private StepAction onSuccess = StepAction.GO_TO_NEXT_STEP;
	private StepAction onFailure = StepAction.QUIT_WITH_FAILURE;
	private String server;
	private String database;
	private String userName;
	private int retryAttempts;
	private int retryInterval;
	private boolean logToTable;
	private String outputFileName;

	//@flags
	private boolean overwriteFile;
	/**
	 * These four booleans are set by setFlags but never read by getFlags; only the list choices
	 * and unsupportedflags feed the flags value.
	 */
	private boolean includeInStepHistory;
	private boolean writeToTable;
	private boolean overwriteToTable;
	private int stepNumberOriginal = -1;

	/**
	 * Flag bits other than 2, 4, 8, 16 and 32, kept by setFlags so getFlags can hand them back
	 * unchanged.
	 */
	private int unsupportedflags = 0;
	private int cmdexec_success_code = 0;

	/**
	 * Each holds one element of the matching list below, and getFlags sums their values.
	 */
	private TextListItem<Integer> fileLog;
	private TextListItem<Integer> historyLog;
	private TextListItem<Integer> stepHistoryLog;
	private SQLServerAgentProxy proxy;


	/**
	 * Each list pairs a flag bit with its label; value 0 means none of that list's bits is set.
	 */
	static final List<TextListItem<Integer>> FILE_LOG_LIST = Arrays.asList(
			new TextListItem<Integer>(0, "Don't log"),
			new TextListItem<Integer>(2, "Append to file")
	);

	static final List<TextListItem<Integer>> TABLE_LOG_LIST = Arrays.asList(
			new TextListItem<Integer>(0, "Only log step execution"),
			new TextListItem<Integer>(4, "Log some output"),
			new TextListItem<Integer>(32, "Log all output")
	);
	/**
	 * TABLE_LOG_LIST without the value 4 entry; normalize's default branch likewise drops value 4.
	 */
	static final List<TextListItem<Integer>> TABLE_LOG_LIST_NON_TSQL = Arrays.asList(
			new TextListItem<Integer>(0, "Only log step execution"),
			new TextListItem<Integer>(32, "Log all output")
	);
	static final List<TextListItem<Integer>> STEP_LOG_LIST = Arrays.asList(
			new TextListItem<Integer>(0, "Don't log"),
			new TextListItem<Integer>(8, "Overwrite each run"),
			new TextListItem<Integer>(16, "Append")
	);


	public SQLServerJobStep() {
		this.fileLog = FILE_LOG_LIST.get(0);
		this.historyLog = TABLE_LOG_LIST.get(0);
		this.stepHistoryLog = STEP_LOG_LIST.get(0);
		this.proxy = SQLServerAgentProxy.DEFAULT_PROXY;
	}

	public int getFlags() {
		// The parts occupy disjoint bits, so adding them equals OR-ing them: unsupportedflags 64,
		// fileLog 2, historyLog 32 and stepHistoryLog 16 give 114.
		return unsupportedflags + fileLog.getValue() + historyLog.getValue() + stepHistoryLog.getValue();
	}

	public void setFlags(int flags) {
		// For 114 (64+32+16+2) this picks fileLog index 1, historyLog index 2, stepHistoryLog
		// index 2 and leaves unsupportedflags 64, so getFlags returns 114 again. When bits 4 and
		// 32 are both set, 4 wins and 32 is lost on the way back; 8 likewise wins over 16.
		this.fileLog = FILE_LOG_LIST.get((flags & 2) == 2 ? 1 : 0);
		this.historyLog = TABLE_LOG_LIST.get((flags & 4) == 4 ? 1 : (flags & 32) == 32 ? 2 : 0);
		this.stepHistoryLog = STEP_LOG_LIST.get((flags & 8) == 8 ? 1 : (flags & 16) == 16 ? 2 : 0);
		// The same bits also set the four booleans, independently of the list choices, so 114 sets
		// overwriteFile and overwriteToTable only.
		this.overwriteFile = ((flags & 2) == 2);
		this.includeInStepHistory = ((flags & 4) == 4);
		this.writeToTable = ((flags & 8) == 8);
		this.overwriteToTable = ((flags & 16) == 16);
		// keep the bits not covered by the log settings above
		this.unsupportedflags = flags & (~(2+4+8+16+32));
	}

	/**
	 * Clean some of the non-related attributes from a step
	 * @return false if the step has no subsystem
	 */
	public boolean normalize() {
		if (subsystem == null) return false;
		// Names not listed fall to the default branch, which clears server and database and resets
		// historyLog from value 4 to value 0.
		switch (subsystem.getName()) {
		case "Snapshot":
		case "Merge":
		case "Distribution":
		case "LogReader":
			// These subsystems lose server, database and output file, and file and step-history
			// logging return to value 0, while historyLog keeps its choice.
			server = null;
			database = null;
			outputFileName = null;
			fileLog = FILE_LOG_LIST.get(0);
			stepHistoryLog = STEP_LOG_LIST.get(0);
			break;

		case "QueueReader":
			// Same clearing as the group above except that database is kept.
			server = null;
			outputFileName = null;
			fileLog = FILE_LOG_LIST.get(0);
			stepHistoryLog = STEP_LOG_LIST.get(0);
			break;

		case "ANALYSISCOMMAND":
			database = null;
			break;
		case "TSQL":
			server = null;
			// Proxy becomes null here rather than DEFAULT_PROXY, so code reading getProxy must
			// handle null.
			proxy = null;
			break;
		// ANALYSISQUERY keeps every field.
		case "ANALYSISQUERY":
			break;
		case "SSIS":
		case "PowerShell":
		case "CmdExec":
			server = null;
			database = null;
			break;
		default:
			server = null;
			database = null;
			// The null check guards the boxed Integer before it is compared with 4.
			if (historyLog.getValue() != null && historyLog.getValue().equals(4)) {
				historyLog = TABLE_LOG_LIST.get(0);
			}
		}

		return true;
	}

	public boolean isNew() {
		// True only while stepNumber is still NEW_STEP, as left by the constructor until
		// setStepNumber assigns a real number.
		if (stepNumber == NEW_STEP) return true;
		return false;
	}

	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public int getStepNumber() {
		return stepNumber;
	}

	public void setStepNumber(int stepNumber) {
		this.stepNumber = stepNumber;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getStepNameOriginal() {
		return stepNameOriginal;
	}

	public void setStepNameOriginal(String stepNameOriginal) {
		this.stepNameOriginal = stepNameOriginal;
	}

	public Subsystem getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(Subsystem subsystem) {
		this.subsystem = subsystem;
	}

	@Override
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public StepAction getOnSuccess() {
		return onSuccess;
	}

	public void setOnSuccess(StepAction onSuccess) {
		this.onSuccess = onSuccess;
	}

	public StepAction getOnFailure() {
		return onFailure;
	}

	public void setOnFailure(StepAction onFailure) {
		this.onFailure = onFailure;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getRetryAttempts() {
		return retryAttempts;
	}

	public void setRetryAttempts(int retryAttempts) {
		this.retryAttempts = retryAttempts;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public boolean isLogToTable() {
		return logToTable;
	}

	public void setLogToTable(boolean logToTable) {
		this.logToTable = logToTable;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public boolean isOverwriteFile() {
		return overwriteFile;
	}

	public void setOverwriteFile(boolean overwriteFile) {
		this.overwriteFile = overwriteFile;
	}

	public boolean isIncludeInStepHistory() {
		return includeInStepHistory;
	}

	public void setIncludeInStepHistory(boolean includeInStepHistory) {
		this.includeInStepHistory = includeInStepHistory;
	}

	public boolean isOverwriteToTable() {
		return overwriteToTable;
	}

	public void setOverwriteToTable(boolean overwriteToTable) {
		this.overwriteToTable = overwriteToTable;
	}

	@Override
	public boolean isEnabled() {
		// Always enabled; execute does nothing and supports always returns false, so no ICommand
		// is ever handled by a step.
		return true;
	}

	@Override
	public void execute(ICommand command) {
	}

	@Override
	public boolean supports(ICommand command) {
		return false;
	}

	@Override
	public int getNumber() {
		// Same value as getStepNumber; the table model shows it in its ID column.
		return stepNumber;
	}

	@Override
	public int hashCode() {
		// Only stepNumber is hashed, so two unnumbered steps hash and compare equal, and
		// renumbering a step changes its hash while it sits in a hash-based collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + stepNumber;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// The exact class is compared, so an instance of a subclass never equals a
		// SQLServerJobStep.
		if (getClass() != obj.getClass()) return false;
		SQLServerJobStep other = (SQLServerJobStep) obj;
		if (stepNumber != other.stepNumber) return false;
		return true;
	}

	public int getStepNumberOriginal() {
		return stepNumberOriginal;
	}

	public void setStepNumberOriginal(int stepNumberOriginal) {
		this.stepNumberOriginal = stepNumberOriginal;
	}

	public int getCmdexec_success_code() {
		return cmdexec_success_code;
	}

	public void setCmdexec_success_code(int cmdexec_success_code) {
		this.cmdexec_success_code = cmdexec_success_code;
	}

	public TextListItem<Integer> getFileLog() {
		return fileLog;
	}

	public void setFileLog(TextListItem<Integer> fileLog) {
		this.fileLog = fileLog;
	}

	public TextListItem<Integer> getHistoryLog() {
		return historyLog;
	}

	public void setHistoryLog(TextListItem<Integer> historyLog) {
		this.historyLog = historyLog;
	}

	public TextListItem<Integer> getStepHistoryLog() {
		return stepHistoryLog;
	}

	public void setStepHistoryLog(TextListItem<Integer> stepHistoryLog) {
		this.stepHistoryLog = stepHistoryLog;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public SQLServerAgentProxy getProxy() {
		return proxy;
	}

	public void setProxy(SQLServerAgentProxy proxy) {
		this.proxy = proxy;
	}

}
