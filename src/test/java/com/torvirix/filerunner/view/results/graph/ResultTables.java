/*
 * create builds a ResultSetTableModel the way a query result fills one. It hands the model a
 * dynamic-proxy ResultSet and ResultSetMetaData over the given column names, JDBC type codes and
 * row arrays. It then runs process over the result set and attaches a row sorter. Each proxy
 * answers only the methods it lists; any other call throws UnsupportedOperationException naming
 * the method.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.view.results.ResultSetTableModel;

import java.lang.reflect.Proxy;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.table.TableRowSorter;

/**
 * Result tables as a query fills them, from a result set over the given rows; type -157 is SQL
 * Server's geometry (its values are the driver's serialized bytes).
 */
final class ResultTables {

	private ResultTables() {
	}

	/**
	 * rows holds one array per row, indexed by column, with one type code per name.
	 */
	static ResultSetTableModel create(String[] names, int[] types, Object[]... rows) throws SQLException {
		ResultSetMetaData meta = (ResultSetMetaData) Proxy.newProxyInstance(ResultTables.class.getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class }, (p, m, a) -> switch (m.getName()) {
				case "getColumnCount" -> names.length;
				// JDBC column indexes start at 1, hence the - 1 on every lookup.
				case "getColumnLabel", "getColumnName" -> names[(int) a[0] - 1];
				case "getColumnType" -> types[(int) a[0] - 1];
				// -157 has no JDBCType constant, and JDBCType.valueOf would throw for it, so it
				// gets the name "geometry" instead.
				case "getColumnTypeName" -> types[(int) a[0] - 1] == -157 ? "geometry" : JDBCType.valueOf(types[(int) a[0] - 1]).getName();
				case "isNullable" -> ResultSetMetaData.columnNullable;
				case "getPrecision", "getScale" -> 0;
				default -> throw new UnsupportedOperationException(m.getName());
				});
		// One-element arrays are mutable state the lambda can change. The cursor starts at -1 so
		// the first next moves to row 0, and last keeps the latest value read, for wasNull.
		int[] row = { -1 };
		Object[] last = { null };
		ResultSet rs = (ResultSet) Proxy.newProxyInstance(ResultTables.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getMetaData":
						return meta;
					case "next":
						// Returns false once past the last row. With no rows, the first call
						// already returns false.
						return ++row[0] < rows.length;
					case "wasNull":
						return last[0] == null;
					case "close":
						return null;
					default:
						break;
					}
					// Any other method is taken as a column getter whose first argument is a
					// 1-based column index. The raw value is recorded before conversion so that
					// wasNull reflects it.
					last[0] = rows[row[0]][(int) a[0] - 1];
					switch (m.getName()) {
					case "getInt":
						// A null cell reads as 0, as JDBC getters do; wasNull is what tells the
						// two apart.
						return last[0] == null ? 0 : ((Number) last[0]).intValue();
					case "getDouble":
						return last[0] == null ? 0d : ((Number) last[0]).doubleValue();
					case "getString":
						return last[0] == null ? null : last[0].toString();
					case "getBytes":
						// Returns the stored object unchanged, which for geometry columns is the
						// serialized byte array.
						return last[0];
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
		ResultSetTableModel table = new ResultSetTableModel(rs, new SQLOptions());
		// The row-count callback is ignored.
		table.process(rs, new SQLOptions(), count -> {
		});
		// As the results grid gives it one.
		table.setSorter(new TableRowSorter<>(table));
		return table;
	}
}
