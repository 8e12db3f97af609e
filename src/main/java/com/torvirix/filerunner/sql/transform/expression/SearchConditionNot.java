/*
 * Collects the children of one search condition: NOT toggles, the predicate, AND/OR operators and
 * nested conditions, each nested one paired with the operator before it.
 */
package com.torvirix.filerunner.sql.transform.expression;

import java.util.ArrayList;
import java.util.List;

public class SearchConditionNot extends Expression {
    /**
     * Flipped on each NOT child, so two NOTs cancel out.
     */
    private boolean not;

    private PredicateExpression pe;
    private final List<LogicalSearch> searches = new ArrayList<>();

    /**
     * Set by the latest AND or OR and left in place, so it also applies to any later nested
     * condition until another operator replaces it.
     */
    LogicalOp logicalOp = null;

    @Override
    public Expression aggregate(Expression nextResult) {
        if(nextResult instanceof NotExpression) {
            not = !not;

        } else if(nextResult instanceof PredicateExpression) {
            // The last predicate seen wins.
            pe = (PredicateExpression)nextResult;

        } else if(nextResult instanceof LogicalAndExpression) {
            logicalOp = new And();

        } else if(nextResult instanceof LogicalOrExpression) {
            logicalOp = new Or();

        } else if(nextResult instanceof SearchConditionNot) {
            // The first nested condition before any operator is stored with a null operator.
            LogicalSearch ls = new LogicalSearch(logicalOp, (SearchConditionNot)nextResult);
            searches.add(ls);
        }

        // Every child is kept in the inherited list, whether or not it matched a case above.
        expressions.add(nextResult);

        return this;
    }

    private class LogicalOp {
    }

    private class Or extends LogicalOp {
    }

    private class And extends LogicalOp {
    }

    private class LogicalSearch {
        private final LogicalOp op;
        private final SearchConditionNot sc;

        private LogicalSearch(LogicalOp op, SearchConditionNot sc) {
            this.op = op;
            this.sc = sc;
        }
    }
}
