/*
 * A debug helper that prints the current time, the thread name, the calling method and that
 * method's caller, then the comment, to standard output.
 */
package com.torvirix.filerunner.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MiscUtils {

	/**
	 * SimpleDateFormat keeps internal state while formatting, which is why its use below is
	 * synchronized.
	 */
	private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static void printNow(Object comment) {
		printNow((comment == null) ? "" : comment.toString());
	}

	/**
	 * Print current time:date:thread in case of multi-threading, along with method and
	 * comment. Also includes caller, so caller=>method
	 */
	@SuppressWarnings("javadoc")
	public static void printNow(String comment) {
		String methodName = "";
		StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		if (stacktrace != null && stacktrace.length >= 3) {
			// Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller. When
			// the Object overload is used, index 2 is that overload instead.
			StackTraceElement e = stacktrace[2];
			methodName = e.getClassName() + "." + e.getMethodName() + "# ";

			if (stacktrace.length > 3) {
				StackTraceElement caller = stacktrace[3];
				methodName = caller.getClassName() + "." + caller.getMethodName() + "=> " + methodName;
			}
		}
		String now;
		synchronized (sdfDate) {
			now = sdfDate.format(new Date());
		}
		System.out.println(now + ":\n" //
				+ Thread.currentThread().getName() + "@" //
				+ methodName + comment);
	}
}
