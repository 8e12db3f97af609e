/*
 * Uncaught-exception handler that logs each throwable at error level, using its printed stack
 * trace as the log message and the throwable itself as the attached exception.
 */
package com.torvirix.filerunner.view;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final static Logger LOGGER = LoggerFactory.getLogger(SwingExceptionHandler.class);

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        String stackTrace = generateStackTrace(e);
        if (stackTrace != null)
        {
            LOGGER.error(stackTrace, e);
        }
    }

    private String generateStackTrace(Throwable e)
    {
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter flushes it, so the writer holds the whole trace before toString.
        try (PrintWriter w = new PrintWriter(writer))
        {
            e.printStackTrace(w);
        }
        return writer.toString();
    }

}
