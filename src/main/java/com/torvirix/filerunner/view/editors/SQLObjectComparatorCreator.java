/*
 * Builds the ordering for the object list: objects in one of the manager's current databases come
 * first, then known types before UNKNOWN, non-system before system, then a type rank, and finally
 * the full name compared ignoring case, with null names first.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;

import java.util.Comparator;
import java.util.List;

public class SQLObjectComparatorCreator {

	private final SQLManager manager;

	public SQLObjectComparatorCreator(SQLManager manager) {
		this.manager = manager;
	}

	public Comparator<SQLObject> createComparator() {
		// Two objects in the same database, or both outside or both inside the current ones,
		// compare equal here and go on to the next key.
		Comparator<SQLObject> base = (o1, o2) -> {
			if (o1.getContext().getDatabase().equals(o2.getContext().getDatabase()))
				return 0;
			List<? extends ServerDatabase> currents = manager.getCurrents();
			boolean first = currents.contains(o1.getContext().getDatabase());
			boolean second = currents.contains(o2.getContext().getDatabase());
			return first == second ? 0 : first ? -1 : 1;
		};
		// This key only moves UNKNOWN after every other type. Boolean natural order in the next
		// key puts non-system objects (false) first.
		return base.thenComparing(SQLObject::getSQLType, (x, y) -> {
			if (x == y)
				return 0;
			if (x == SQLObjectType.UNKNOWN)
				return 1;
			if (y == SQLObjectType.UNKNOWN)
				return -1;
			return 0;
		}).thenComparing(SQLObject::isSystemObject, Comparator.naturalOrder())
				.thenComparing(SQLObject::getSQLType,
						(o1, o2) -> Integer.compare(getObjectOrder(o1), getObjectOrder(o2)))
				.thenComparing(SQLObject::getFullName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
	}

	/**
	 * Ranks tables, table functions, procedures and views as 1, scalar functions as 2, databases
	 * as 3 and everything else as 4, so a VIEW sorts before a SCALAR_FUNCTION.
	 */
	private int getObjectOrder(SQLObjectType type) {
		switch (type) {
			case TABLE:
			case INLINE_TABLE_FUNCTION:
			case TABLE_FUNCTION:
			case STORED_PROCEDURE:
			case VIEW:

				return 1;
			case SCALAR_FUNCTION:
				return 2;
			case DATABASE:
				return 3;
			default:
				return 4;
		}
	}

}
