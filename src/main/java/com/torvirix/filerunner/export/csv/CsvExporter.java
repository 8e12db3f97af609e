/*
 * Writes one result table as UTF-8 CSV: a header of column names, then one line per row of display
 * strings. Only the first table in the list is read, or its selected-cell snapshot when
 * selectionOnly is set. Progress is reported every 500 rows, and cancellation is checked before
 * each row, stopping the export with false.
 */
package com.torvirix.filerunner.export.csv;

import com.torvirix.filerunner.export.IExporter;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.view.ICompletionProgress;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CsvExporter implements IExporter<CsvPreference> {

	@Override
	public boolean export(List<IResultSetTable> rstd, boolean selectionOnly, OutputStream outStream, CsvPreference fc,
			ICompletionProgress progress) throws Exception {
		// Without preferences nothing is written and the export reports failure.
		if (fc == null) {
			return false;
		}
		progress.status(0, "Preparing file");
		// The writer is closed on every exit, including cancellation, and closing it also closes
		// outStream.
		try (CsvListWriter cv = new CsvListWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), fc);) {
			IResultSetTable rs = selectionOnly ? rstd.get(0)
					.getSelectedSnapshot() : rstd.get(0);

			cv.writeHeader(IntStream.range(0, rs.getColumnCount())
					.mapToObj(rs::getColumnName)
					.collect(Collectors.toList())
					.toArray(new String[0]));
			progress.status(0, "Wrote column names");

			// One array is reused for every row; the inner loop overwrites each slot before the
			// row is written.
			String[] obs = new String[rs.getColumnCount()];
			for (int i = 0; i < rs.getRowCount(); i++) {

				if (progress.isCancelled()) {
					progress.status(100, "Cancelled");
					return false;
				}

				// For example, row 1000 of 4000 reports 25 percent.
				if (i % 500 == 0) {
					progress.status((int) (i * 1.0 / (rs.getRowCount() * 1.0) * 100.0),
									"Processed: " + i + " / " + rs.getRowCount());
				}

				for (int ii = 0; ii < rs.getColumnCount(); ii++) {
					obs[ii] = rs.getValueForDisplay(i, ii);
				}
				cv.write(obs);
			}

			progress.status(100, "Done");
			return true;
		}
	}
}
