/*
 * Marks DDL clauses that can report whether IF EXISTS was given.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

public interface IExistingOnly {
	boolean isIfExists();
}
