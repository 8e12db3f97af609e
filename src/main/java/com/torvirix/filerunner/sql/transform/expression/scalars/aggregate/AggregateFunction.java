/*
 * Builds an aggregate function node from a parsed windowed aggregate call. The constructor checks
 * which function token the parse context holds: a general aggregate, COUNT, CHECKSUM_AGG, GROUPING
 * or GROUPING_ID. It creates an inner AggFunction from that token. It then fills in the DISTINCT
 * flag, the argument expressions and the OVER clause by running ExpressionVisitor and
 * OverClauseVisitor over the sub-trees. getArguments and getOverClause later read from that inner
 * object.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars.aggregate;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.StarExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.ArgumentExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.FunctionCall;
import com.torvirix.filerunner.sql.transform.expression.windows.OverClauseExpression;
import com.torvirix.filerunner.sql.transform.expression.windows.OverClauseVisitor;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.val;

import org.antlr.v4.runtime.Token;

public class AggregateFunction extends BaseExpression implements ArgumentExpression {

    /**
     * Holds everything parsed from the call, and is assigned in the constructor only when one of
     * the five function branches matches.
     */
    private AggFunction fc;

    public AggregateFunction(TSqlParser.Aggregate_windowed_functionContext pt) {
        super(pt);

        // The optional ALL/DISTINCT-plus-expression part is read by the general aggregate, COUNT
        // and CHECKSUM_AGG branches.
        val all_distinct_expression = pt.all_distinct_expression();
        val overClauseVisitor = new OverClauseVisitor();

        //AVG ( [ ALL | DISTINCT ] expression )
        if(pt.agg_func!=null) {
            fc = new AggFunction(pt.agg_func);

            if (all_distinct_expression != null) {
                // distinct is true only when the DISTINCT keyword is present, and both ALL and no
                // keyword leave it false.
                fc.distinct = all_distinct_expression.DISTINCT() != null;
                // An absent expression yields an empty list rather than null, so getArguments
                // returns that empty list instead of falling back to the FunctionCall arguments.
                fc.aggExpression =  all_distinct_expression.expression() == null ? Collections.EMPTY_LIST : Arrays.asList((Expression) all_distinct_expression.expression().accept(new ExpressionVisitor() ));
                fc.over = pt.over_clause()==null ? null : (OverClauseExpression) overClauseVisitor.visit(pt.over_clause());
            }
        //COUNT ( { [ [ ALL | DISTINCT ] expression ] | * } )
        }else if(pt.cnt!=null) {
            fc = new AggFunction(pt.cnt);

            if (all_distinct_expression != null) {
                fc.distinct = all_distinct_expression.DISTINCT() != null;
                fc.aggExpression =  all_distinct_expression.expression() == null ? Collections.EMPTY_LIST : Arrays.asList((Expression) all_distinct_expression.expression().accept(new ExpressionVisitor() ));
            }else{
                // Without an ALL/DISTINCT part, COUNT(*) is recognized by the first STAR token in
                // the context, and the argument list becomes a single StarExpression. If no STAR
                // token is found, aggExpression stays null.
                val star = pt.getToken(TSqlLexer.STAR, 0);
                if(star!=null) {
                    fc.aggExpression = Arrays.asList((Expression) new StarExpression(star.getSymbol()));
                }
            }
            // For COUNT the OVER clause is read on both paths above, and over is null when the
            // call has no OVER clause.
            fc.over = pt.over_clause()==null ? null : (OverClauseExpression) overClauseVisitor.visit(pt.over_clause());

        //CHECKSUM_AGG ( [ ALL | DISTINCT ] expression )
        }else if(pt.CHECKSUM_AGG() != null) {
            fc = new AggFunction(pt.CHECKSUM_AGG().getSymbol());
            fc.distinct = all_distinct_expression.DISTINCT() != null;
            fc.aggExpression = Arrays.asList((Expression) all_distinct_expression.expression().accept(new ExpressionVisitor()));

        //GROUPING ( <column_expression> )
        }else if(pt.GROUPING() != null) {
            // The GROUPING and GROUPING_ID branches never set distinct or over, so getOverClause
            // returns null for them.
            fc = new AggFunction(pt.GROUPING().getSymbol());
            fc.aggExpression = Arrays.asList((Expression) pt.expression().accept(new ExpressionVisitor()));

        //GROUPING_ID ( <column_expression> [ ,...n ] )
        }else if(pt.GROUPING_ID()!=null) {
            fc = new AggFunction(pt.GROUPING_ID().getSymbol());
            // GROUPING_ID takes its columns through the shared expressionList helper, so
            // GROUPING_ID(a, b) gives a two-element argument list.
            fc.aggExpression = BaseExpressionVisitor.expressionList(pt.expression_list());
        }
    }

    @Override
    public List<? extends Expression> getArguments() {
        // Falls back to the arguments FunctionCall holds for the function token when no aggregate
        // argument list was set, for example a COUNT with neither an expression nor a star.
        return fc.aggExpression !=null ? fc.aggExpression : fc.getArguments();
    }

    public OverClauseExpression getOverClause(){
        return fc.over;
    }

    /**
     * A non-static inner class whose private fields are written directly by the enclosing
     * constructor.
     */
    public class AggFunction extends FunctionCall {
        private boolean distinct;
        private List<Expression> aggExpression;
        private OverClauseExpression over;

        public AggFunction(Token agg_func){
            super(agg_func);
        }
    }
}
