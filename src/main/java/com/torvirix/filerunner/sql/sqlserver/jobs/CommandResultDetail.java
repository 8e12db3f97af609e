/*
 * Describes what happened to one job object: its ok flag, an optional message and an optional
 * exception. Instances are built only through the static factories, which set the flag and the
 * exception together.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.view.jobs.IJobObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

public class CommandResultDetail implements ICommandResultDetail<IJobObject>{
	
	private final IJobObject object;
	private String message;
	/**
	 * Left null by the private constructor and set by every factory. The success factories set it
	 * to empty; failure stores the Optional it is given, as is.
	 */
	private Optional<Exception> exception;
	private boolean success;
	
	/**
	 * The message stays null here, so getMessage returns null for this kind of detail.
	 */
	public static CommandResultDetail success(IJobObject object) {
		final CommandResultDetail c = new CommandResultDetail(object);
		c.success = true;
		c.exception = Optional.empty();
		return c;
	}

	public static CommandResultDetail success(IJobObject object, String message) {
		final CommandResultDetail c = new CommandResultDetail(object);
		c.message = message;
		c.success = true;
		c.exception = Optional.empty();
		return c;
	}
	
	/**
	 * The caller must pass a non-null Optional, because toString calls isPresent on it.
	 */
	public static CommandResultDetail failure(IJobObject object, final String message, final Optional<Exception> exception) {
		final CommandResultDetail c = new CommandResultDetail(object);
		c.message = message;
		c.exception = exception;
		c.success = false;
		return c;
	}

	private CommandResultDetail(IJobObject object) {
		this.object = object;
	}

	@Override
	public IJobObject getObject() {
		return object;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Optional<Exception> getException() {
		return exception;
	}

	@Override
	public boolean isOK() {
		return success;
	}

	@Override
	public String toString() {
		// When an exception is present, its full stack trace is printed into this writer and
		// appended after the Optional's own text.
		final StringWriter sw = new StringWriter();
		if (exception.isPresent())
			exception.get().printStackTrace(new PrintWriter(sw));
		return new StringBuilder().append("Job: ").append(object).append(", message: ").append(message)
				.append(", success: ").append(success).append(",exception:").append(exception).append(sw.toString())
				.toString();
	}
}
