/*
 * Builds a CASE model straight from the parse context rather than by visiting children. It handles
 * the simple form with a value to test, the searched form with conditions, and an unknown form.
 * Each WHEN/THEN pair becomes a tuple of visited expressions. The child list is filled with the
 * case value, then each pair's when and then, then the else.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.core.Tuple;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a CASE expression with its WHEN/THEN pairs and the optional ELSE expression.
 *
 *
 */
public class CaseWhenExpression extends BaseExpression {
	public enum CaseType {
		CASE_X_WHEN /* CASE expression WHEN expression THEN expression */, CASE_WHEN_X /* CASE WHEN search condition THEN expression */, CASE_UNKNOWN
	}

	private CaseType caseType;
	private Expression				caseXExpression;
	private List<Tuple<Expression,Expression>>	whenThenTests	= new ArrayList<>();
	private Expression				elseExpression;

	public CaseWhenExpression(TSqlParser.Case_expressionContext pt) {
		super(pt);
		if (pt instanceof TSqlParser.CASE1Context) {
			TSqlParser.CASE1Context pt2 = (TSqlParser.CASE1Context) pt;
			if (pt2.elseExpr != null) {
				elseExpression = new ExpressionVisitor().visit(pt2.elseExpr);
			}
			caseType		= CaseType.CASE_X_WHEN;
			caseXExpression	= pt2.caseExpr != null ? new ExpressionVisitor().visit(pt2.caseExpr) : null;
			if (caseXExpression != null) {
				expressions.add(caseXExpression);
			}
			for (TSqlParser.Switch_sectionContext sect : pt2.switch_section()) {
				// Sections missing either side are dropped, so whenThenTests can be shorter than
				// the WHEN count.
				if (sect != null && sect.switch1 != null && sect.switch2 != null) {
					whenThenTests.add(Tuple.of(new ExpressionVisitor().visit(sect.switch1), new ExpressionVisitor().visit(sect.switch2)));
				}
			}
		} else if (pt instanceof TSqlParser.CASE2Context) {
			TSqlParser.CASE2Context pt2 = (TSqlParser.CASE2Context) pt;
			if (pt2.elseExpr != null) {
				elseExpression = new ExpressionVisitor().visit(pt2.elseExpr);
			}
			caseType = CaseType.CASE_WHEN_X;
			for (TSqlParser.Switch_search_condition_sectionContext sect : pt2.switch_search_condition_section()) {
				if (sect != null) {
					TSqlParser.Search_conditionContext search	= sect.search_condition();
					TSqlParser.ExpressionContext		val		= sect.expression();
					if (val != null && search != null) {
						whenThenTests.add(Tuple.of(new SearchConditionVisitor().visit(search), new ExpressionVisitor().visit(val)));
					}
				}
			}
		} else {
			// Any other context leaves every part empty, so the node has no children.
			caseType = CaseType.CASE_UNKNOWN;
		}
		whenThenTests.forEach(f -> {
			expressions.add(f.first());
			expressions.add(f.second());
		});
		// The else is visited first but added last. For CASE a WHEN 1 THEN 2 ELSE 3 END the
		// children are a, 1, 2, 3.
		if (elseExpression != null) {
			expressions.add(elseExpression);
		}
	}

}
