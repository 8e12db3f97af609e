/*
 * Turns one join clause of a FROM list into a JoinExpression, choosing the join class from the
 * shape of the parse node, and exposes the joined source item. Every join built here receives the
 * parent TableSource. A join_on node takes precedence. Otherwise the cross join, apply, pivot and
 * unpivot nodes are checked in turn.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.select.source.join.Apply;
import com.torvirix.filerunner.sql.transform.select.source.join.BaseJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.CrossJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.FullJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.InnerJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.JoinExpression;
import com.torvirix.filerunner.sql.transform.select.source.join.LeftJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.Pivot;
import com.torvirix.filerunner.sql.transform.select.source.join.RightJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.Unpivot;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

public class JoinPart extends BaseExpression {

    /**
     * Stays null when the join keyword is none of FULL, RIGHT or LEFT, or when no branch matches,
     * so getJoin and getJoinSource can both yield null.
     */
    private JoinExpression join;

    /**
     * Wraps a join that is already built and reuses its parse tree.
     */
    public JoinPart(JoinExpression join) {
        super(join.getTree());
        this.join = join;
    }

    public JoinPart(TSqlParser.Join_partContext pt, TableSource parent) {
        super(pt);
        TSqlParser.Join_onContext joinOn = pt.join_on();
        // A join_on node is an ON-style join. The inner field marks an explicit INNER and
        // join_type marks an outer kind. When neither is set, the join falls back to BaseJoin.
        if (joinOn != null) {
            if (joinOn.inner != null) {
                join = new InnerJoin(joinOn, parent);
            } else if (joinOn.join_type != null) {
                // token types of the join keyword
                switch (joinOn.join_type.getType()) {
                    case TSqlLexer.FULL:
                        join = new FullJoin(joinOn, parent);
                        break;
                    case TSqlLexer.RIGHT:
                        join = new RightJoin(joinOn, parent);
                        break;
                    case TSqlLexer.LEFT:
                        join = new LeftJoin(joinOn, parent);
                        break;
                    default:
                }
            } else {
                join = new BaseJoin(joinOn, parent);
            }
            // Returning here keeps the checks below from replacing the ON join.
            return;
        }

        // Each check below assigns join without returning, so if several nodes were present, the
        // last matching one in the order cross, apply, pivot, unpivot would decide.
        TSqlParser.Cross_joinContext cross = pt.cross_join();
        if (cross != null) {
            join = new CrossJoin(cross, parent);
        }
        TSqlParser.ApplyContext apply = pt.apply();
        if (apply != null) {
            join = new Apply(apply, parent);
        }
        TSqlParser.PivotContext pivot = pt.pivot();
        if (pivot != null) {
            join = new Pivot(pivot, parent);
        }
        TSqlParser.UnpivotContext unpivot = pt.unpivot();
        if (unpivot != null) {
            join = new Unpivot(unpivot, parent);
        }
    }

    public Source getJoinSource() {
        // Yields null when there is no join or the join has no source; otherwise it yields the
        // Source item inside the joined TableSource.
        if (join != null && join.getJoinSource() != null) {
            return join.getJoinSource().getTableSourceItem();
        }
        return null;
    }

    public JoinExpression getJoin() {
        return join;
    }
}
