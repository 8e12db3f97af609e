/*
 * Models the insert action of a MERGE not-matched branch: an optional column list, plus either a
 * table value constructor or DEFAULT VALUES.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.select.source.TableValues;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class MergeInsert extends BaseExpression {

    private final List<SQLName> columnList = new ArrayList<>();

    private final TSqlParser.Column_name_listContext insertListContext;
    private TableValues tableExpression;
    private final boolean defaultValues;

    public MergeInsert(TSqlParser.Merge_not_matchedContext pt) {
        super(pt);
        this.insertListContext = pt.column_name_list();
        if (insertListContext != null) {
            // Null ids are skipped, so the column list can be shorter than the id list.
            for (TSqlParser.IdContext col : insertListContext.col) {
                if (col != null) {
                    this.columnList.add(new SQLName(col));
                }
            }
        }
        // Three cases are handled. A value constructor gives tableExpression with defaultValues
        // false. DEFAULT with VALUES gives defaultValues true and no table. Anything else leaves
        // both false and null.
        var values = pt.table_value_constructor();
        if (values != null) {
            this.tableExpression = new TableValues(values);
            this.defaultValues = false;
        } else if (pt.DEFAULT() != null && pt.VALUES() != null) {
            this.defaultValues = true;
            this.tableExpression = null;
        } else {
            this.defaultValues = false;
            this.tableExpression = null;
        }
    }

    public TableValues getTableExpression() {
        return tableExpression;
    }

    public boolean isDefaultValues() {
        return defaultValues;
    }

    public List<SQLName> getColumnList() {
        return columnList;
    }
}
