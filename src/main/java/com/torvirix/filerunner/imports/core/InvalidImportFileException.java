/*
 * Checked exception for an import file that cannot be used, carrying a Reason alongside the
 * message and optional cause.
 */
package com.torvirix.filerunner.imports.core;

public final class InvalidImportFileException extends Exception 
{
    private final Reason reason;

    public InvalidImportFileException(Reason reason, String message, Throwable cause)
    {
      super(message, cause);
      this.reason = reason;
    }

    public InvalidImportFileException(Reason reason, String message)
    {
      // No cause is recorded.
      this(reason, message, null);
    }

    public Reason getReason()
    {
      return reason;
    }

    public static enum Reason
    {
      FILE_NOT_FOUND, EMPTY_FILE, NO_PERMISSION_TO_READ, UNKNOWN, UNSUPPORTED;
    }
}
