/*
 * Writes a script for the first result table, or a snapshot of its selection, through the table
 * operator of the database held in the ScriptSetting. Progress and cancellation callbacks are
 * placed on the settings' options before scripting starts, so the operator can report rows and
 * stop early.
 */
package com.torvirix.filerunner.export.inserts;

import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.dbrunner.table.ScriptOptions;
import com.torvirix.filerunner.export.IExporter;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.view.ICompletionProgress;

import java.io.OutputStream;
import java.util.List;

public class ScriptExporter implements IExporter<ScriptSetting> {
	@Override
	public boolean export(List<IResultSetTable> rstd, boolean selectionOnly, OutputStream outStream, ScriptSetting preferences, ICompletionProgress progress) throws Exception {
		IResultSetTable rs;

		// Only the first table in the list is exported; any others are ignored.
		if (selectionOnly) {
			rs = rstd.get(0).getSelectedSnapshot();
		} else {
			rs = rstd.get(0);
		}

		ServerDatabase sd = preferences.getDatabase();

		// Without a database there is no table operator, so the export ends at 100 percent with an
		// error and reports failure.
		if (sd == null) {
			progress.status(100, "No current database, cannot script",new Exception("Current database must be selected"));
			return false;
		}

		ITableOperator to = sd.getDb().getDatabaseOperator().getTableOperator();
		ScriptOptions options = preferences.getOptions();
		// Percent is row over total rows, e.g. row 50 of 200 gives 25; an empty table reports 0
		// instead of dividing by zero.
		options.setRowCounterCallback((row, rows) -> progress.status((int) (rs.getRowCount() > 0 ? 100.0 * row / (double) rs.getRowCount() : 0.0), "Processed: " + row + "/" + rs.getRowCount() + " rows"));
		options.setCancelled(() -> progress.isCancelled());
		to.script(rs.toResultSet(), outStream, options);

		return true;
	}
}
