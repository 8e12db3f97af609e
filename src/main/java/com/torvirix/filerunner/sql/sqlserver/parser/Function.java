/*
 * Builds a model of a CREATE or ALTER FUNCTION from its parse context: the name, the parameters,
 * the body clauses and the function kind. The constructor checks for a scalar body first and
 * returns once that is handled; otherwise it checks for select and table bodies. Each body becomes
 * a BaseClauseHolder, added as a clause of this Statements, with the body's statements inside it.
 * For a scalar function, the first RETURN found is also added after the holder. When the context
 * is null, every field except params stays null.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.Parameterized;
import com.torvirix.filerunner.sql.transform.Statements;
import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.parameter.ParameterBlock;
import com.torvirix.filerunner.sql.transform.parameter.ParameterParser;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class Function extends Statements implements Parameterized {

    private final TSqlParser.Create_or_alter_functionContext ctx;
    private final List<ParameterBlock> params = new ArrayList<>();
    private SQLName name;
    private SQLObjectType type;
    /**
     * Set only for scalar bodies that contain a RETURN; null otherwise.
     */
    private Return ret;

    public Function(TSqlParser.CREATE_FUNCTIONContext ctx){
        this(ctx.create_or_alter_function());
    }
    /**
     * A null context leaves name, type and ret null and adds no clauses or parameters.
     */
    public Function(TSqlParser.Create_or_alter_functionContext func){
        ctx = func;
        if(func != null) {
            this.name = new SQLName(func.funcName);

            for(TSqlParser.Procedure_paramContext param : func.param){
                // Parameters that the parser returns empty for are skipped, so getParameters may
                // hold fewer entries than func.param.
                ParameterParser.parse(param).ifPresent(this::addParameter);
            }

            TSqlParser.Func_body_returns_scalarContext scalar = func.func_body_returns_scalar();
            if(scalar != null){
                BaseClauseHolder clauseHolder = new BaseClauseHolder(scalar);
                // The holder is added before its statements are filled, so it comes before the
                // Return in this function's clauses.
                addClause(clauseHolder);
                TSqlParser.Func_body_nested_scalarContext nestedScalar = scalar.func_body_nested_scalar();
                if(nestedScalar != null) {
                    // Statements are taken only from this outermost nested body; the loop below
                    // goes deeper only to find the RETURN.
                    List<TSqlParser.Sql_clausesContext> statements = nestedScalar.sql_clauses();
                    for (TSqlParser.Sql_clausesContext clause : statements) {
                        clauseHolder.addClause((Clause) new SQLRuleVisitor().visit(clause));
                    }
                    // Walk nested scalar bodies until the first RETURN expression
                    while (nestedScalar != null) {
                        // Example: if the outer nested body has no ret but its child does, the
                        // second pass builds the Return from the child and stops, giving clauses
                        // [holder, Return].
                        if (nestedScalar.ret != null) {
                            this.ret = new Return(nestedScalar.ret);
                            addClause(this.ret);
                            break;
                        }
                        nestedScalar = nestedScalar.func_body_nested_scalar();
                    }
                }
                this.type = SQLObjectType.SCALAR_FUNCTION;
                // Returning here keeps the select and table checks from running for a scalar
                // function.
                return;
            }

            TSqlParser.Func_body_returns_selectContext select = func.func_body_returns_select();
            if(select != null) {
                BaseClauseHolder clauseHolder = new BaseClauseHolder(select);
                addClause(clauseHolder);
                TSqlParser.Select_statement_standaloneContext standalone = select.select_statement_standalone();
                if (standalone != null) {
                    // The standalone select is visited with SelectStatementVisitor and cast to
                    // SelectQuery, not passed through SQLRuleVisitor.
                    clauseHolder.addClause((SelectQuery) new SelectStatementVisitor().visit(standalone));
                }
                this.type = SQLObjectType.INLINE_TABLE_FUNCTION;
            }

            TSqlParser.Func_body_returns_tableContext table = func.func_body_returns_table();
            if(table != null){

                BaseClauseHolder clauseHolder = new BaseClauseHolder(table);
                addClause(clauseHolder);
                TSqlParser.Func_body_nestedContext nestedBody = table.func_body_nested();
                if(nestedBody != null) {
                    List<TSqlParser.Sql_clausesContext> statements = nestedBody.sql_clauses();
                    for (TSqlParser.Sql_clausesContext clause : statements) {
                        clauseHolder.addClause((Clause) new SQLRuleVisitor().visit(clause));
                    }
                }
                // type stays null when none of the three body kinds matched.
                this.type = SQLObjectType.TABLE_FUNCTION;
            }


        }
    }

    @Override
    public void addParameter(ParameterBlock block){
        this.params.add(block);
    }

    @Override
    public SQLName getName(){
        return name;
    }

    @Override
    public TSqlParser.Create_or_alter_functionContext getContext(){
        return ctx;
    }

    @Override
    public List<ParameterBlock> getParameters() {
        return params;
    }

    public SQLObjectType getType(){
        return type;
    }

    public Return getReturn(){
        return ret;
    }

}
