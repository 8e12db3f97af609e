/*
 * Builds a model of a T-SQL EXEC call from one of two parse nodes: a batch-level call or a full
 * EXECUTE statement. For the statement form, the parenthesized string form collects its variable
 * and constant pieces into dynExec. Otherwise the statement form resolves the procedure name from
 * a variable or a qualified name, plus an optional return-status variable. Both constructors
 * assign params first and then call extractParams. extractParams turns each argument into a
 * ParameterValue tagged with its position.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.ConstantVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.torvirix.filerunner.sql.transform.parameter.ParameterValue;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Execute extends BaseExpression implements Clause {

    /**
     * EXECUTE keyword token of the statement form; the batch constructor sets it to null.
     */
    private final Token execute;
    private final TSqlParser.Execute_bodyContext body;
    /**
     * Variable and constant pieces of the parenthesized string form, in source order; it stays
     * empty for a procedure call.
     */
    private final List<Expression> dynExec = new ArrayList<>();
    /**
     * Either a VariableExpression, when the procedure is named by a variable, or a SQLName; it is
     * null when neither is present and in the parenthesized form.
     */
    private final Expression procName;
    private final TSqlParser.Execute_statement_argContext params;
    /**
     * Filled once by extractParams during construction; names and positions come from the argument
     * nodes in params.
     */
    private final List<ParameterValue> parameters = new ArrayList<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(Execute.class);
    /**
     * Non-null only in the statement form, when the body carries a return-status token.
     */
    private final VariableExpression returnValue;

    public Execute(TSqlParser.Execute_body_batchContext pt) {
        super(pt);
        this.execute = null;
        this.body = null;
        this.returnValue = null;
        var func = pt.func_proc_name_server_database_schema();
        procName = func != null ? new SQLName(func) : null;
        params = pt.execute_statement_arg();
        // params is final and already assigned above, so extractParams sees the batch argument
        // list.
        extractParams();
    }

    public Execute(TSqlParser.Execute_statementContext pt) {
        super(pt);
        execute = getSafeToken(pt.EXECUTE());
        body = pt.execute_body();
        // A statement without a body yields null procName, returnValue and params, and no
        // parameters.
        if (body != null) {
            if (body.dyn_paren_start != null) {
                for (var x : body.exec_string) {
                    var varString = getFromVarString(x);
                    // Pieces that are neither a local variable nor a constant come back as null
                    // and are skipped rather than stored.
                    if (varString != null) {
                        dynExec.add(varString);
                    }
                }
                procName = null;
                returnValue = null;

            } else {
                var func_proc_name_server_database_schema = body.func_proc_name_server_database_schema();
                // The variable name (spName) wins over the qualified name when both are present.
                procName = body.spName != null ? new VariableExpression(body.spName) : (func_proc_name_server_database_schema != null ? new SQLName(func_proc_name_server_database_schema) : null);
                Token t = body.return_status;
                if (t != null) {
                    returnValue = new VariableExpression(t);
                } else {
                    returnValue = null;
                }
            }
        } else {
            procName = null;
            returnValue = null;
        }

        // A null body gives null params, and extractParams then adds nothing.
        params = body != null ? body.execute_statement_arg() : null;
        extractParams();

    }

    private void extractParams() {
        var loopParams = params;
        int arg = 0;
        if (loopParams != null) {
            for (var pr : loopParams.execute_statement_arg_named_or_unnamed()) {

                var unnamed = pr.execute_statement_arg_unnamed();
                if (unnamed != null) {
                    ParameterValue param = new ParameterValue(unnamed, arg++);
                    parameters.add(param);
                    continue;
                }
                var named = pr.execute_statement_arg_named();
                if (named != null) {
                    ParameterValue param = new ParameterValue(named, arg++);
                    parameters.add(param);
                }
            }
        }
    }

    /**
     * Maps one piece of the string form: a local variable becomes a VariableExpression, and a
     * constant is converted by ConstantVisitor. Anything else returns null.
     */
    private Expression getFromVarString(TSqlParser.Primitive_expressionContext var) {
        TerminalNode local_ID = var.LOCAL_ID();
        if (local_ID != null) {
            return new VariableExpression(local_ID);
        }
        if (var.constant() != null) {
            return new ConstantVisitor().visit(var.constant());

        }
        return null;
    }

    @Override
    public ParserRuleContext getContext() {
        return getTreeAsContext();
    }

    public Expression getProcName() {
        return procName;
    }

    public TSqlParser.Execute_statement_argContext getParams() {
        return params;
    }

    public List<ParameterValue> getParameters() {
        return parameters;
    }

    public Token getExecute() {
        return execute;
    }

    public VariableExpression getReturnValue() {
        return returnValue;
    }
}
