/*
 * Streams the first result table, or a snapshot of its selection, as indented UTF-8 JSON shaped as
 * an object whose rows array holds one object per row, keyed by column name. Each non-null cell is
 * written through a cast chosen by the column's SQL field type, and nulls become JSON null.
 * Cancellation is checked before each row and ends a well-formed but partial document.
 */
package com.torvirix.filerunner.export.json;

import com.google.gson.stream.JsonWriter;
import com.torvirix.filerunner.export.IExporter;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.TimeStampWrapperHandler;
import com.siggemannen.view.ICompletionProgress;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import microsoft.sql.DateTimeOffset;

public class JsonExporter implements IExporter<Object> {
	@Override
	public boolean export(List<IResultSetTable> rstd, boolean selectionOnly, OutputStream outStream, Object preferences, ICompletionProgress progress) throws Exception {
		IResultSetTable rs;

		if (selectionOnly) {
			rs = rstd.get(0).getSelectedSnapshot();
		} else {
			rs = rstd.get(0);
		}

		// Try-with-resources closes the writer, and with it the caller's output stream, on every
		// exit path.
		try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8))) {
			writer.setIndent("  ");
			writer.beginObject();
			writer.name("rows");
			writer.beginArray();
			for (int i = 0; i < rs.getRowCount(); i++) {
				// Checked once per row, so a cancel takes effect between rows, never in the middle
				// of one.
				if (progress.isCancelled()) {
					progress.status(100, "Cancelled");
					// The writer refuses to close an incomplete document.
					writer.endArray().endObject();
					return false;
				}
				try {
					writer.beginObject();
					for (int ii = 0; ii < rs.getColumnCount(); ii++) {
						String columnName = rs.getColumnName(ii);
						Object value = rs.getValueAt(i, ii);

						writer.name(columnName);
						if (value != null) {
							switch (rs.getFieldType(ii)) {
								case SQLLONG:
									writer.value((long) value);
									break;
								case SQLDATE:
									writer.value(TimeStampWrapperHandler.getValue(value));
									break;
								case SQLSTRING:
								case SQLXMLSTRING:
									writer.value((String) value);
									break;
								case SQLINTEGER:
									writer.value((int) value);
									break;
								case SQLFLOAT:
									// Going through BigDecimal writes the double's shortest
									// decimal form, e.g. 0.1 is written as 0.1.
									writer.value(BigDecimal.valueOf((double) value));
									break;
								case SQLBOOLEAN:
									// Booleans arrive as integers; only 1 maps to true, any other
									// value to false.
									writer.value((int) value == 1);
									break;
								case SQLGEOMETRY:
								case SQLGEOGRAPHY:
									writer.value(value.toString());
									break;
								case SQLDATEWITHZONE:
									writer.value(TimeStampWrapperHandler.getTimestampValue( ((DateTimeOffset)value).getTimestamp(), false));
									break;
								// An unhandled field type aborts the whole export instead of
								// writing a guessed value.
								default:
									throw new RuntimeException("Unknown SQL-type " + rs.getFieldType(ii) + " detected while fetching column value");
							}
						} else {
							writer.nullValue();
						}
					}
					writer.endObject();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			writer.endArray();
			writer.endObject();

			return true;
		}
	}
}
