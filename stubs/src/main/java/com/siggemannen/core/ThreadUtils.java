// Stand-in for the outside library com.siggemannen.core: thread helpers.
package com.siggemannen.core;

public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Sleeps for millis. An interrupt ends the sleep early and keeps the thread's interrupt flag set.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
