/*
 * Holds the outcome of an export. A success carries the files written and an empty reason; a
 * failure carries a reason text and, when built from an exception, that exception too.
 */
package com.torvirix.filerunner.export;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ExportResult {

  private final boolean successful;
  private final List<File> files;
  private final String failureReason;
  private final Exception exception;

  ExportResult(String failureReason) {
    successful = false;
    this.failureReason = failureReason;
    // The shared empty list means filesExported is never null for a failure, but the list cannot
    // be modified.
    this.files = Collections.EMPTY_LIST;
    this.exception = null;
  }

  ExportResult(Exception failureReason) {
    successful = false;
    // The reason is the exception's message, which may be null.
    this.failureReason = failureReason.getMessage();
    this.files = Collections.EMPTY_LIST;
    this.exception = failureReason;
  }

  ExportResult(List<File> files) {
    this.successful = true;
    this.failureReason = "";
    // The caller's list is stored as given.
    this.files = files;
    this.exception = null;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public String getFailureReason() {
    return failureReason;
  }

  public List<File> filesExported() {
    return files;
  }

  public Exception getException() {
    return exception;
  }
}
