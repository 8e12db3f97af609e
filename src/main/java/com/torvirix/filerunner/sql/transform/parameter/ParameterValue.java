/*
 * Holds one argument passed to an EXECUTE call, either by position or named as @name = value. Both
 * constructors keep the position and pass the argument's value node to parseValue. parseValue sets
 * the OUT/OUTPUT and DEFAULT flags and turns the value into an expression: a constant through
 * ConstantVisitor, a @variable into a VariableExpression, a bare identifier into a StringConstant,
 * and NULL into a NullExpression. The named form also keeps the name token, so
 * getParamNameOrValueContext can point at the argument in the parse tree.
 */
package com.torvirix.filerunner.sql.transform.parameter;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.scalars.ConstantVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.NullExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.StringConstant;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ParameterValue extends BaseExpression {
    private String name;
    private final int position;
    /**
     * Stays null for a DEFAULT argument, for a missing value node, and for an identifier that has
     * no usable token.
     */
    private Expression value;
    private boolean output;
    /**
     * Set when the argument is the DEFAULT keyword; no value expression is built in that case.
     */
    private boolean defaultValue;
    private TerminalNode nameNode;

    /**
     * Raw value node, stored by parseValue even when it is null.
     */
    TSqlParser.Execute_parameterContext paramContext;

    public ParameterValue(TSqlParser.Execute_statement_arg_unnamedContext pt, int position) {
        super(pt);
        this.position = position;

        parseValue(pt.value);
    }

    private void parseValue(TSqlParser.Execute_parameterContext paramValue) {
        this.paramContext = paramValue;

        // A null value node leaves output and defaultValue false and value null.
        if(paramValue != null) {
            this.output = (paramValue.OUT() != null || paramValue.OUTPUT() != null);
            this.defaultValue = paramValue.DEFAULT() != null;

            // DEFAULT takes precedence, so the value alternatives below are never checked for it.
            if(this.defaultValue) {
                return;
            }

            TSqlParser.ConstantContext constant = paramValue.constant();
            TerminalNode localId = paramValue.LOCAL_ID();
            TSqlParser.IdContext id = paramValue.id();
            TerminalNode isNull = paramValue.NULL();

            // The alternatives are tried in the order constant, @variable, identifier, NULL, and
            // the first one present wins.
            if (constant != null) {
                this.value = (Expression) new ConstantVisitor().visit(constant);
                return;
            }

            if (localId != null) {
                this.value = new VariableExpression(localId);
                return;
            }

            // The identifier is not resolved as a name. Its token is wrapped in a StringConstant,
            // so EXEC p MyName passes MyName as a string value.
            if (id != null) {
                TerminalNode simpleId = id.ID();
                TerminalNode doubleQuoteId = id.DOUBLE_QUOTE_ID();
                TerminalNode squareId = id.SQUARE_BRACKET_ID();

                TSqlParser.KeywordContext keyword = id.keyword();
                // A keyword used as an identifier counts only when it consists of exactly one
                // token child; otherwise tn is null.
                TerminalNode tn = (keyword != null && keyword.getChildCount() == 1 && keyword.getChild(0) instanceof TerminalNode) ? (TerminalNode)keyword.getChild(0) : null;

                TerminalNode finalNode = null;

                // The preference order is plain ID, double-quoted, bracketed, then keyword. If
                // none is present, value stays null.
                if(simpleId != null) {
                    finalNode = simpleId;
                } else if (doubleQuoteId != null) {
                    finalNode = doubleQuoteId;
                } else if (squareId != null) {
                    finalNode = squareId;
                } else if (tn != null){
                    finalNode = tn;
                }

                if(finalNode != null) {
                    this.value = new StringConstant(finalNode);
                }
                return;
            }

            if(isNull != null) {
                this.value = new NullExpression(isNull);
                return;
            }
        }
    }

    public ParameterValue(TSqlParser.Execute_statement_arg_namedContext pt, int position) {
        super(pt);

        this.position = position;
        // Text of the LOCAL_ID token as written, or null when the named argument has no such
        // token.
        this.name = pt.LOCAL_ID() != null ? pt.LOCAL_ID().getText() : null;
        this.nameNode = pt.LOCAL_ID();

        parseValue(pt.value);
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public Expression getParameterValue() {
        return value;
    }

    /**
     * For a named argument this is the parent of the name token. For a positional one it is the
     * value node, but only if a value expression was built. A positional DEFAULT therefore gives
     * null.
     */
    public ParseTree getParamNameOrValueContext() {
        if(nameNode != null) {
            return nameNode.getParent();
        }

        if(value != null) {
            return paramContext;
        }

        return null;
    }

    public boolean isOutput() {
        return output;
    }

    public TerminalNode getNameNode() {
        return nameNode;
    }
}
