/*
 * Supplies T-SQL quoting, type names and literals to the shared JDBC table operator, and handles
 * spatial columns specially. For a geometry or geography column placeholder emits two parameters
 * and bind fills both, so the parameter index moves on by two; other columns fall back to the base
 * binding.
 */
package com.torvirix.dbrunner.sqlserver;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.JDBCTableOperator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.locationtech.jts.geom.Geometry;

/**
 * T-SQL: [names], N'unicode' strings, 0x binaries, and geometry/geography columns filled from
 * well-known text with the geometry's SRID.
 */
public class SQLServerTableOperator extends JDBCTableOperator {

	public SQLServerTableOperator(Database database) {
		super(database);
	}

	private static boolean isSpatial(TableColumn column) {
		// Compares the driver's TYPE_NAME read when the table was opened, ignoring case.
		return "geometry".equalsIgnoreCase(column.typeName) || "geography".equalsIgnoreCase(column.typeName);
	}

	@Override
	protected String quote(String identifier) {
		// A closing bracket inside the name is doubled, e.g. a]b becomes [a]]b].
		return "[" + identifier.replace("]", "]]") + "]";
	}

	@Override
	protected String typeName(DataType type) {
		switch (type) {
		case INT:
			return "INT";
		case LONG:
			return "BIGINT";
		case FLOAT:
			return "FLOAT";
		case DATETIME:
			return "DATETIME2";
		case VARBINARY:
			return "VARBINARY(MAX)";
		default:
			return "NVARCHAR(MAX)";
		}
	}

	@Override
	protected String placeholder(TableColumn column) {
		// A geography column gives geography::STGeomFromText(?, ?), the first parameter taking the
		// text and the second the SRID.
		return isSpatial(column) ? column.typeName.toLowerCase() + "::STGeomFromText(?, ?)" : "?";
	}

	@Override
	protected int bind(PreparedStatement ps, int index, TableColumn column, Object value) throws SQLException {
		if (!isSpatial(column)) {
			return super.bind(ps, index, column, value);
		}
		// NULL or an empty string sets both parameters to NULL.
		if (value == null || value.toString().isEmpty()) {
			ps.setNull(index, Types.NVARCHAR);
			ps.setNull(index + 1, Types.INTEGER);
		} else if (value instanceof Geometry) {
			ps.setString(index, geometryText((Geometry) value));
			ps.setInt(index + 1, ((Geometry) value).getSRID());
		} else {
			ps.setString(index, value.toString());
			// Plain text carries no SRID, so geography columns get a fixed default and geometry
			// columns 0.
			ps.setInt(index + 1, "geography".equalsIgnoreCase(column.typeName) ? 4326 : 0);
		}
		// Two parameters were used, so the next column starts two further on.
		return index + 2;
	}

	@Override
	protected String stringLiteral(String value) {
		return "N" + super.stringLiteral(value);
	}

	/**
	 * ISO 8601 with T, which SQL Server reads the same under every language setting.
	 */
	@Override
	protected String timestampLiteral(LocalDateTime value) {
		return "'" + formatTimestamp(value, 'T') + "'";
	}

	@Override
	protected String dateLiteral(LocalDate value) {
		// Dates are written as yyyyMMdd, e.g. 2020-01-31 becomes '20200131'.
		return "'" + value.toString().replace("-", "") + "'";
	}

	@Override
	protected String binaryLiteral(byte[] value) {
		return "0x" + hex(value);
	}
}
