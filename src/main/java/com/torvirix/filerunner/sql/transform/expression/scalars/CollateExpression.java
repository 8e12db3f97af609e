/*
 * Terminal expression for a COLLATE keyword that picks up the collation name from the identifier
 * child aggregated after it.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.IDExpression;
import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class CollateExpression extends TerminalExpression {

    /**
     * Set from the most recent IDExpression child; it stays null if none arrives.
     */
    String collation;

    public CollateExpression(TerminalNode node) {
        super(node);
    }

    @Override
    public Expression aggregate(Expression nextResult) {
        if(nextResult instanceof IDExpression) {
            collation = ((IDExpression)nextResult).getTerminal();
        }

        // Every child, including the identifier, is still passed to the inherited aggregation.
        return super.aggregate(nextResult);
    }
}
