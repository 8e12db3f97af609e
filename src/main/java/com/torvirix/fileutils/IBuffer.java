package com.torvirix.fileutils;

import java.io.Closeable;
import java.io.IOException;

/**
 * A column of values kept in a file. Values are appended and read back by their 0-based index,
 * also while more are still being appended.
 */
public interface IBuffer extends Closeable {

	void writeInt(int value) throws IOException;

	void writeLong(long value) throws IOException;

	void writeDouble(double value) throws IOException;

	void writeString(String value) throws IOException;

	int readInt(int index) throws IOException;

	long readLong(int index) throws IOException;

	double readDouble(int index) throws IOException;

	String readString(int index) throws IOException;

	/**
	 * Writes what is pending; called when no more values will come.
	 */
	void setToReadMode() throws IOException;

	/**
	 * In sort mode values are read in random order, so smaller blocks are cached.
	 */
	void setSortMode(boolean sortMode);

	/**
	 * Deletes the buffer's files.
	 */
	@Override
	void close() throws IOException;
}
