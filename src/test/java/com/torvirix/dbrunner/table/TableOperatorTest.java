/*
 * Runs one import scenario against PostgreSQL, MariaDB and a SQLite file. openOrCreate makes an
 * INT, FLOAT, DATETIME table, and insert feeds it string rows through an IBulk source and column
 * mappings. A second openOrCreate reuses the table for one more row, and the stored values are
 * read back and compared. The strings cover a negative number, a compact date, an ISO date with T,
 * and empty strings stored as NULL.
 */
package com.torvirix.dbrunner.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Creating a table and bulk inserting CSV strings into INT, FLOAT and DATETIME columns.
 */
class TableOperatorTest {

	/**
	 * Static so the static databases() source can place the SQLite file in it; JUnit fills it once
	 * for the class.
	 */
	@TempDir
	static File folder;

	static Stream<Arguments> databases() {
		// SQLite is given Database.DEFAULT_DATABASE rather than the named test database.
		return Stream.of(Arguments.of("PostgreSQL", LocalServers.postgres(), LocalServers.DATABASE),
				Arguments.of("MariaDB", LocalServers.mariadb(), LocalServers.DATABASE),
				Arguments.of("SQLite", LocalServers.sqlite(new File(folder, "import.db")), Database.DEFAULT_DATABASE));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("databases")
	void createsTableAndInsertsCsvStrings(String name, Database db, String database) throws Exception {
		LocalServers.execute(db, database, "DROP TABLE IF EXISTS csv_import");
		final List<Column> columns = List.of(new Column("id", ColumnType.INT), new Column("amount", ColumnType.FLOAT),
				new Column("at", ColumnType.DATETIME));
		// Rows cover a date with time, a compact yyyyMMdd leap day, and empty FLOAT and DATETIME
		// strings that must end up NULL.
		final List<String[]> rows = List.of(new String[] { "1", "1.5", "2024-01-31 12:30:00" }, new String[] { "-7", "2.25", "20240229" },
				new String[] { "3", "", "" });

		final ITableOperator operator = db.getDatabaseOperator().getTableOperator();
		final ITable table = operator.openOrCreate(database, "csv_import", "", columns);
		final List<ColumnMapping> mappings = List.of(new ColumnMapping(columns.get(0), 0), new ColumnMapping(columns.get(1), 1),
				new ColumnMapping(columns.get(2), 2));
		final Iterator<String[]> it = rows.iterator();
		operator.insert(table, mappings, new IBulk() {
			// next() loads the following row into this field and returns false once the iterator
			// is exhausted; getData() returns whatever next() last loaded.
			String[] row;

			@Override
			public boolean next() {
				row = it.hasNext() ? it.next() : null;
				return row != null;
			}

			@Override
			public Object[] getData() {
				return row;
			}
		});
		// opening again finds the table instead of creating it
		operator.insert(operator.openOrCreate(database, "csv_import", "", columns), mappings, new IBulk() {
			boolean done;

			@Override
			public boolean next() {
				// True on the first call only: the assignment sets done and yields true, and later
				// calls stop at !done.
				return !done && (done = true);
			}

			@Override
			public Object[] getData() {
				return new Object[] { "4", "0", "2000-01-01T00:00:01" };
			}
		});

		final List<List<Object>> found = new ArrayList<>();
		try (Connection c = db.createConnection(database, null); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT id, amount, at FROM csv_import ORDER BY id")) {
			while (rs.next()) {
				// The timestamp is read as text and parsed after swapping the space for T, giving
				// a comparable LocalDateTime across drivers.
				final String at = rs.getString(3);
				// getDouble returns 0.0 for SQL NULL, so getObject is checked first to keep NULL
				// apart from the inserted 0.
				found.add(Arrays.asList(rs.getInt(1), rs.getObject(2) == null ? null : rs.getDouble(2),
						at == null ? null : LocalDateTime.parse(at.replace(' ', 'T'))));
			}
		}
		// Ordered by id, -7 comes first; the last row shows the ISO form with T was accepted.
		assertEquals(List.of(Arrays.asList(-7, 2.25, LocalDateTime.of(2024, 2, 29, 0, 0)), Arrays.asList(1, 1.5, LocalDateTime.of(2024, 1, 31, 12, 30)),
				Arrays.asList(3, null, null), Arrays.asList(4, 0.0, LocalDateTime.of(2000, 1, 1, 0, 0, 1))), found);
	}
}
