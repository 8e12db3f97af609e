/*
 * Supplies PostgreSQL type names, literals and binding rules to the shared JDBC table operator.
 * Text going into columns the driver reports as Types.OTHER is sent untyped so the server converts
 * it, and geometries are written as EWKT through geometryText, which the base bind also uses when
 * a Geometry goes into such a column.
 */
package com.torvirix.dbrunner.postgres;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.JDBCTableOperator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.locationtech.jts.geom.Geometry;

/**
 * PostgreSQL: typed literals, bytea, and text sent untyped to columns of other types (json,
 * uuid, PostGIS geometry as EWKT) so the server converts it.
 */
public class PostgresTableOperator extends JDBCTableOperator {

	public PostgresTableOperator(Database database) {
		super(database);
	}

	@Override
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
			return "BYTEA";
		default:
			return "TEXT";
		}
	}

	@Override
	protected void setText(PreparedStatement ps, int index, TableColumn column, String value) throws SQLException {
		// Columns the driver reports as OTHER, e.g. json or uuid, get the text with its type left
		// for the server to resolve against the column.
		if (column.type == Types.OTHER) {
			ps.setObject(index, value, Types.OTHER);
		} else {
			ps.setString(index, value);
		}
	}

	@Override
	protected String geometryText(Geometry geometry) {
		// An SRID of 0 or less is left out: a point with SRID 10 gives SRID=10;POINT (1 2), with
		// SRID 0 just POINT (1 2).
		return (geometry.getSRID() > 0 ? "SRID=" + geometry.getSRID() + ";" : "") + geometry.toText();
	}

	@Override
	protected String booleanLiteral(boolean value) {
		return value ? "TRUE" : "FALSE";
	}

	@Override
	protected String timestampLiteral(LocalDateTime value) {
		return "TIMESTAMP " + super.timestampLiteral(value);
	}

	@Override
	protected String dateLiteral(LocalDate value) {
		return "DATE " + super.dateLiteral(value);
	}

	@Override
	protected String timeLiteral(LocalTime value) {
		return "TIME " + super.timeLiteral(value);
	}

	@Override
	protected String binaryLiteral(byte[] value) {
		// The bytea hex escape form, e.g. {0x0A, 0xFF} becomes '\x0AFF'::bytea.
		return "'\\x" + hex(value) + "'::bytea";
	}
}
