/*
 * Currency-sign literal that merges with the number aggregated after it. The number takes this
 * token's text as its currency and inherits any sign or bit-not already applied to the currency
 * sign.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class DollarExpression extends TerminalExpression implements UnaryNumberExpression {
    private boolean negative = false;
    private boolean bitNot = false;

    public DollarExpression(TerminalNode node) {
        super(node);
    }

    @Override
    public Expression aggregate(Expression nextResult) {
        // For example, a negated currency sign C followed by decimal 5 returns that decimal set to
        // currency C and negated, printing "Currency: C-5".
        if(nextResult instanceof UnaryNumberExpression) {
            UnaryNumberExpression ux = ((UnaryNumberExpression)nextResult).currency(terminal);

            if(negative) {
                ux.negate();
            }

            if(bitNot) {
                ux.bitNot();
            }

            // The number replaces the currency sign as the aggregation result.
            return (Expression) ux;
        }

        // Non-numeric children fall back to the inherited aggregation, keeping the currency sign
        // as the result.
        return super.aggregate(nextResult);
    }

    @Override
    public UnaryNumberExpression negate() {
        negative = !negative;
        return this;
    }

    @Override
    public UnaryNumberExpression currency(String currency) {
        // The currency argument is ignored here; the sign's own text is what gets passed on.
        return this;
    }

    @Override
    public UnaryNumberExpression bitNot() {
        this.bitNot = !bitNot;
        return this;
    }
}
