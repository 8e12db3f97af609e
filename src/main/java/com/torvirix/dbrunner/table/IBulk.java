package com.torvirix.dbrunner.table;

/**
 * Rows to insert: next moves to the following row, getData gives its values.
 */
public interface IBulk {

	boolean next();

	Object[] getData();
}
