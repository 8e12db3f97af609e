/*
 * The portable column types that each table operator maps to its own SQL type.
 */
package com.torvirix.dbrunner.table;

public enum DataType {
	TEXT, INT, LONG, FLOAT, DATETIME, VARBINARY
}
