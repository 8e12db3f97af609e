/*
 * Models a FETCH from a cursor: the constructor resolves the cursor name through Cursor.getCursor
 * and turns each target variable token into a VariableExpression, keeping their order.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class FetchFromCursor extends BaseExpression implements Clause {

    private final SQLName cursorName;
    private final List<VariableExpression> vars = new ArrayList<>();

    public FetchFromCursor(TSqlParser.Fetch_cursorContext pt) {
        super(pt);
        cursorName = Cursor.getCursor(pt.cursor_name());
        var target = pt.cursor_target();
        // Without a target list, vars stays empty rather than null.
        if (target != null) {
            for (Token t : target.loc_id) {
                vars.add(new VariableExpression(t));
            }
        }

    }

    @Override
    public ParserRuleContext getContext() {
        return getTreeAsContext();
    }

    /**
     * Returns the live list built in the constructor.
     */
    public List<VariableExpression> getVariables() {
        return vars;
    }

    public SQLName getCursorName() {
        return cursorName;
    }
}
