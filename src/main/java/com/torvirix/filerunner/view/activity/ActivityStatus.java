/*
 * Lists two activity states, idle and running.
 */
package com.torvirix.filerunner.view.activity;

public enum ActivityStatus
{
	IDLE, RUNNING;
}
