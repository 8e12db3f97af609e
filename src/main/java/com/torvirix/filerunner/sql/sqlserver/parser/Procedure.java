/*
 * Builds a model of a CREATE, ALTER or CREATE OR ALTER PROCEDURE from its parse context: the name,
 * the parameters, the body statements and the DDL operation. Each sql_clauses child of the body
 * becomes a clause of this Statements through a fresh SQLRuleVisitor, in source order. A DDLObject
 * view typed as a procedure is created in every case, even for a null context, and it reports this
 * procedure's name.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.ddl.IDDLClause;
import com.torvirix.filerunner.sql.ddl.ISQLObjectType;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLObjectType;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.Parameterized;
import com.torvirix.filerunner.sql.transform.Statements;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.parameter.ParameterBlock;
import com.torvirix.filerunner.sql.transform.parameter.ParameterParser;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class Procedure extends Statements implements Parameterized, IDDLClause {

    private final TSqlParser.Create_or_alter_procedureContext ctx;
    private final List<ParameterBlock> params = new ArrayList<>();
    private DDLOperation ddlOperation;
    private DDLObject ddlObject;
    private SQLName name;

    public Procedure(TSqlParser.CREATE_PROCEDUREContext ctx){
        this(ctx.create_or_alter_procedure());
    }

    public Procedure(TSqlParser.Create_or_alter_procedureContext proc){
        ctx = proc;
        if(proc != null) {
            this.name = new SQLName(proc.procName);

            // Parameters that the parser returns empty for are dropped.
            for(TSqlParser.Procedure_paramContext param : proc.params){
                ParameterParser.parse(param).ifPresent(this::addParameter);
            }

            List<TSqlParser.Sql_clausesContext> statements = proc.sql_clauses();
            for(TSqlParser.Sql_clausesContext clause : statements){
                addClause((Clause)new SQLRuleVisitor().visit(clause));
            }

            // Both keywords give CREATE_OR_ALTER, CREATE alone gives CREATE and ALTER alone gives
            // ALTER; with neither keyword, ddlOperation stays null.
            if (proc.CREATE() != null) {
                if (proc.ALTER() != null) {
                    this.ddlOperation = DDLOperation.CREATE_OR_ALTER;
                } else {
                    this.ddlOperation = DDLOperation.CREATE;
                }
            }
            else if (proc.ALTER() != null) {
                this.ddlOperation = DDLOperation.ALTER;
            }

        }
        // Created outside the null check, so getDdlObject never returns null even when name is
        // null.
        this.ddlObject = new DDLObject() {
            @Override
            public ISQLObjectType getObjectType() {
                return DDLObjectType.PROCEDURE;
            }
            @Override
            public SQLName getName() {
                // Reads the field at call time, so it returns whatever name is set when it is
                // called.
                return Procedure.this.name;
            }
        };
    }

    @Override
    public void addParameter(ParameterBlock block){
        this.params.add(block);
    }

    @Override
    public List<ParameterBlock> getParameters() {
        return params;
    }

    @Override
    public TSqlParser.Create_or_alter_procedureContext getContext(){
        return ctx;
    }

    @Override
    public SQLName getName(){
        return name;
    }

    @Override
    public DDLObject getDdlObject() {
        return ddlObject;
    }
    @Override
    public DDLOperation getDdlOperation() {
        return ddlOperation;
    }

}
