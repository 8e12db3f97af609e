/*
 * Fills a PostgreSQL table with three rows, exports them through the program's export actions and
 * reads each file back into lists of strings to compare with COLUMNS and ROWS. Numbers are
 * normalised through BigDecimal and empty text is read as null, so every format is compared to the
 * same expected lists. Other tests cover XML name rewriting, Excel date styles, numbered follow-on
 * file names, CSV separators and quote modes, the CSV options dialog, an INSERT script replayed
 * into a second table, and cancellation through ICompletionProgress.
 */
package com.torvirix.filerunner.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.table.ScriptOptions;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.export.csv.CsvExportAction;
import com.torvirix.filerunner.export.excel.ExcelAction;
import com.torvirix.filerunner.export.inserts.ScriptExportAction;
import com.torvirix.filerunner.export.inserts.ScriptSetting;
import com.torvirix.filerunner.export.json.JsonExportAction;
import com.torvirix.filerunner.export.xml.XMLExportAction;
import com.torvirix.filerunner.sql.OutputBuilder;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.ResultSetTableModel;
import com.siggemannen.view.ICompletionProgress;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.quote.AlwaysQuoteMode;
import org.supercsv.quote.NormalQuoteMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Exports of a PostgreSQL query result through the program's export actions, read back with
 * POI, Super CSV, the DOM parser and Gson.
 */
class ExportFormatsTest {

	/**
	 * Expected header and rows as text; null marks SQL NULL.
	 */
	private static final List<String> COLUMNS = List.of("id", "name", "amount");
	/**
	 * Arrays.asList because List.of rejects null elements; row 2's name holds a semicolon, double
	 * quotes and a comma to exercise CSV quoting.
	 */
	private static final List<List<String>> ROWS = List.of(Arrays.asList("1", "alpha", "1.5"),
			Arrays.asList("2", "semi;colon \"quoted\", comma", null), Arrays.asList("3", null, "-2.25"));

	/**
	 * Shared by every test and by the readers that query the database.
	 */
	private static Database db;

	@TempDir
	File folder;

	@BeforeAll
	static void createTables() throws Exception {
		db = LocalServers.postgres();
		// Drop and create on each run so export_src always holds the same three rows and
		// export_dst starts empty; LIKE copies export_src's columns.
		LocalServers.execute(db, LocalServers.DATABASE, "DROP TABLE IF EXISTS export_src; DROP TABLE IF EXISTS export_dst; "
				+ "CREATE TABLE export_src (id INT, name TEXT, amount DOUBLE PRECISION); CREATE TABLE export_dst (LIKE export_src); "
				+ "INSERT INTO export_src VALUES (1, 'alpha', 1.5), (2, 'semi;colon \"quoted\", comma', NULL), (3, NULL, -2.25)");
	}

	/**
	 * Runs a query and returns its rows as an export-ready table model.
	 */
	private static IResultSetTable query(String sql) throws Exception {
		final SQLOptions options = new SQLOptions.Builder().build();
		try (Connection c = db.createConnection(LocalServers.DATABASE, null); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// The rows are processed inside the try because the connection, statement and result
			// set close when it ends; the returned model has to hold everything the exports read.
			final ResultSetTableModel table = new ResultSetTableModel(rs, options);
			table.process(rs, options, n -> {
			});
			return table;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static ExportResult export(ExportAction action, Object preferences, File file, ICompletionProgress progress) throws Exception {
		// ORDER BY id keeps the rows in the order of ROWS; false turns selection-only off.
		return action.export(file.getAbsolutePath(), List.of(query("SELECT * FROM export_src ORDER BY id")), false, preferences, progress);
	}

	/**
	 * Reads one exported file back as header plus rows.
	 */
	private interface Reading {
		List<List<String>> read(File file) throws Exception;
	}

	/**
	 * Each case is the extension, the action, its preferences (CSV takes a CsvPreference, the
	 * others null) and the reader for that format.
	 */
	static Stream<Arguments> formats() {
		return Stream.of(Arguments.of("xlsx", new ExcelAction(null), null, (Reading) ExportFormatsTest::readExcel),
				Arguments.of("csv", new CsvExportAction(null), CsvPreference.STANDARD_PREFERENCE, (Reading) ExportFormatsTest::readCsv),
				Arguments.of("xml", new XMLExportAction(null), null, (Reading) ExportFormatsTest::readXml),
				Arguments.of("json", new JsonExportAction(null), null, (Reading) ExportFormatsTest::readJson));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("formats")
	void exportedFileReadsBackToTheQueriedRows(String extension, ExportAction<?> action, Object preferences, Reading reading) throws Exception {
		final File file = new File(folder, "export." + extension);

		final ExportResult result = export(action, preferences, file, (percent, message, error) -> {
		});

		assertTrue(result.isSuccessful(), result.getFailureReason());
		assertEquals(List.of(file), result.filesExported());
		final List<List<String>> expected = new ArrayList<>();
		expected.add(COLUMNS);
		expected.addAll(ROWS);
		// The file must read back as COLUMNS followed by ROWS.
		assertEquals(expected, reading.read(file));
	}

	@Test
	void xmlRewritesColumnNamesThatAreNoXmlNames() throws Exception {
		final File file = new File(folder, "names.xml");

		// "full name" holds a space and "1st" begins with a digit; neither is a valid XML element
		// name.
		final ExportResult result = new XMLExportAction(null).export(file.getAbsolutePath(), List.of(query("SELECT 'x' AS \"full name\", 1 AS \"1st\"")),
				false, null, (percent, message, error) -> {
				});

		assertTrue(result.isSuccessful(), result.getFailureReason());
		// The space becomes an underscore and the leading digit gets an underscore in front; the
		// value 1 reads back as the text "1".
		assertEquals(List.of(List.of("full_name", "_1st"), List.of("x", "1")), readXml(file));
	}

	@Test
	void excelShowsTheTimeOnlyForDatesThatHaveOne() throws Exception {
		final File file = new File(folder, "dates.xlsx");

		// One timestamp has a time of day, the other is exactly midnight.
		final ExportResult result = new ExcelAction(null).export(file.getAbsolutePath(),
				List.of(query("SELECT TIMESTAMP '2024-05-06 07:08:09' AS with_time, TIMESTAMP '2024-05-06 00:00:00' AS midnight")), false, null,
				(percent, message, error) -> {
				});

		assertTrue(result.isSuccessful(), result.getFailureReason());
		try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
			// Row 0 holds the headers, so row 1 is the first data row.
			final Row row = workbook.getSheetAt(0).getRow(1);
			assertEquals("YYYY-MM-DD HH:MM:SS", row.getCell(0).getCellStyle().getDataFormatString());
			// The midnight cell's format must carry no hours; the format string is the failure
			// message.
			assertFalse(row.getCell(1).getCellStyle().getDataFormatString().contains("HH"), row.getCell(1).getCellStyle().getDataFormatString());
		}
	}

	@Test
	void nextExportFileCountsUpFromTheConfiguredName() throws Exception {
		// The output is configured as batch.csv in the temporary folder.
		final OutputBuilder.FileOutput output = OutputBuilder.toFile(new CsvExportAction(null), new File(folder, "batch.csv"), null);
		// With batch.csv and batch1.csv already on disk and one export counted, the next name must
		// be batch2.csv.
		assertTrue(new File(folder, "batch.csv").createNewFile() && new File(folder, "batch1.csv").createNewFile());
		output.addExported();
		assertEquals(new File(folder, "batch2.csv"), output.generateNextFile());
	}

	@Test
	void csvUsesTheChosenSeparatorQuoteAndQuoteMode() throws Exception {
		final File always = new File(folder, "always.csv");
		// Single quote as quote character, semicolon as separator, \n as line end, and every value
		// quoted.
		final CsvPreference semicolonAlways = new CsvPreference.Builder('\'', ';', "\n").useQuoteMode(new AlwaysQuoteMode()).build();
		assertTrue(export(new CsvExportAction(null), semicolonAlways, always, (percent, message, error) -> {
		}).isSuccessful());
		// Even numbers are quoted, nulls are written as nothing, and the double quotes inside row
		// 2's name stay as they are because ' is the quote character here.
		assertEquals("'id';'name';'amount'\n'1';'alpha';'1.5'\n'2';'semi;colon \"quoted\", comma';\n'3';;'-2.25'\n",
				Files.readString(always.toPath(), StandardCharsets.UTF_8));

		final File normal = new File(folder, "normal.csv");
		// Double quote, comma and \r\n, quoting only where a value needs it.
		final CsvPreference commaWhenNeeded = new CsvPreference.Builder('"', ',', "\r\n").useQuoteMode(new NormalQuoteMode()).build();
		assertTrue(export(new CsvExportAction(null), commaWhenNeeded, normal, (percent, message, error) -> {
		}).isSuccessful());
		// Only row 2's name is quoted, its inner quotes doubled; the trailing comma on row 2 and
		// the empty field on row 3 are the nulls.
		assertEquals("id,name,amount\r\n1,alpha,1.5\r\n2,\"semi;colon \"\"quoted\"\", comma\",\r\n3,,-2.25\r\n",
				Files.readString(normal.toPath(), StandardCharsets.UTF_8));
		// Reading with the same preference, header skipped, gives ROWS back once empty fields turn
		// into null.
		assertEquals(ROWS, readCsv(normal, commaWhenNeeded).subList(1, 4));
	}

	@Test
	void csvDialogUsesTheStoredChoicesItShows() throws Exception {
		// Stored CSV choices are set in memory: comma, single quote and \r\n.
		final Config config = new Config();
		config.setConfigValue("exports.csv.separator", ",");
		config.setConfigValue("exports.csv.quote", "'");
		config.setConfigValue("exports.csv.nl", "\r\n");
		ConfigHandler.setConfig(config);
		final CompletableFuture<CsvPreference> chosen = new CompletableFuture<>();
		// Started with invokeLater so this thread stays free to find and close the dialog it
		// shows; the result comes back through the future.
		SwingUtilities.invokeLater(() -> chosen.complete(new CsvExportAction(null).getPreferences(List.of(), false)));
		final DialogView[] dialog = new DialogView[1];
		// Polls every 50 ms, searching the windows on the event thread, until a showing DialogView
		// is found.
		while (dialog[0] == null) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof DialogView && w.isShowing()).forEach(w -> dialog[0] = (DialogView) w));
		}
		// OK pressed without touching the radio buttons
		SwingUtilities.invokeAndWait(() -> {
			// Status 1 and dispose stand for pressing OK.
			dialog[0].setReturnStatus(1);
			dialog[0].dispose();
		});

		final CsvPreference used = chosen.get(10, TimeUnit.SECONDS);
		// getDelimiterChar returns an int, hence the cast to char; the chosen values must match
		// the stored ones.
		assertEquals(List.of(',', '\'', "\r\n"), List.of((char) used.getDelimiterChar(), used.getQuoteChar(), used.getEndOfLineSymbols()));
		// The stored separator is still a comma after OK.
		assertEquals(",", config.getStringConfigValue("exports.csv.separator", null));
	}

	@Test
	void insertScriptRunsBackIntoAnEmptyTable() throws Exception {
		final File file = new File(folder, "inserts.sql");
		// The table name set here is the one the generated INSERT statements target.
		final ScriptOptions options = new ScriptOptions();
		options.setTableName("export_dst");

		// ScriptSetting carries the script options, the database and the output path.
		final ExportResult result = export(new ScriptExportAction(null, null),
				new ScriptSetting(options, new ServerDatabase(db, LocalServers.DATABASE), file.getAbsolutePath()), file, (percent, message, error) -> {
				});

		assertTrue(result.isSuccessful(), result.getFailureReason());
		try (Reader script = new FileReader(file, StandardCharsets.UTF_8)) {
			// The script is replayed into the same database, stopping at the first failing batch.
			db.executeScript(script, LocalServers.DATABASE, new SQLOptions.Builder().setStopBatchesAtFirstError(true).build());
		}
		// readTable normalises numbers the same way, so the replayed rows compare equal to ROWS.
		assertEquals(ROWS, readTable("SELECT id, name, amount FROM export_dst ORDER BY id"));
	}

	static Stream<Arguments> cancellable() {
		// The SQL case needs script options naming export_dst and a ScriptSetting with no path.
		final ScriptOptions options = new ScriptOptions();
		options.setTableName("export_dst");
		return Stream.of(Arguments.of("xlsx", new ExcelAction(null), null), Arguments.of("csv", new CsvExportAction(null), CsvPreference.STANDARD_PREFERENCE),
				Arguments.of("xml", new XMLExportAction(null), null), Arguments.of("json", new JsonExportAction(null), null),
				Arguments.of("sql", new ScriptExportAction(null, null), new ScriptSetting(options, new ServerDatabase(LocalServers.postgres(), LocalServers.DATABASE), null)));
	}

	/**
	 * The cancel button of the progress dialog cancels the progress handle; here it is cancelled
	 * once the exporter has asked about it for 1000 rows of 5000.
	 */
	@ParameterizedTest(name = "{0}")
	@MethodSource("cancellable")
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void cancelledExportStopsAndReportsNoSuccess(String extension, ExportAction action, Object preferences) throws Exception {
		final File file = new File(folder, "cancelled." + extension);
		// 5,000 generated rows, each with an id and a name such as "row 1".
		final IResultSetTable big = query("SELECT g AS id, 'row ' || g AS name FROM generate_series(1, 5000) g");
		final AtomicInteger checks = new AtomicInteger();
		final ICompletionProgress progress = new ICompletionProgress() {
			@Override
			public void status(int percent, String message, Exception error) {
			}

			@Override
			public boolean isCancelled() {
				// Returns false for the first 1,000 calls and true from call 1,001 on.
				return checks.incrementAndGet() > 1000;
			}
		};

		final ExportResult result = action.export(file.getAbsolutePath(), List.of(big), false, preferences, progress);

		assertFalse(result.isSuccessful());
		assertEquals("Export was cancelled", result.getFailureReason());
		assertEquals(List.of(), result.filesExported());
		// The exporter left its row loop at the first check that found the export cancelled; the
		// action checks once more.
		assertTrue(checks.get() <= 1002, "checks: " + checks.get());
		if (extension.equals("csv")) {
			// A CSV file can be left behind, but with fewer than 1,002 lines.
			assertTrue(Files.readAllLines(file.toPath()).size() < 1002);
		}
	}

	/**
	 * Reads a query's rows as text, normalised like the exported values.
	 */
	private static List<List<String>> readTable(String sql) throws Exception {
		final List<List<String>> rows = new ArrayList<>();
		try (Connection c = db.createConnection(LocalServers.DATABASE, null); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				final List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					final Object value = rs.getObject(i);
					// Numbers go through number(); every other value is cast to String, so only
					// text and numeric columns are handled.
					row.add(value instanceof Number ? number(((Number) value).doubleValue()) : (String) value);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static String number(double value) {
		// BigDecimal.valueOf keeps the double's shortest decimal form; 1.0 becomes "1", 1.5 stays
		// "1.5", and toPlainString writes 10.0 as "10", not 1E+1.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * Empty text stands for null in the formats that have no null (CSV, XML, empty cells).
	 */
	private static String text(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	private static List<List<String>> readExcel(File file) throws Exception {
		final List<List<String>> rows = new ArrayList<>();
		try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
			final Sheet sheet = workbook.getSheetAt(0);
			// The sheet's rows come in order, the header row first.
			for (final Row row : sheet) {
				final List<String> values = new ArrayList<>();
				// Reads exactly COLUMNS.size() cells per row; a missing or blank cell is null, and
				// a numeric cell such as 1.0 becomes "1".
				for (int i = 0; i < COLUMNS.size(); i++) {
					final Cell cell = row.getCell(i);
					if (cell == null || cell.getCellType() == CellType.BLANK) {
						values.add(null);
					} else if (cell.getCellType() == CellType.NUMERIC) {
						values.add(number(cell.getNumericCellValue()));
					} else {
						values.add(text(cell.getStringCellValue()));
					}
				}
				rows.add(values);
			}
		}
		return rows;
	}

	private static List<List<String>> readCsv(File file) throws Exception {
		return readCsv(file, CsvPreference.STANDARD_PREFERENCE);
	}

	private static List<List<String>> readCsv(File file, CsvPreference preference) throws Exception {
		final List<List<String>> rows = new ArrayList<>();
		// Each line comes back as a list of fields; text turns empty fields into null.
		try (CsvListReader reader = new CsvListReader(new FileReader(file, StandardCharsets.UTF_8), preference)) {
			List<String> row;
			while ((row = reader.read()) != null) {
				final List<String> values = new ArrayList<>();
				row.forEach(v -> values.add(text(v)));
				rows.add(values);
			}
		}
		return rows;
	}

	private static List<List<String>> readXml(File file) throws Exception {
		final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		final List<List<String>> rows = new ArrayList<>();
		// Every row element in document order, wherever it sits below the root.
		final NodeList rowElements = doc.getDocumentElement().getElementsByTagName("row");
		for (int r = 0; r < rowElements.getLength(); r++) {
			final Element row = (Element) rowElements.item(r);
			final List<String> names = new ArrayList<>();
			final List<String> values = new ArrayList<>();
			// Only element children count, so the whitespace text between them is skipped.
			for (int c = 0; c < row.getChildNodes().getLength(); c++) {
				if (row.getChildNodes().item(c) instanceof Element) {
					final Element value = (Element) row.getChildNodes().item(c);
					names.add(value.getTagName());
					values.add(text(value.getTextContent()));
				}
			}
			// The first row's tag names become the header row.
			if (rows.isEmpty()) {
				rows.add(names);
			}
			rows.add(values);
		}
		return rows;
	}

	private static List<List<String>> readJson(File file) throws Exception {
		final List<List<String>> rows = new ArrayList<>();
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			// The file must be one object with a "rows" array of objects.
			for (final JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("rows")) {
				final JsonObject object = element.getAsJsonObject();
				if (rows.isEmpty()) {
					// The first object's keys, in the object's own order, form the header.
					rows.add(new ArrayList<>(object.keySet()));
				}
				final List<String> values = new ArrayList<>();
				for (final String key : object.keySet()) {
					final JsonElement value = object.get(key);
					// JSON null stays null, numbers go through number(), and other primitives are
					// read as strings.
					values.add(value.isJsonNull() ? null : value.getAsJsonPrimitive().isNumber() ? number(value.getAsDouble()) : value.getAsString());
				}
				rows.add(values);
			}
		}
		return rows;
	}
}
