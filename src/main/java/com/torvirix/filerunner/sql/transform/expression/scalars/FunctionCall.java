/*
 * Represents a function call: an optional SQLName, an argument list, and a niladic flag. The
 * Function_call constructor records only the source, and the name and arguments are set afterwards
 * through setName and setArgs. The change-table constructor builds its single argument directly,
 * and the token constructor takes the name from an aggregate-function token. parse runs
 * ExpressionVisitor over a call rule and expects a FunctionCall back.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class FunctionCall extends BaseExpression implements ArgumentExpression {
    private final List<Expression> arguments = new ArrayList<>();

    private SQLName name;
    private boolean niladic = false;

    /**
     * Leaves the name null and the arguments empty until the setters are called.
     */
    public FunctionCall(TSqlParser.Function_callContext call) {
        super(call);
    }

    /**
     * The name stays null on this path, so toString begins with "null".
     */
    public FunctionCall(TSqlParser.Change_tableContext change_table) {
        super(change_table);

        TSqlParser.Change_table_changesContext changes = change_table.change_table_changes();
        TSqlParser.Change_table_versionContext version = change_table.change_table_version();

        // CHANGES is checked before VERSION, and each yields one argument; if neither rule is
        // present the argument list stays empty.
        if(changes != null) {
            setArgs(Arrays.asList(new ChangesArguments(changes)));
        } else if(version != null) {
            setArgs(Arrays.asList(new VersionArguments(version)));
        }
    }

    /**
     * The token serves both as the source node and as the call's name.
     */
    public FunctionCall(Token agg_func) {
        super(new TerminalNodeImpl(agg_func));
        this.setName(new SQLName(agg_func));
    }

    public void setArgs(List<Expression> arguments) {
        // Appends to the existing arguments rather than replacing them, so repeated calls
        // accumulate; a null list is ignored.
        if(arguments != null) {
            this.arguments.addAll(arguments);
        }
    }

    public SQLName getName() {
        return name;
    }

    public void setName(SQLName name) {
        this.name = name;
    }

    public final boolean isNiladic() {
        return niladic;
    }

    public final void setNiladic(boolean niladic) {
        this.niladic = niladic;
    }

    /**
     * Throws ClassCastException if ExpressionVisitor returns anything other than a FunctionCall
     * for this rule.
     */
    public static FunctionCall parse(TSqlParser.Function_callContext ctx) {
        return (FunctionCall)ctx.accept(new ExpressionVisitor());
    }

    @Override
    public List<? extends Expression> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        // Uses the list's own brackets inside the parentheses, so a call named SUM without
        // arguments prints "SUM([])".
        return name + "(" + arguments + ")";
    }
}
