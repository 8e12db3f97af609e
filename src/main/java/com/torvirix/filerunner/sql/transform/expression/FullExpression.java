/*
 * Folds the results of an expression's children, one by one in visit order, into a single tree
 * kept in fullExpression. A small state machine in aggregate takes the first result as the left
 * operand. An arithmetic, comparison or assignment operator then starts a MathExpression,
 * CompareExpression or AssignmentExpression, and the next result becomes its right side. A COLLATE
 * token instead makes the following identifier the collation. Every result is also passed to
 * RootExpression.aggregate, so the flat child list in expressions stays complete alongside the
 * built tree.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.expression.scalars.CollateExpression;

import java.util.List;

public class FullExpression extends RootExpression {

    /**
     * Values are 0 for awaiting a left operand, 1 for awaiting an operator or COLLATE, 2 for
     * awaiting the collation name, and 3 to 5 for awaiting the right operand of a math, compare or
     * assignment node. 100 means a binary node is finished, and later results are only listed.
     */
    private int state = 0;

    private String collation;
    private Expression fullExpression;
    private MathExpression math;
    private CompareExpression compare;
    private AssignmentExpression assignment;

    @Override
    public Expression aggregate(Expression nextResult) {
        if (state == 0) {
            fullExpression = nextResult;
            state = 1;
        }
        else if (state == 1) {
            // A result that matches none of these types leaves the state at 1, so an operator that
            // follows can still pair with the same left operand.
            if (nextResult instanceof CollateExpression)
                state = 2;
            else if (nextResult instanceof ArithmeticOperatorExpression) {
                math = new MathExpression();
                math.setLeft(fullExpression);
                math.setOperator((ArithmeticOperatorExpression) nextResult);
                state = 3;
            } else if (nextResult instanceof ComparisonExpression) {
                compare = new CompareExpression();
                compare.setLeft(fullExpression);
                compare.setOperator((ComparisonExpression) nextResult);
                state = 4;
            } else if (nextResult instanceof AssignmentOperatorExpression) {
                assignment = new AssignmentExpression();
                assignment.setLeft(fullExpression);
                assignment.setOperator((AssignmentOperatorExpression) nextResult);
                state = 5;
            }
        }
        else if (state == 2) {
            if (nextResult instanceof IDExpression)
                collation = ((IDExpression) nextResult).getTerminal();
            // State goes back to 0 whether or not an identifier arrived, so the next result is
            // taken as the left operand again.
            state = 0;
        }
        else if (state == 3) {
            // For a + 1, the operand a is stored in state 0, and + creates the MathExpression with
            // left a in state 1. Then 1 arrives here and completes it, so fullExpression becomes
            // the MathExpression.
            math.setRight(nextResult);
            fullExpression = math;
            math = null;
            state = 100;
        }
        else if (state == 4) {
            compare.setRight(nextResult);
            fullExpression = compare;
            compare = null;
            state = 100;
        }
        else if (state == 5) {
            assignment.setRight(nextResult);
            fullExpression = assignment;
            assignment = null;
            state = 100;
        }

        // RootExpression.aggregate appends the raw result and returns this, so the caller keeps
        // folding into the same FullExpression.
        return super.aggregate(nextResult);
    }

    public String getCollation() {
        return collation;
    }

    public Expression getFullExpression() {
        return fullExpression;
    }

    /**
     * Peels leading brackets by checking only the first element of each list. When that element is
     * a BracketExpression, the search continues inside its real expression list and drops any
     * elements after it. For ((x)) the lists go from [bracket] to [bracket] to [x], and [x] is
     * returned; an empty list is returned as it is.
     */
    public List<Expression> unwrap() {
        var start = this;
        var breakLoop = false;
        var real = start.expressions;
        while (!breakLoop) {
            breakLoop = true;
            for (Expression item : real) {
                if (item instanceof BracketExpression) {
                    real = ((BracketExpression) item).getRealExpression();
                    breakLoop = false;
                    break;
                } else {
                    return real;
                }
            }
        }
        return real;
    }

    @Override
    public String toString() {
        // Prints the built tree when one exists, otherwise whatever the parent prints.
        return fullExpression != null ? fullExpression.toString() : super.toString();
    }

}
