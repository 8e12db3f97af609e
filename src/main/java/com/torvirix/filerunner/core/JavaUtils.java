package com.torvirix.filerunner.core;

public final class JavaUtils {

	private JavaUtils() {
	}

	/**
	 * The feature version of the running JVM, e.g. 17 for "17.0.9".
	 */
	public static int getJavaVersion() {
		return Runtime.version().feature();
	}
}
