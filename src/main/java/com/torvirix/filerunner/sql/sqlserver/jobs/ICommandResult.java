/*
 * Contract for a command's outcome: overall OK, cancelled and queued flags plus the per-object
 * details.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.view.jobs.IJobObject;

import java.util.List;

public interface ICommandResult<E extends IJobObject>{

	boolean isOK();
	
	boolean isCancelled();

	boolean isQueued();
	
	List<ICommandResultDetail<E>> getDetails();
	
	
	
}
