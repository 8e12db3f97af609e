/*
 * Expression node for a variable assignment. The LOCAL_ID becomes a VariableExpression, and a
 * fresh ExpressionVisitor converts the right-hand expression.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * variable '=' expression
 */
public class AssignVariable extends BaseExpression {

    /**
     * "local_id" part of 'local_id expression'
     */
    private VariableExpression variable;

    /**
     * Optional: any expression
     */
    private Expression assignment;

    public AssignVariable(TSqlParser.Variable_assignmentContext context) {
        super(context);

        TerminalNode id = context.LOCAL_ID();
        // Either part may be missing from the parse node; the matching field then stays null.
        if (id != null) {
            this.variable = new VariableExpression(id);
        }

        TSqlParser.ExpressionContext expression = context.expression();
        if (expression != null) {
            // The visitor's result for the expression subtree becomes the assignment; its concrete
            // type depends on that subtree.
            this.assignment = expression.accept(new ExpressionVisitor());
        }
    }

    public VariableExpression getVariable() {
        return variable;
    }

    public Expression getAssignment() {
        return assignment;
    }
}
