/*
 * A generic log entry: a server, an object, a log date and a message.
 */
package com.torvirix.filerunner.view.jobs;

import java.time.LocalDateTime;

public interface ILogRecord<E, T> {

	E getServer();

	T getObject();

	LocalDateTime getLogDate();

	String getMessage();
}
