package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.IServerContext;
import com.torvirix.filerunner.sql.transform.dml.BaseTarget;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.select.source.TableValues;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Checks of INSERT statements (plain, OUTPUT ... INTO and the INSERT of MERGE) against the target
 * table's columns.
 */
public final class SQLServerUtils {

	private SQLServerUtils() {
	}

	/**
	 * Reports an insert target that can't be found, duplicated and unknown names in the column
	 * list, and a number of values that differs from the number of columns: the column list, or
	 * else every target column that takes a value (not computed, identity or rowversion). Value
	 * counts that aren't known (EXEC, DEFAULT VALUES, a star in OUTPUT, an unknown source query)
	 * are not checked. A MERGE target is reported by the MERGE check, and temporary tables may
	 * come from earlier in the session, so neither is reported as missing.
	 */
	public static void validateInsert(IServerContext serverContext, DatabaseContext context, InsertHolder insert,
			ParsingContext parsingContext, ISQLColumnTableListener listener, SQLService service) {
		BaseTarget target = insert.getTarget();
		if (target == null || listener == null) {
			return;
		}
		List<SQLName> insertColumns = insert.getInsertColumns() != null ? insert.getInsertColumns() : Collections.emptyList();
		new ColumnListCheck(insertColumns).validate(listener);

		String targetName;
		if (target.getTable() != null) {
			targetName = target.getTable().fullName();
		} else if (target.getTableVariable() != null) {
			targetName = target.getTableVariable().getValue();
		} else {
			return;
		}
		List<SQLObject> objects = service.getObjectFromName(serverContext, context, targetName, parsingContext, Optional.of(listener));
		if (objects.isEmpty()) {
			boolean merge = insert.getInsertType() == InsertHolder.InsertType.OUTPUT_INSERT_MERGE_MATCHED
					|| insert.getInsertType() == InsertHolder.InsertType.OUTPUT_INSERT_NOT_MATCHED;
			boolean temporary = target.getTable() != null && target.getTable().getName() != null && target.getTable().getName().startsWith("#");
			if (target.getTable() != null && !merge && !temporary) {
				listener.acceptUnresolvedObject(target.getTreeAsContext(), "Insert target " + targetName);
			}
			return;
		}
		List<ISQLColumn> targetColumns = objects.get(0).getColumns();
		if (targetColumns == null || targetColumns.isEmpty()) {
			return;
		}

		for (SQLName name : insertColumns) {
			if (name.getName() != null && targetColumns.stream().noneMatch(c -> context.isSameIdentifier(c.getName(), name.getName()))) {
				listener.acceptErrorMessage(name.getTokenSource(), target.getTreeAsContext(), "Invalid column name: " + name.getName() + " in " + targetName, false);
			}
		}

		int columnCount = insertColumns.isEmpty() ? (int) targetColumns.stream().filter(SQLServerUtils::takesValue).count() : insertColumns.size();
		InsertHolder.SelectColumns source = insert.getSelectColumns();
		if (source == null) {
			return;
		}
		switch (source.getType()) {
			case VALUES:
				Optional<TableValues> values = source.getTableValues();
				if (values.isPresent()) {
					Set<Integer> rowSizes = new LinkedHashSet<>();
					for (List<Expression> row : values.get().getValues()) {
						rowSizes.add(row.size());
					}
					for (int size : rowSizes) {
						if (size != columnCount) {
							ParserRuleContext at = values.get().getTreeAsContext() != null ? values.get().getTreeAsContext() : target.getTreeAsContext();
							listener.acceptErrorMessage(at, countMessage(columnCount, size));
						}
					}
				}
				break;
			case NORMAL:
				List<SelectColumn> columns = source.getColumns();
				if (!columns.isEmpty() && columns.stream().noneMatch(SelectColumn::isAllStar) && columns.size() != columnCount) {
					listener.acceptErrorMessage(target.getTreeAsContext(), countMessage(columnCount, columns.size()));
				}
				break;
			default:
				break;
		}
	}

	private static String countMessage(int columns, int values) {
		return "Number of values doesn't match number of insert columns: " + columns + " columns, " + values + " values";
	}

	/**
	 * Whether an insert without column list gives the column a value.
	 */
	private static boolean takesValue(ISQLColumn column) {
		String type = column.getType() != null ? column.getType().toLowerCase() : "";
		return column.getComputedDefinition() == null && !column.isAutoIncrement() && !type.equals("timestamp") && !type.equals("rowversion");
	}
}
