/*
 * Writes the given tables to a stream using the options and progress object; ExportAction turns a
 * false result into a failure.
 */
package com.torvirix.filerunner.export;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.view.ICompletionProgress;

import java.io.OutputStream;
import java.util.List;

public interface IExporter<T> {

  boolean export(List<IResultSetTable> model, boolean selectionOnly, OutputStream outputStream,
    T options, ICompletionProgress p) throws Exception;
}
