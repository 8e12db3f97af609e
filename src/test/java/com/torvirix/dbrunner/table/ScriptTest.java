/*
 * Round-trips rows through the table operator's INSERT script writer on PostgreSQL. Two rows, one
 * with hard-to-quote values and one all null, go into a source table and are scripted as INSERTs
 * into a destination of the same shape. The script is then executed, and both tables are compared
 * row by row. The row counter callback must report once with the final count.
 */
package com.torvirix.dbrunner.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.LocalServers;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An INSERT script of a result set, run into an empty table, gives the same rows (PostgreSQL).
 */
class ScriptTest {

	@Test
	void insertScriptRecreatesTheRows() throws Exception {
		final Database db = LocalServers.postgres();
		final String database = LocalServers.DATABASE;
		// LIKE copies the source's column definitions, and dropping first recreates both tables
		// empty on every run.
		LocalServers.execute(db, database, "DROP TABLE IF EXISTS script_src; DROP TABLE IF EXISTS script_dst; "
				+ "CREATE TABLE script_src (id INT, amount DOUBLE PRECISION, price NUMERIC(10,3), name TEXT, at TIMESTAMP, flag BOOLEAN, data BYTEA); "
				+ "CREATE TABLE script_dst (LIKE script_src)");
		try (Connection c = db.createConnection(database, null);
				PreparedStatement ps = c.prepareStatement("INSERT INTO script_src VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			// The first row exercises quoting: a single quote, a backslash, double quotes and a
			// newline in text, fractional seconds in the timestamp, and bytes 0, 1 and 255; the
			// second row checks NULL in every column type.
			final Object[][] rows = { { 1, 1.25, new java.math.BigDecimal("12.500"), "it's \\ \"quoted\"\nline", Timestamp.valueOf(LocalDateTime.of(2024, 5, 6, 7, 8, 9, 123000000)), true,
					new byte[] { 0, 1, (byte) 0xFF } }, { 2, null, null, null, null, null, null } };
			for (final Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.executeUpdate();
			}
		}

		final ByteArrayOutputStream script = new ByteArrayOutputStream();
		final ScriptOptions options = new ScriptOptions();
		options.setTableName("script_dst");
		final List<Long> counted = new ArrayList<>();
		options.setRowCounterCallback((row, rows) -> counted.add(row));
		try (Connection c = db.createConnection(database, null); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT * FROM script_src ORDER BY id")) {
			db.getDatabaseOperator().getTableOperator().script(rs, script, options);
		}
		// Exactly one callback, with the value 2, is expected for the two scripted rows.
		assertEquals(List.of(2L), counted);

		// Stopping at the first error keeps a failing INSERT from being followed by the remaining
		// statements.
		db.executeScript(new StringReader(script.toString(StandardCharsets.UTF_8)), database,
				new SQLOptions.Builder().setStopBatchesAtFirstError(true).build());
		assertEquals(rows(db, "script_src"), rows(db, "script_dst"));
	}

	private static List<List<Object>> rows(Database db, String table) throws Exception {
		final List<List<Object>> rows = new ArrayList<>();
		try (Connection c = db.createConnection(LocalServers.DATABASE, null); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT * FROM " + table + " ORDER BY id")) {
			while (rs.next()) {
				final List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					final Object value = rs.getObject(i);
					// Byte arrays become strings so that List.equals compares their content rather
					// than array identity.
					row.add(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
