/*
 * Builds a CREATE INDEX clause from its parse context: flags for CLUSTERED, NONCLUSTERED and
 * UNIQUE, the index and table names, the ordered key columns and the INCLUDE columns. The
 * constructor reads everything once into final fields and lists. It then registers a nested Index
 * object as the clause's DDL object, so generic DDL handling sees the statement as creating an
 * index.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.ddl.ISQLObjectType;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class CreateIndex extends DDLClause {

	private final boolean clustered;

	private final boolean nonclustered;

	private final boolean unique;

	private final SQLName indexName;

	private final SQLName tableName;

	private final List<ColumnOrder> columns = new ArrayList<>();

	private final List<SQLName> columnsInclude = new ArrayList<>();

	public CreateIndex(TSqlParser.Create_indexContext context) {
		super(context);
		setDdlOperation(DDLOperation.CREATE);

		TSqlParser.ClusteredContext cc = context.clustered();

		// Both flags stay false when the CLUSTERED/NONCLUSTERED option is absent, so neither flag
		// being true means the statement left the index kind unspecified.
		if (cc != null) {
			if (cc.CLUSTERED() != null) {
				this.clustered = true;
				this.nonclustered = false;
			} else if (cc.NONCLUSTERED() != null) {
				this.clustered = false;
				this.nonclustered = true;
			} else {
				this.clustered = false;
				this.nonclustered = false;
			}
		} else {
			this.clustered = false;
			this.nonclustered = false;
		}

		this.unique = context.UNIQUE() != null;

		this.indexName = context.index_name != null ? new SQLName(context.index_name) : null;
		this.tableName = context.index_table_name != null ? new SQLName(context.index_table_name) : null;
		// The Index object carries only the index name; the table name is kept solely in
		// tableName.
		setDdlObject(new Index(indexName));

		if (context.column_name_index != null) {
			for (TSqlParser.Column_name_with_orderContext col : context.column_name_index.col_name_order) {
				// Null entries in the parsed column lists are skipped, so the lists hold only
				// columns that produced a context.
				if (col == null) {
					continue;
				}
				columns.add(new ColumnOrder(col));
			}
		}

		if (context.column_name_include != null) {
			for (TSqlParser.IdContext col : context.column_name_include.col) {
				if (col == null) {
					continue;
				}
				columnsInclude.add(new SQLName(col));
			}
		}
	}

	public boolean isClustered() {
		return clustered;
	}

	public boolean isNonclustered() {
		return nonclustered;
	}

	public boolean isUnique() {
		return unique;
	}

	public SQLName getIndexName() {
		return indexName;
	}

	public SQLName getTableName() {
		return tableName;
	}

	public List<ColumnOrder> getColumns() {
		return columns;
	}

	public List<SQLName> getColumnsInclude() {
		return columnsInclude;
	}

	/**
	 * Minimal DDL object that describes the index by its name and always reports the INDEX type.
	 */
	public static class Index implements DDLObject {
		private final SQLName name;

		Index(SQLName name) {
			this.name = name;
		}

		@Override
		public SQLName getName() {
			return name;
		}

		@Override
		public ISQLObjectType getObjectType() {
			return DDLObjectType.INDEX;
		}

	}

}
