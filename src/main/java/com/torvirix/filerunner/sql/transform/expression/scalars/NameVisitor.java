/*
 * Turns the parser's dotted function or procedure name rules into one SQLName holding the object
 * name plus whichever schema, database and server parts the parser matched. Each wider rule first
 * checks whether the parser matched the narrower nested rule and, if so, delegates to that visit
 * method. A server.database.schema name can therefore fall through to the database.schema handling
 * and then to the schema-only handling. Parts that are absent are never set on the result.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

public class NameVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitFunc_proc_name_database_schema(TSqlParser.Func_proc_name_database_schemaContext ctx) {
        // When the nested schema-only form matched, its result is returned as is, and this
        // context's database field is not read.
        if (ctx.func_proc_name_schema() != null) {
            return visitFunc_proc_name_schema(ctx.func_proc_name_schema());
        }
        TSqlParser.IdContext procedureId = ctx.procedure;
        SQLName sn = new SQLName(procedureId.getText());
        sn.setTokenSource(ctx);

        if (ctx.schema != null) {
            sn.setSchemaName(ctx.schema.getText());
        }

        if (ctx.database != null) {
            sn.setDatabaseName(ctx.database.getText());
        }

        return sn;

    }

    @Override
    public Expression visitFunc_proc_name_server_database_schema(TSqlParser.Func_proc_name_server_database_schemaContext ctx) {
        if (ctx.func_proc_name_database_schema() != null) {
            return visitFunc_proc_name_database_schema(ctx.func_proc_name_database_schema());
        }
        SQLName sn = new SQLName(ctx.procedure.getText());

        TSqlParser.IdContext db = ctx.database;
        if (db != null) {
            sn.setDatabaseName(db.getText());
            // Unlike the database-schema method, a name with a database but no schema gets an
            // empty-string schema here rather than leaving it unset.
            sn.setSchemaName(ctx.schema != null ? ctx.schema.getText() : "");
        } else if (ctx.schema != null) {
            sn.setSchemaName(ctx.schema.getText());
        }

        TSqlParser.IdContext server = ctx.server;

        // The server part is only available in this rule, so it is the one place a server name is
        // set.
        if (server != null) {
            sn.setServerName(server.getText());
        }

        return sn;

    }

    @Override
    public Expression visitFunc_proc_name_schema(TSqlParser.Func_proc_name_schemaContext ctx) {
        // Innermost case that the other two methods can end at; the token source ties the
        // resulting name back to this parse node.
        TSqlParser.IdContext procedureId = ctx.procedure;
        SQLName sn = new SQLName(procedureId.getText());
        sn.setTokenSource(ctx);

        if (ctx.schema != null) {
            sn.setSchemaName(ctx.schema.getText());
        }
        return sn;
    }
}
