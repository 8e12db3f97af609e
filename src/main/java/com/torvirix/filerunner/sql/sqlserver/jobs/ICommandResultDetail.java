/*
 * Contract for the outcome of one job object: the object, a success flag, a message and an
 * optional exception.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.view.jobs.IJobObject;

import java.util.Optional;

public interface ICommandResultDetail<E extends IJobObject>{


	E getObject();

	boolean isOK();
	
	String getMessage();
	
	Optional<Exception> getException();
}
