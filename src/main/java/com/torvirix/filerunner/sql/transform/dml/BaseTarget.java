/*
 * Expression naming the object a DML statement writes to, taken from a ddl_object parse node as
 * either a table name or a table variable. At most one of the two getters returns non-null, and
 * both return null when the node has neither part.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

public class BaseTarget extends BaseExpression {

    private final SQLName table;
    private final VariableExpression tableVariable;

    /**
     * Takes any parse context and leaves both target fields null.
     */
    BaseTarget(ParserRuleContext context) {
        super(context);
        this.table = null;
        this.tableVariable = null;
    }

    public BaseTarget(TSqlParser.Ddl_objectContext insert_object) {
        super(insert_object);

        TSqlParser.Full_table_nameContext table = insert_object.full_table_name();
        TerminalNode var = insert_object.LOCAL_ID();

        // The table name is checked first, so it takes precedence over a LOCAL_ID.
        if (table != null) {
            this.table = new SQLName(table);
            tableVariable = null;
        }
        else if (var != null){
            tableVariable = new VariableExpression(var);
            this.table = null;
        }
        else {
            tableVariable = null;
            this.table = null;
        }
    }

    public SQLName getTable() {
        return table;
    }

    public VariableExpression getTableVariable() {
        return tableVariable;
    }



}
