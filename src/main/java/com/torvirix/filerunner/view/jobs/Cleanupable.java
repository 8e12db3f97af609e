/*
 * Declares a single cleanup hook, which IJobServer and IJobServerManager both inherit.
 */
package com.torvirix.filerunner.view.jobs;

public interface Cleanupable {
	void cleanup();
}
