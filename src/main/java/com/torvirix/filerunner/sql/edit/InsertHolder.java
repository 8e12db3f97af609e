/*
 * Bundles the parts of an insert: the column holder, the target, the optional explicit column
 * list, the kind of insert and where its values come from. The nested SelectColumns describes that
 * value source as select columns, an EXEC call, a VALUES table or DEFAULT VALUES, and records
 * which one through SelectColumnType.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.sql.sqlserver.SelectColumnsHolder;
import com.torvirix.filerunner.sql.transform.dml.BaseTarget;
import com.torvirix.filerunner.sql.transform.dml.Execute;
import com.torvirix.filerunner.sql.transform.dml.MergeInsert;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.select.source.TableValues;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class InsertHolder
{
    private final SelectColumnsHolder holder;
    private final BaseTarget target;
    private final SelectColumns selectColumns;
    private final InsertType insertType;
    private final List<SQLName> insertColumns;

    public enum InsertType
    {
        NORMAL, OUTPUT_INSERT, OUTPUT_INSERT_MERGE_MATCHED, OUTPUT_INSERT_NOT_MATCHED
    }

    public enum SelectColumnType
    {
        NORMAL, DEFAULT_VALUES, EXEC, VALUES
    }

    public InsertHolder(SelectColumnsHolder holder, BaseTarget target, SelectColumns selectColumns,
            List<SQLName> insertColumns, InsertType insertType)
    {
        this.holder = holder;
        this.target = target;
        this.selectColumns = selectColumns;
        this.insertColumns = insertColumns;
        this.insertType = insertType;
    }

    public SelectColumnsHolder getHolder()
    {
        return holder;
    }

    public List<SQLName> getInsertColumns()
    {
        return insertColumns;
    }

    public InsertType getInsertType()
    {
        return insertType;
    }

    public BaseTarget getTarget()
    {
        return target;
    }

    public SelectColumns getSelectColumns()
    {
        return selectColumns;
    }

    public static class SelectColumns
    {

        private final List<SelectColumn> columns;
        private final Optional<Execute> exec;
        private final SelectColumnType type;
        private final Optional<TableValues> tableValues;
        /**
         * Shared instance for DEFAULT VALUES inserts, with an empty immutable column list and both
         * optionals empty.
         */
        public final static SelectColumns DEFAULT_VALUES = new SelectColumns(Collections.EMPTY_LIST, null, null,
                SelectColumnType.DEFAULT_VALUES);

        private SelectColumns(List<SelectColumn> columns, Execute exec, TableValues tv, SelectColumnType type)
        {
            // A null exec or table-values argument becomes an empty Optional, so those two getters
            // never return null.
            this.columns = columns;
            this.exec = Optional.ofNullable(exec);
            this.type = type;
            tableValues = Optional.ofNullable(tv);
        }

        /**
         * The type follows a fixed precedence: exec wins over tv, and tv wins over defaultValues.
         * With both exec and tv non-null the type is EXEC; with neither and defaultValues false it
         * is NORMAL.
         */
        public SelectColumns(List<SelectColumn> columns, Execute exec, TableValues tv, boolean defaultValues)
        {
            this(columns, exec, tv,
                    exec != null ? SelectColumnType.EXEC
                            : tv != null ? SelectColumnType.VALUES
                                    : defaultValues ? SelectColumnType.DEFAULT_VALUES : SelectColumnType.NORMAL);
        }

        public SelectColumns(List<SelectColumn> columns)
        {
            this(columns, null, null, SelectColumnType.NORMAL);
        }

        /**
         * As in the TableValues constructor, columns is the shared empty immutable list, so
         * callers cannot add to it.
         */
        public SelectColumns(Execute exec)
        {
            this(Collections.EMPTY_LIST, exec, null, SelectColumnType.EXEC);
        }

        /**
         * Returns the shared DEFAULT_VALUES instance when the merge insert uses default values;
         * otherwise wraps its table expression in a new instance.
         */
        public static SelectColumns fromMergeInsert(MergeInsert mergeInsert)
        {
            if (mergeInsert.isDefaultValues())
            {
                return DEFAULT_VALUES;
            }
            return new SelectColumns(mergeInsert.getTableExpression());
        }

        public SelectColumns(TableValues tableValues)
        {
            this(Collections.EMPTY_LIST, null, tableValues, SelectColumnType.VALUES);
        }

        public List<SelectColumn> getColumns()
        {
            return columns;
        }

        public Optional<Execute> getExec()
        {
            return exec;
        }

        public SelectColumnType getType()
        {
            return type;
        }

        public Optional<TableValues> getTableValues()
        {
            return tableValues;
        }
    }

}
