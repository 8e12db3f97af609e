/*
 * Models a possibly qualified SQL object name of server, database, schema and object, filled from
 * whichever parser rule matched, plus the parse-tree node it came from. Each constructor reads
 * only the parts its rule carries and leaves the rest null. The stored tree node serves two uses:
 * getStartToken takes the source position from it, and toString returns its exact text. fullName
 * rebuilds a dotted name from the separate parts instead, so the two can differ. The setters let
 * callers fill in or replace parts after construction.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;

import java.util.Optional;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class SQLName extends Expression {
    /**
     * Parse-tree node used for the start token and for toString; null only for the plain String
     * constructor.
     */
    private ParseTree tokenSource;
    private String serverName;
    private String databaseName;
    private String schemaName;
    private String name;

    public SQLName(String name) {
        this.name = name;
    }

    public SQLName(ParseTree source) {
        this.tokenSource = source;
        // Only the name is set, from the whole node text, so a dotted source such as dbo.t ends up
        // entirely in name.
        this.name = tokenSource.getText();
    }

    public SQLName(TSqlParser.Full_table_nameContext tableName) {
        this.tokenSource = tableName;
        this.serverName = tableName.server != null ? tableName.server.getText() : null;
        this.databaseName = tableName.database != null ? tableName.database.getText() : null;
        this.name = tableName.table != null ? tableName.table.getText() : null;
        this.schemaName = tableName.schema != null ? tableName.schema.getText() : null;
    }

    public SQLName(TSqlParser.Table_nameContext ctx) {
        this.tokenSource = ctx;

        // The parts are taken from the rule's labelled children through RootExpression.getValue;
        // this rule has no server part.
        this.databaseName = RootExpression.getValue(ctx.database);
        this.schemaName = RootExpression.getValue(ctx.schema);
        this.name = RootExpression.getValue(ctx.table);
    }

    public SQLName(TSqlParser.IdContext id) {
        this.tokenSource = id;
        this.name = id != null ? id.getText() : null;
    }

    public SQLName(String name, ParserRuleContext context) {
        // The name text is given explicitly, and the context serves only as the position and text
        // source.
        this.tokenSource = context;

        this.name = name;
    }

    public SQLName(Token token) {
        // Wraps the token even when it is null; getStartToken then finds no Token payload and
        // falls back to the superclass.
        this.tokenSource = new TerminalNodeImpl(token);
        this.name = token != null ? token.getText() : null;
    }

    public SQLName(TerminalNode name, ParserRuleContext context) {
        // Prefers the enclosing context as source, so toString shows the whole rule text rather
        // than just the name.
        this.tokenSource = context != null ? context : name;

        this.name = name != null ? name.getText() : null;
    }

    public SQLName(TSqlParser.Func_proc_name_schemaContext ctx) {
        this.tokenSource = ctx;

        this.schemaName = RootExpression.getValue(ctx.schema);
        this.name = RootExpression.getValue(ctx.procedure);
    }

    public SQLName(TSqlParser.Simple_nameContext simple_name) {
        this.tokenSource = simple_name;

        this.name = RootExpression.getValue(simple_name.name);
        this.schemaName = RootExpression.getValue(simple_name.schema);
    }

    public SQLName(TSqlParser.Unfinished_aliasContext ctx) {
        this.tokenSource = ctx;

        // The qualifier typed so far is kept as schemaName with an empty name, so fullName gives
        // e.g. "t." for the qualifier t.
        this.schemaName = RootExpression.getValue(ctx.tablename);
        this.name = "";
    }

    public SQLName(TSqlParser.Func_proc_name_server_database_schemaContext ctx) {
        tokenSource = ctx;

        this.name = RootExpression.getValue(ctx.procedure);
        // The procedure label is missing when the name is nested, so the code descends first into
        // the database-schema rule and then into the schema-only rule. Each deeper level
        // overwrites schemaName and name.
        if(name == null) {
            TSqlParser.Func_proc_name_database_schemaContext funcSchema;
            funcSchema = ctx.func_proc_name_database_schema();

            if(funcSchema != null) {
                this.databaseName = RootExpression.getValue(funcSchema.database);
                this.schemaName = RootExpression.getValue(funcSchema.schema);
                this.name = RootExpression.getValue(funcSchema.procedure);

                if(name == null) {
                    TSqlParser.Func_proc_name_schemaContext func_proc_name_schema;
                    func_proc_name_schema = funcSchema.func_proc_name_schema();

                    if(func_proc_name_schema != null) {
                        this.schemaName = RootExpression.getValue(func_proc_name_schema.schema);
                        this.name = RootExpression.getValue(func_proc_name_schema.procedure);
                    }
                }
            }

        } else {
            // Server, database and schema are read only when the procedure sits directly on this
            // rule.
            this.serverName = RootExpression.getValue(ctx.server);
            this.databaseName = RootExpression.getValue(ctx.database);
            this.schemaName = RootExpression.getValue(ctx.schema);
        }
    }

    @Override
    public Optional<Token> getStartToken() {
        if(tokenSource != null) {
            // A terminal node's payload is its Token, and a rule context's payload is the context
            // itself, whose first token is then used.
            Object payload = tokenSource.getPayload();
            if(payload instanceof Token) {
                return Optional.of((Token)payload);
            } else if(payload instanceof ParserRuleContext) {
                return Optional.ofNullable(((ParserRuleContext)payload).getStart());
            }
        }

        return super.getStartToken();
    }

    public ParseTree getTokenSource() {
        return tokenSource;
    }

    public final void setTokenSource(ParseTree tokenSource) {
        this.tokenSource = tokenSource;
    }

    public final String getServerName() {
        return serverName;
    }

    public final void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public final String getDatabaseName() {
        return databaseName;
    }

    public final void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public final String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * After the server and after the database a dot is added once the builder is non-empty, even
     * when the database is missing. Server s, schema dbo, name t: "s." then "s.." then "s..dbo."
     * then "s..dbo.t". Database db and name t give "db..t", and name t alone gives "t".
     */
    public String fullName() {
        StringBuilder sb = new StringBuilder();
        if(serverName != null) {
            sb.append(serverName).append(".");
        }

        if(databaseName != null) {
            sb.append(databaseName);
        }

        if(sb.length() > 0) {
            sb.append(".");
        }

        if(schemaName != null) {
            sb.append(schemaName);
        }

        if(sb.length() > 0) {
            sb.append(".");
        }

        if(name != null) {
            sb.append(name);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        // Without a source node the four parts are joined as strings, so missing parts print as
        // "null", e.g. "null.null.null.x".
        return tokenSource != null ? tokenSource.getText() :
                serverName + "." +
                        databaseName + "." +
                        schemaName + "." +
                        name;
    }
}
