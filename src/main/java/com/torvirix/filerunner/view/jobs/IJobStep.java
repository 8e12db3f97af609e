/*
 * One job step, with a step number and the command it runs.
 */
package com.torvirix.filerunner.view.jobs;

public interface IJobStep extends IJobObject {

	int getNumber();

	String getCommand();

}
