/*
 * The base contract for servers, jobs, steps and schedules: a label, an icon, an enabled flag, and
 * commands to run and test for support.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;

public interface IJobObject extends ILabel, IIcon {

	boolean isEnabled();

	void execute(ICommand command);

	boolean supports(ICommand command);

	/**
	 * Only objects that override this are sent down the parameterised, runner-based execute path
	 * in EnableDisableJobAction.
	 */
	default boolean needsParameters(ICommand command) {
		return false;
	}

}
