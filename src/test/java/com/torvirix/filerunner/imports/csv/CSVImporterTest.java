/*
 * Runs CSV imports into a local PostgreSQL, and into MariaDB in one case, and compares the created
 * columns and stored rows with the types set in the settings. importFile writes the content to a
 * temp file and imports it with a fixed three-column layout. Other cases cover a failing value,
 * cancelling through RecordingStatus at a given row count, and the preview's reset of detected
 * types while a modal dialog is open.
 */
package com.torvirix.filerunner.imports.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.filerunner.imports.core.ColumnSelected;
import com.torvirix.filerunner.imports.core.FileImporterModel;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.ImportTablePreview;
import com.torvirix.filerunner.imports.core.PreviewTableModel;
import com.torvirix.filerunner.imports.core.RecordingStatus;
import com.torvirix.filerunner.sql.ServerDatabase;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importing CSV files into PostgreSQL with the types chosen in the preview.
 */
class CSVImporterTest {

	/**
	 * Static and shared by every test, so each test writes a file named after its own table.
	 */
	@TempDir
	static File folder;

	private final Database db = LocalServers.postgres();

	/**
	 * Writes the content as a UTF-8 file named after the table and imports it with comma
	 * separators, double-quote quoting, no row-number column, and the three columns id INT, name
	 * TEXT and amount FLOAT, all selected.
	 */
	private ImportResult importFile(String table, String content, RecordingStatus status) throws Exception {
		File file = new File(folder, table + ".csv");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		FileImporterModel model = new FileImporterModel();
		model.setTableName(table);
		CSVImportSettings settings = new CSVImportSettings();
		settings.setCharSeparator(",");
		settings.setQuotedChar("\"");
		settings.setIncludeRowNumberColumn(false);
		settings.setDbColumns(new ArrayList<>(List.of(new Column("id", ColumnType.INT), new Column("name", ColumnType.TEXT),
				new Column("amount", ColumnType.FLOAT))));
		settings.setColumnSelected(new ColumnSelected(3));
		return new CSVImporter(model, null, new ServerDatabase(db, LocalServers.DATABASE)).execute(status, settings, file);
	}

	@Test
	void importsQuotedSeparatorsAndReportsValuesThatAreNoNumbers() throws Exception {
		// Dropping the table first makes the first import create it from the settings' column
		// types.
		LocalServers.execute(db, LocalServers.DATABASE, "DROP TABLE IF EXISTS csv_people");

		// Three lines but two data rows: the header line is not counted as a row, and the quotes
		// keep the comma inside "Smith, John" out of the separator split.
		ImportResult result = importFile("csv_people", "id,name,amount\n1,\"Smith, John\",1.5\n2,\"Doe, Jane\",2\n", new RecordingStatus());

		assertTrue(result.isSuccessful(), result.getFailureReason());
		assertEquals(2, result.getRowsImported());
		// INT becomes integer, TEXT becomes text and FLOAT becomes double precision.
		assertEquals(List.of("id|integer", "name|text", "amount|double precision"), RecordingStatus.rows(db, LocalServers.DATABASE,
				"SELECT column_name, data_type FROM information_schema.columns WHERE table_name = 'csv_people' ORDER BY ordinal_position"));
		// The amount 2 reads back as "2", not "2.0", because PostgreSQL prints a whole double
		// precision value without a fraction.
		assertEquals(List.of("1|Smith, John|1.5", "2|Doe, Jane|2"),
				RecordingStatus.rows(db, LocalServers.DATABASE, "SELECT * FROM csv_people ORDER BY id"));

		// Into the same table: "x" in the INT column fails the import and names the value.
		result = importFile("csv_people", "id,name,amount\n3,Ok,1\nx,Bad,2\n", new RecordingStatus());

		assertFalse(result.isSuccessful());
		assertTrue(result.getFailureReason().contains("'x'"), result.getFailureReason());
		// The count stays at the two rows of the first import, so the valid row 3 that came before
		// "x" is not kept either.
		assertEquals(List.of("2"), RecordingStatus.rows(db, LocalServers.DATABASE, "SELECT count(*) FROM csv_people"));
	}

	@Test
	void cancelledImportStops() throws Exception {
		LocalServers.execute(db, LocalServers.DATABASE, "DROP TABLE IF EXISTS csv_cancelled");
		StringBuilder content = new StringBuilder("id,name,amount\n");
		// 5000 data rows, well past the 1000 at which the status cancels.
		for (int i = 1; i <= 5000; i++) {
			content.append(i).append(",n").append(i).append(',').append(i).append(".5\n");
		}

		ImportResult result = importFile("csv_cancelled", content.toString(), new RecordingStatus("Imported 1000 rows"));

		assertSame(ImportResult.CANCELLED, result);
		// Exactly 1000 rows remain: the rows before the cancelling status stay in the table and
		// none after it.
		assertEquals(List.of("1000"), RecordingStatus.rows(db, LocalServers.DATABASE, "SELECT count(*) FROM csv_cancelled"));
	}

	@Test
	void everyTargetDatabaseGetsAllRowsNumberedFromOne() throws Exception {
		Database maria = LocalServers.mariadb();
		for (Database target : List.of(db, maria)) {
			LocalServers.execute(target, LocalServers.DATABASE, "DROP TABLE IF EXISTS csv_two_targets");
		}
		File file = new File(folder, "csv_two_targets.csv");
		Files.write(file.toPath(), "id,name\n1,a\n2,b\n".getBytes(StandardCharsets.UTF_8));
		FileImporterModel model = new FileImporterModel();
		model.setTableName("csv_two_targets");
		CSVImportSettings settings = new CSVImportSettings();
		settings.setCharSeparator(",");
		settings.setQuotedChar("\"");
		// No dbColumns are set, so the columns come from the file, with a row number added in
		// front.
		settings.setIncludeRowNumberColumn(true);
		settings.setColumnSelected(new ColumnSelected(2));

		// One importer with two targets of different kinds, so the same file goes to both servers.
		ImportResult result = new CSVImporter(model, null, List.of(new ServerDatabase(db, LocalServers.DATABASE), new ServerDatabase(maria, LocalServers.DATABASE)))
				.execute(new RecordingStatus(), settings, file);

		assertTrue(result.isSuccessful(), result.getFailureReason());
		for (Database target : List.of(db, maria)) {
			// "1|1|a" is row_id, then id, then name: the row number is the first column and counts
			// from 1 on each target.
			assertEquals(List.of("1|1|a", "2|2|b"), RecordingStatus.rows(target, LocalServers.DATABASE, "SELECT * FROM csv_two_targets ORDER BY row_id"));
		}
	}

	@Test
	void resettingOnlyDetectedTypesKeepsTheTypeTheUserChose() throws Exception {
		// Two columns, a and b, with one data row "1", "2".
		PreviewTableModel model = new PreviewTableModel(new Vector<>(List.of("a", "b")), new Vector<>(List.of(new Vector<>(List.of("1", "2")))));
		JTable table = new JTable(model);
		new ImportTablePreview().detectTypes(table);
		// as the type row's editor sets a type
		table.setValueAt(ColumnType.FLOAT, 0, 0);

		// resetDataTypes opens a modal dialog, so it runs later on the event thread and this
		// thread stays free to find the dialog and answer it.
		SwingUtilities.invokeLater(() -> new ImportTablePreview().resetDataTypes(table));
		JOptionPane pane = null;
		// Polls every 100 ms, at most 100 times, so about 10 seconds, for a showing dialog whose
		// first component is a JOptionPane.
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			}
		}
		JOptionPane reset = pane;
		// Setting the value as if the option had been clicked closes the dialog and lets
		// resetDataTypes go on.
		SwingUtilities.invokeAndWait(() -> reset.setValue("Only reset autodetected"));
		// This empty task waits until events already queued by the answer have run, so the
		// assertion sees the reset.
		SwingUtilities.invokeAndWait(() -> {
		});

		// Column a keeps the FLOAT set by hand, while b, whose type came from detection, is reset
		// to TEXT.
		assertEquals(List.of(ColumnType.FLOAT, ColumnType.TEXT),
				model.getDbColumns().stream().map(c -> c.getStandardType().orElseThrow()).collect(Collectors.toList()));
	}
}
