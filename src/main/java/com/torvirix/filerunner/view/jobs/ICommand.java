/*
 * A labelled command that job objects run, identified by a command name.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.core.ILabel;

public interface ICommand<E extends IJobObject> extends ILabel {

	public String getCommandName();
}
