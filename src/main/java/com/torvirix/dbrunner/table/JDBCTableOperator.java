/*
 * Opens or creates tables through JDBC metadata, fills them with prepared INSERTs, and writes
 * result sets out as INSERT scripts. openOrCreate must come first: it returns a Table holding the
 * quoted reference and JDBC-typed columns that both insert methods need, and they reject tables
 * from another operator. Values pass through bind, which converts by column type, and through
 * literal for scripts. The protected hooks (quoting, type names, column types, placeholders, null
 * types, timestamp and text binding, geometry text and the literal methods) are where dialect
 * subclasses change behavior.
 */
package com.torvirix.dbrunner.table;

import com.torvirix.dbrunner.Database;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Geometry;

/**
 * Tables over JDBC in standard SQL; the dialects override quoting, types, value binding and
 * literals. Every operation runs on its own connection, which it closes.
 */
public class JDBCTableOperator implements ITableOperator {

	/**
	 * Rows per executeBatch and commit in the IBulk insert; when a later row fails, the batches
	 * committed before it stay in the table.
	 */
	private static final int BATCH_SIZE = 1000;
	/**
	 * The script reports its row count every this many rows, passing -1 as the total while it is
	 * still unknown.
	 */
	private static final int ROW_REPORT_INTERVAL = 1000;
	/**
	 * Dates as the import type detector accepts them: 2020-01-31, 20200131, with an optional time
	 * such as 12:30, 12:30:45.123 or 123045.
	 */
	private static final Pattern DATE_TIME = Pattern
			.compile("(\\d{2,4})(-?)(\\d{2})\\2(\\d{2})(?:[T ]*(\\d{1,2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d{1,9}))?)?)?");

	/**
	 * Supplies the connections; each operation asks it for a new one by database name.
	 */
	protected final Database database;

	public JDBCTableOperator(Database database) {
		this.database = database;
	}

	/**
	 * A column of an opened table with its JDBC type.
	 */
	public static final class TableColumn {
		public final String name;
		/**
		 * The JDBC type after the columnType hook; bind chooses its conversion from it.
		 */
		public final int type;
		/**
		 * The driver's TYPE_NAME as reported, used in error messages and by dialects that check
		 * for special types.
		 */
		public final String typeName;

		TableColumn(String name, int type, String typeName) {
			this.name = name;
			this.type = type;
			this.typeName = typeName;
		}
	}

	/**
	 * The handle openOrCreate returns: databaseName reopens connections for inserts, and reference
	 * is the quoted, schema-qualified name written into INSERT statements.
	 */
	private final class Table implements ITable {
		private final String databaseName;
		private final String reference;
		private final List<TableColumn> columns;

		Table(String databaseName, String reference, List<TableColumn> columns) {
			this.databaseName = databaseName;
			this.reference = reference;
			this.columns = columns;
		}

		@Override
		public ITableOperator getOperator() {
			return JDBCTableOperator.this;
		}

		/**
		 * An exact match wins over a case-insensitive one, so with columns Name and NAME a request
		 * for NAME gets NAME; no match throws.
		 */
		TableColumn column(String name) throws TableException {
			for (final TableColumn column : columns) {
				if (column.name.equals(name)) {
					return column;
				}
			}
			for (final TableColumn column : columns) {
				if (column.name.equalsIgnoreCase(name)) {
					return column;
				}
			}
			throw new TableException("Table " + reference + " has no column " + name);
		}
	}

	@Override
	public ITable openOrCreate(String databaseName, String table, String schema, List<Column> columns) throws TableException, SQLException {
		final List<String> parts = splitName(table);
		if (parts.isEmpty()) {
			throw new TableException("No table name given");
		}
		final String name = parts.get(parts.size() - 1);
		// An explicit schema argument wins over one written in the name: "sales.orders" with
		// schema "" uses sales, with schema "hr" uses hr; plain "orders" gives null, and find then
		// uses the connection's schema.
		final String givenSchema = schema != null && !schema.isEmpty() ? schema : parts.size() > 1 ? parts.get(parts.size() - 2) : null;
		try (Connection connection = database.createConnection(databaseName, null)) {
			// An existing table keeps its own columns; the columns argument is used only when
			// creating.
			Table found = find(connection, databaseName, givenSchema, name);
			if (found == null) {
				final StringBuilder sql = new StringBuilder("CREATE TABLE ").append(givenSchema != null ? quote(givenSchema) + "." : "")
						.append(quote(name)).append(" (");
				for (int i = 0; i < columns.size(); i++) {
					final Column column = columns.get(i);
					// A native type is used as written; otherwise the standard type, or TEXT when
					// there is none, goes through the dialect's typeName.
					sql.append(i > 0 ? ", " : "").append(quote(column.getName())).append(' ')
							.append(column.getNativeType().orElseGet(() -> typeName(column.getStandardType().orElse(ColumnType.TEXT).getType())));
				}
				sql.append(')');
				try (java.sql.Statement statement = connection.createStatement()) {
					statement.execute(sql.toString());
				}
				// On a connection without auto-commit the CREATE TABLE is committed before the
				// lookup below.
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
				// Reading the table back gives its name, schema and column types as the server
				// stored them, which may differ in case from what was written.
				found = find(connection, databaseName, givenSchema, name);
				if (found == null) {
					throw new TableException("Created table " + table + " but can't find it");
				}
			}
			return found;
		}
	}

	/**
	 * The table as the server stores its name: as given, else in the case the server folds to.
	 */
	private Table find(Connection connection, String databaseName, String schema, String name) throws SQLException {
		final DatabaseMetaData md = connection.getMetaData();
		// An empty catalog is passed as null, which getTables takes as not narrowing the search by
		// catalog.
		final String catalog = connection.getCatalog() == null || connection.getCatalog().isEmpty() ? null : connection.getCatalog();
		String lookupSchema = schema;
		if (lookupSchema == null) {
			// Drivers that don't implement getSchema throw or raise AbstractMethodError; a null
			// schema then leaves the search unnarrowed by schema.
			try {
				lookupSchema = connection.getSchema();
			} catch (SQLException | AbstractMethodError e) {
				lookupSchema = null;
			}
		}
		// Tries each schema and name in the forms from caseCandidates and returns the first table
		// whose name matches a candidate exactly.
		for (final String schemaCandidate : caseCandidates(md, lookupSchema)) {
			for (final String nameCandidate : caseCandidates(md, name)) {
				try (ResultSet rs = md.getTables(catalog, schemaCandidate, nameCandidate, null)) {
					while (rs.next()) {
						// the name is a pattern, so _ and % may have matched other tables
						if (nameCandidate.equals(rs.getString("TABLE_NAME"))) {
							final String foundSchema = rs.getString("TABLE_SCHEM");
							final String reference = (foundSchema != null && !foundSchema.isEmpty() ? quote(foundSchema) + "." : "") + quote(nameCandidate);
							// Columns are read with the schema the server reported, not the
							// candidate that was searched.
							return new Table(databaseName, reference, readColumns(md, catalog, foundSchema, nameCandidate));
						}
					}
				}
			}
		}
		return null;
	}

	private List<TableColumn> readColumns(DatabaseMetaData md, String catalog, String schema, String name) throws SQLException {
		final List<TableColumn> columns = new ArrayList<>();
		try (ResultSet rs = md.getColumns(catalog, schema, name, null)) {
			while (rs.next()) {
				// getColumns also takes the name as a pattern, so rows of other tables matched by
				// _ or % are skipped.
				if (name.equals(rs.getString("TABLE_NAME"))) {
					columns.add(new TableColumn(rs.getString("COLUMN_NAME"), columnType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")),
							rs.getString("TYPE_NAME")));
				}
			}
		}
		return columns;
	}

	private static List<String> caseCandidates(DatabaseMetaData md, String name) throws SQLException {
		// The set drops duplicates but keeps order, so the form as given is tried first: "orders"
		// on a server storing upper case gives [orders, ORDERS], and a null name gives [null].
		final Set<String> candidates = new LinkedHashSet<>();
		candidates.add(name);
		if (name != null && md.storesUpperCaseIdentifiers()) {
			candidates.add(name.toUpperCase(Locale.ROOT));
		}
		if (name != null && md.storesLowerCaseIdentifiers()) {
			candidates.add(name.toLowerCase(Locale.ROOT));
		}
		return new ArrayList<>(candidates);
	}

	/**
	 * Splits schema.table on dots outside [], "" and `` quotes, and removes the quotes.
	 */
	static List<String> splitName(String name) {
		final List<String> parts = new ArrayList<>();
		final StringBuilder part = new StringBuilder();
		// The closing quote character while inside quotes, 0 outside them.
		char close = 0;
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (close != 0) {
				// A doubled closing quote inside quotes is a literal one: "a""b" gives a"b, and
				// [dbo].[my table] gives [dbo, my table].
				if (c == close && i + 1 < name.length() && name.charAt(i + 1) == close) {
					part.append(c);
					i++;
				} else if (c == close) {
					close = 0;
				} else {
					part.append(c);
				}
			} else if (c == '[') {
				close = ']';
			} else if (c == '"' || c == '`') {
				close = c;
			} else if (c == '.') {
				// Dots outside quotes end a part even when it is empty, so "a..b" gives [a, , b];
				// whitespace outside quotes is dropped.
				parts.add(part.toString());
				part.setLength(0);
			} else if (!Character.isWhitespace(c)) {
				part.append(c);
			}
		}
		// A trailing empty part is dropped, so "a." gives [a] and an empty name gives an empty
		// list, which openOrCreate reports as no table name.
		if (part.length() > 0) {
			parts.add(part.toString());
		}
		return parts;
	}

	private Table table(ITable table) throws TableException {
		// The operator check also rejects a Table opened by another instance of this class.
		if (!(table instanceof JDBCTableOperator.Table) || table.getOperator() != this) {
			throw new TableException("The table was not opened by this operator");
		}
		return (Table) table;
	}

	@Override
	public void insert(ITable table, List<ColumnMapping> columns, IBulk bulk) throws TableException, SQLException {
		final Table t = table(table);
		// Target columns are resolved before connecting, so an unknown column fails without
		// touching the database.
		final List<TableColumn> targets = new ArrayList<>();
		for (final ColumnMapping mapping : columns) {
			targets.add(t.column(mapping.getColumn().getName()));
		}
		try (Connection connection = database.createConnection(t.databaseName, null)) {
			// Auto-commit is off so rows are committed per batch below.
			connection.setAutoCommit(false);
			try (PreparedStatement ps = connection.prepareStatement(insertStatement(t, targets, true))) {
				long rows = 0;
				while (bulk.next()) {
					final Object[] data = bulk.getData();
					int parameter = 1;
					for (int i = 0; i < targets.size(); i++) {
						final int index = columns.get(i).getIndex();
						// A row shorter than the mapped index gives NULL for that column.
						final Object value = index < data.length ? data[index] : null;
						try {
							// bind returns the next parameter index, which moves by more than one
							// where a dialect's placeholder takes several parameters.
							parameter = bind(ps, parameter, targets.get(i), value);
						} catch (IllegalArgumentException | java.time.DateTimeException e) {
							throw new TableException("Row " + (rows + 1) + ", column " + targets.get(i).name + ": can't convert '" + value + "' to "
									+ targets.get(i).typeName, e);
						}
					}
					ps.addBatch();
					// With 2500 rows the batch is executed and committed after rows 1000 and 2000,
					// and the last 500 below.
					if (++rows % BATCH_SIZE == 0) {
						ps.executeBatch();
						connection.commit();
					}
				}
				// Skips an empty final batch when the count is a multiple of the batch size,
				// including zero rows.
				if (rows % BATCH_SIZE != 0) {
					ps.executeBatch();
				}
				connection.commit();
			} catch (SQLException | TableException | RuntimeException e) {
				// Only rows since the last commit are rolled back.
				connection.rollback();
				throw e;
			}
		}
	}

	@Override
	public void insert(ITable table, List<Column> columns, IBinder binder) throws TableException, SQLException {
		final Table t = table(table);
		final List<TableColumn> targets = new ArrayList<>();
		for (final Column column : columns) {
			targets.add(t.column(column.getName()));
		}
		try (Connection connection = database.createConnection(t.databaseName, null)) {
			connection.setAutoCommit(false);
			// Plain ? markers, since the binder fills exactly one parameter per column, at index
			// column + 1.
			try (PreparedStatement ps = connection.prepareStatement(insertStatement(t, targets, false))) {
				for (int row = 0; binder.next(); row++) {
					for (int column = 0; column < targets.size(); column++) {
						binder.bind(ps, row, column, column + 1);
					}
					// executed at once: bound streams belong to their row
					ps.executeUpdate();
				}
				connection.commit();
			} catch (SQLException | RuntimeException e) {
				connection.rollback();
				throw e;
			}
		}
	}

	private String insertStatement(Table table, List<TableColumn> targets, boolean dialectPlaceholders) {
		final StringBuilder names = new StringBuilder();
		final StringBuilder values = new StringBuilder();
		for (int i = 0; i < targets.size(); i++) {
			names.append(i > 0 ? ", " : "").append(quote(targets.get(i).name));
			// Only the IBulk path asks the dialect for placeholders.
			values.append(i > 0 ? ", " : "").append(dialectPlaceholders ? placeholder(targets.get(i)) : "?");
		}
		// For example INSERT INTO "s"."t" ("a", "b") VALUES (?, ?).
		return "INSERT INTO " + table.reference + " (" + names + ") VALUES (" + values + ")";
	}

	@Override
	public void script(ResultSet rs, OutputStream out, ScriptOptions options) throws SQLException, IOException {
		// The writer is flushed but not closed, so out stays open for the caller.
		final Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		final ResultSetMetaData md = rs.getMetaData();
		final int count = md.getColumnCount();
		String table = options.getTableName();
		if (table == null || table.isEmpty()) {
			// Falls back to the first column's table from the metadata, and to "table_name" when
			// there is none; an options table name is used as written, unquoted.
			final String fromQuery = count > 0 ? md.getTableName(1) : null;
			table = quote(fromQuery == null || fromQuery.isEmpty() ? "table_name" : fromQuery);
		}
		final StringBuilder head = new StringBuilder("INSERT INTO ").append(table).append(" (");
		for (int i = 1; i <= count; i++) {
			// Column labels are used, so query aliases become the column names.
			head.append(i > 1 ? ", " : "").append(quote(md.getColumnLabel(i)));
		}
		head.append(") VALUES (");
		long rows = 0;
		// Cancellation is checked before each row; output so far is still flushed and counted.
		while (!options.getCancelled().getAsBoolean() && rs.next()) {
			final StringBuilder line = new StringBuilder(head);
			for (int i = 1; i <= count; i++) {
				line.append(i > 1 ? ", " : "").append(literal(rs.getObject(i)));
			}
			writer.write(line.append(");").append(System.lineSeparator()).toString());
			if (++rows % ROW_REPORT_INTERVAL == 0) {
				options.getRowCounterCallback().accept(rows, -1L);
			}
		}
		writer.flush();
		// The final call passes the row count as both the progress and the total.
		options.getRowCounterCallback().accept(rows, rows);
	}

	/**
	 * Each operation closes its own connection, so nothing is left to release.
	 */
	@Override
	public void close() {
	}

	// Dialect hooks.

	protected String quote(String identifier) {
		// Standard double quotes with inner quotes doubled, e.g. a"b becomes "a""b".
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	protected String typeName(DataType type) {
		switch (type) {
		case INT:
			return "INTEGER";
		case LONG:
			return "BIGINT";
		case FLOAT:
			return "DOUBLE PRECISION";
		case DATETIME:
			return "TIMESTAMP";
		case VARBINARY:
			return "BLOB";
		default:
			return "VARCHAR(4000)";
		}
	}

	/**
	 * The JDBC type the values of a column are converted to.
	 */
	protected int columnType(int dataType, String typeName) {
		// By default the driver's DATA_TYPE decides the conversion.
		return dataType;
	}

	/**
	 * The parameter marker of a column in INSERT statements.
	 */
	protected String placeholder(TableColumn column) {
		return "?";
	}

	/**
	 * Binds the value converted to the column's type and returns the next parameter index.
	 * Empty strings are NULL except in text columns.
	 */
	protected int bind(PreparedStatement ps, int index, TableColumn column, Object value) throws SQLException {
		// && binds tighter than ||, so null is always NULL, while an empty string is NULL only for
		// non-text columns: "" into INTEGER gives NULL, into VARCHAR an empty string.
		if (value == null || value instanceof String && ((String) value).isEmpty() && !isText(column.type)) {
			ps.setNull(index, nullType(column));
			return index + 1;
		}
		switch (column.type) {
		case Types.BIT:
		case Types.BOOLEAN:
			ps.setBoolean(index, value instanceof Boolean ? (Boolean) value
					: value instanceof Number ? ((Number) value).intValue() != 0 : toBoolean(value.toString().trim()));
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			// Numbers are narrowed by intValue, so 3.9 becomes 3; text is trimmed and must be an
			// integer.
			ps.setInt(index, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
			break;
		case Types.BIGINT:
			ps.setLong(index, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
			break;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			ps.setDouble(index, value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			// Other numbers go through their text, so the Double 0.1 becomes 0.1 rather than its
			// binary expansion.
			ps.setBigDecimal(index, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim()));
			break;
		case Types.DATE:
			// The time of day is dropped for DATE columns.
			ps.setDate(index, java.sql.Date.valueOf(toDateTime(value).toLocalDate()));
			break;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			setTimestamp(ps, index, toDateTime(value));
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			if (value instanceof byte[]) {
				ps.setBytes(index, (byte[]) value);
			} else if (value instanceof InputStream) {
				// The driver reads the stream as the parameter value; no length is given.
				ps.setBinaryStream(index, (InputStream) value);
			} else {
				// Any other value is stored as the UTF-8 bytes of its text.
				ps.setBytes(index, value.toString().getBytes(StandardCharsets.UTF_8));
			}
			break;
		default:
			// Every other type, text and vendor types included, goes through setText, with a
			// Geometry turned into text first.
			setText(ps, index, column, value instanceof Geometry ? geometryText((Geometry) value) : value.toString());
		}
		return index + 1;
	}

	protected int nullType(TableColumn column) {
		// NULL is bound with the column's own JDBC type unless a dialect overrides it.
		return column.type;
	}

	protected void setTimestamp(PreparedStatement ps, int index, LocalDateTime value) throws SQLException {
		ps.setTimestamp(index, Timestamp.valueOf(value));
	}

	protected void setText(PreparedStatement ps, int index, TableColumn column, String value) throws SQLException {
		ps.setString(index, value);
	}

	/**
	 * Well-known text.
	 */
	protected String geometryText(Geometry geometry) {
		return geometry.toText();
	}

	protected static boolean isText(int type) {
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Accepts true or false in any case and 1 or 0; anything else throws, which insert reports as
	 * a conversion failure.
	 */
	private static boolean toBoolean(String s) {
		if (s.equalsIgnoreCase("true") || s.equals("1")) {
			return true;
		}
		if (s.equalsIgnoreCase("false") || s.equals("0")) {
			return false;
		}
		throw new IllegalArgumentException("Not a boolean: " + s);
	}

	protected static LocalDateTime toDateTime(Object value) {
		if (value instanceof LocalDateTime) {
			return (LocalDateTime) value;
		} else if (value instanceof Timestamp) {
			return ((Timestamp) value).toLocalDateTime();
		} else if (value instanceof java.sql.Date) {
			// java.sql.Date and Timestamp are checked before java.util.Date because they extend
			// it; other java.util.Date values go through Timestamp in the JVM's default zone.
			return ((java.sql.Date) value).toLocalDate().atStartOfDay();
		} else if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime();
		} else if (value instanceof LocalDate) {
			return ((LocalDate) value).atStartOfDay();
		} else if (value instanceof OffsetDateTime) {
			// Offset and zoned values keep their local clock time and drop the offset; an Instant
			// is read in UTC.
			return ((OffsetDateTime) value).toLocalDateTime();
		} else if (value instanceof ZonedDateTime) {
			return ((ZonedDateTime) value).toLocalDateTime();
		} else if (value instanceof Instant) {
			return LocalDateTime.ofInstant((Instant) value, ZoneOffset.UTC);
		}
		// The backreference makes date separators agree: "2020-01-31 12:30" and "20200131123045"
		// match, "2020-0131" doesn't, and a mismatch throws IllegalArgumentException.
		final Matcher m = DATE_TIME.matcher(value.toString().trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Not a date: " + value);
		}
		final int year = Integer.parseInt(m.group(1));
		// The fraction is padded to nine digits of nanoseconds: ".5" gives 500000000 and ".123"
		// gives 123000000.
		final String fraction = m.group(8) == null ? "0" : (m.group(8) + "00000000").substring(0, 9);
		// A two-digit year gets 2000 added, so "200131" gives 2020-01-31T00:00; an impossible day
		// or month makes LocalDateTime.of throw DateTimeException, which insert also reports.
		return LocalDateTime.of(m.group(1).length() == 2 ? 2000 + year : year, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
				m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)),
				m.group(7) == null ? 0 : Integer.parseInt(m.group(7)), Integer.parseInt(fraction));
	}

	/**
	 * The value as an SQL literal of the dialect.
	 */
	protected String literal(Object value) throws SQLException {
		if (value == null) {
			return "NULL";
		} else if (value instanceof Boolean) {
			return booleanLiteral((Boolean) value);
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof Double || value instanceof Float) {
			final double d = ((Number) value).doubleValue();
			// NaN and infinities have no numeric SQL literal, so they become quoted text such as
			// 'NaN'.
			return Double.isNaN(d) || Double.isInfinite(d) ? stringLiteral(value.toString()) : value.toString();
		} else if (value instanceof Number) {
			return value.toString();
		} else if (value instanceof byte[]) {
			return binaryLiteral((byte[]) value);
		} else if (value instanceof Blob) {
			final Blob blob = (Blob) value;
			return binaryLiteral(blob.getBytes(1, (int) blob.length()));
		} else if (value instanceof Clob) {
			final Clob clob = (Clob) value;
			return stringLiteral(clob.getSubString(1, (int) clob.length()));
		} else if (value instanceof Timestamp) {
			// Timestamp, java.sql.Date and Time are checked before java.util.Date, which they
			// extend, so each gets its own literal form.
			return timestampLiteral(((Timestamp) value).toLocalDateTime());
		} else if (value instanceof java.sql.Date) {
			return dateLiteral(((java.sql.Date) value).toLocalDate());
		} else if (value instanceof Time) {
			return timeLiteral(((Time) value).toLocalTime());
		} else if (value instanceof java.util.Date || value instanceof LocalDateTime) {
			return timestampLiteral(toDateTime(value));
		} else if (value instanceof LocalDate) {
			return dateLiteral((LocalDate) value);
		} else if (value instanceof LocalTime) {
			return timeLiteral((LocalTime) value);
		} else if (value instanceof Geometry) {
			return stringLiteral(geometryText((Geometry) value));
		}
		// Any other object, such as a String, is written as quoted text.
		return stringLiteral(value.toString());
	}

	protected String stringLiteral(String value) {
		// For example O'Brien becomes 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}

	protected String booleanLiteral(boolean value) {
		// Written as 1 and 0 unless a dialect uses TRUE and FALSE.
		return value ? "1" : "0";
	}

	protected String timestampLiteral(LocalDateTime value) {
		// For example '2020-01-31 12:30:00.5'.
		return "'" + formatTimestamp(value, ' ') + "'";
	}

	protected String dateLiteral(LocalDate value) {
		// LocalDate prints as ISO yyyy-MM-dd.
		return "'" + value + "'";
	}

	protected String timeLiteral(LocalTime value) {
		return "'" + formatTime(value) + "'";
	}

	protected String binaryLiteral(byte[] value) {
		return "X'" + hex(value) + "'";
	}

	/**
	 * yyyy-MM-dd HH:mm:ss with as many fraction digits as needed.
	 */
	protected static String formatTimestamp(LocalDateTime value, char separator) {
		// The separator is ' ' here and 'T' for SQL Server.
		return value.toLocalDate() + String.valueOf(separator) + formatTime(value.toLocalTime());
	}

	protected static String formatTime(LocalTime value) {
		final String time = String.format(Locale.ROOT, "%02d:%02d:%02d", value.getHour(), value.getMinute(), value.getSecond());
		if (value.getNano() == 0) {
			return time;
		}
		String fraction = String.format(Locale.ROOT, "%09d", value.getNano());
		// Trailing zeros are trimmed: 120000000 nanoseconds gives 12:30:45.12.
		while (fraction.endsWith("0")) {
			fraction = fraction.substring(0, fraction.length() - 1);
		}
		return time + "." + fraction;
	}

	protected static String hex(byte[] value) {
		final StringBuilder sb = new StringBuilder(value.length * 2);
		for (final byte b : value) {
			// The high nibble comes first and masking handles negative bytes, so (byte) 0xFF gives
			// "ff", upper-cased to "FF"; an empty array gives "".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString().toUpperCase(Locale.ROOT);
	}
}
