/*
 * Describes an import outcome in one of three forms. A failure carries a reason and an optional
 * exception, CANCELLED is one shared instance, and a success carries the processed files and a row
 * count. Only durationMs can be set after construction, and it stays 0 unless a caller sets it.
 */
package com.torvirix.filerunner.imports.core;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ImportResult
{
	private final boolean successful;

	private final List<File> files;

	private final String failureReason;

	private final boolean cancelled;

	private int rowsImported;

	/**
	 * One shared instance; its files list is empty and it is not successful.
	 */
	public static ImportResult CANCELLED = new ImportResult(true);

	private final Exception exception;

	private long durationMs;

	public ImportResult(String failureReason)
	{
		this(failureReason, null);
	}

	public ImportResult(String failureReason, Exception ex)
	{
		this.exception = ex;
		this.successful = false;
		this.failureReason = failureReason;
		// Failures report no files and zero rows imported.
		this.files = Collections.EMPTY_LIST;
		this.cancelled = false;
	}

	private ImportResult(boolean cancelled)
	{
		this.successful = false;
		this.failureReason = "";
		this.files = Collections.EMPTY_LIST;
		this.cancelled = cancelled;
		this.exception = null;
	}

	public ImportResult(List<File> files, int rowsImported)
	{
		this.successful = true;
		this.failureReason = "";
		this.files = files;
		this.cancelled = false;
		this.exception = null;
		this.rowsImported = rowsImported;
	}

	public boolean isSuccessful()
	{
		return successful;
	}

	public String getFailureReason()
	{
		return failureReason;
	}

	public List<File> getFilesProcessed()
	{
		return files;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public Exception getException()
	{
		return exception;
	}

	public long getDurationMs()
	{
		return durationMs;
	}

	public void setDurationMs(long durationMs)
	{
		this.durationMs = durationMs;
	}

	public int getRowsImported()
	{
		return rowsImported;
	}

}
