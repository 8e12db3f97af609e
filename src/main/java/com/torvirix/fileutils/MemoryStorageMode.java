package com.torvirix.fileutils;

/**
 * Where a result column keeps its values: all in memory, or the first part in memory and the rest
 * in a file buffer.
 */
public enum MemoryStorageMode {
	IN_MEMORY,
	MIXED;

	/**
	 * A column can only move further out of memory; values already in a file are not taken back.
	 */
	public boolean canChangeTo(MemoryStorageMode mode) {
		return mode.ordinal() > ordinal();
	}
}
