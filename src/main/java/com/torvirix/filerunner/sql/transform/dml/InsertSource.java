/*
 * Wraps where the rows of an INSERT come from. One constructor reads the statement-value node,
 * which can hold a derived table, an EXECUTE statement, or DEFAULT VALUES. The other wraps an
 * already-built SelectQuery.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.select.source.DerivedTable;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;

public class InsertSource extends BaseExpression {

    private DerivedTable derivedTable;
    private Execute exec;
    private boolean defaultValues;
    private SelectQuery query;

    /**
     * The derived table and EXECUTE are checked independently. defaultValues is computed only when
     * there is no EXECUTE, and it is true only if both the DEFAULT and VALUES tokens are found.
     */
    public InsertSource(TSqlParser.Insert_statement_valueContext pt) {
        super(pt);
        var dt = pt.derived_table();
        if (dt != null) {
            this.derivedTable = new DerivedTable(dt);
        }
        var exec = pt.execute_statement();
        if (exec != null) {
            this.exec = new Execute(exec);
        } else {
            Token d = getSafeToken(pt.DEFAULT());
            var values = getSafeToken(pt.VALUES());
            this.defaultValues = d != null && values != null;
        }
    }

    /**
     * Reuses the query's context as this node's tree; the other fields stay null or false.
     */
    public InsertSource(SelectQuery pt) {
        super(pt.getContext());
        this.query = pt;
    }

    public DerivedTable getDerivedTable() {
        return derivedTable;
    }

    public void setDerivedTable(DerivedTable derivedTable) {
        this.derivedTable = derivedTable;
    }

    public SelectQuery getQuery() {
        return query;
    }

    public boolean isDefaultValues() {
        return defaultValues;
    }

    public Execute getExec() {
        return exec;
    }
}
