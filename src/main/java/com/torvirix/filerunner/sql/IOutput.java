/*
 * Reports which OutputFormat an implementing output uses.
 */
package com.torvirix.filerunner.sql;

public interface IOutput {
OutputFormat getFormat();
}
