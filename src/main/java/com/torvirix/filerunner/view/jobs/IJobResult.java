/*
 * A job outcome with a message, ordered by its JobResultType.
 */
package com.torvirix.filerunner.view.jobs;

public interface IJobResult extends Comparable<IJobResult> {

	JobResultType getResult();

	String getResultMessage();

	@Override
	default int compareTo(IJobResult o) {
		// The ordering follows JobResultType's natural order and ignores the message.
		return this.getResult().compareTo(o.getResult());
	}
}
