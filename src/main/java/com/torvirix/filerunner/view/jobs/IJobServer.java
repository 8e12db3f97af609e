/*
 * A copyable, comparable job server that lists its jobs through a callback, adds jobs and runs
 * commands across a list of its job objects. Two execute defaults chain into the four-argument
 * execute, filling in a null runner and then a null target. This lets callers without a runner or
 * target use the shorter forms.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.ICopyable;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.siggemannen.view.multiple.MultipleUIBackgroundRunner;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;

public interface IJobServer extends IJobObject, Cleanupable, ICopyable<IJobServer>, Comparable<IJobServer> {

	void getJobs(Consumer<List<IJob>> jobsDone);

	default ICommandResult<IJobObject> execute(ICommand command, List<IJobObject> jobObjects) {
		// With no runner given, the null runner is passed on through the three-argument overload.
		return this.execute(command, jobObjects, null);
	}

	default ICommandResult<IJobObject> execute(ICommand command, List<IJobObject> jobObjects,
			MultipleUIBackgroundRunner runner) {
		// Forwards a null target and the given runner.
		return this.execute(command, null, jobObjects, runner);
	}

	IJob addJob(JPanel panel);

	public <E> ICommandResult<IJobObject> execute(ICommand command, E target, List<IJobObject> jobObjects,
			MultipleUIBackgroundRunner runner);

	String getId();

	IJobServerManager getJobServerManager();

	/**
	 * Servers sort by label, ignoring case, with each label passed through StringUtils.isBlank
	 * with an empty-string fallback. For example, "beta" sorts after "Alpha".
	 */
	@Override
	default int compareTo(IJobServer o) {
		return StringUtils.isBlank(this.getLabel(), "").compareToIgnoreCase(StringUtils.isBlank(o.getLabel(), ""));
	}
}
