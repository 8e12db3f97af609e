/*
 * Cursor clause built from either a SET cursor statement or a DECLARE cursor statement. Both
 * constructors resolve the cursor name. When the grammar supplied a cursor SELECT, they convert it
 * with SelectStatementVisitor into a SelectQuery; otherwise the query is null.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * [ declare_cursor | set_statement ]
 */
public class Cursor extends BaseExpression implements Clause {

    private final SQLName cursorName;
    private final SelectQuery sq;

    public Cursor(TSqlParser.Set_statementContext setContext) {
        super(setContext);
        // The SET form names the cursor by its LOCAL_ID terminal.
        this.cursorName = new SQLName(setContext.LOCAL_ID());
        TSqlParser.Select_statement_standaloneContext sql2 = null;
        if (setContext.declare_set_cursor_common() != null) {
            sql2 = setContext.declare_set_cursor_common().cursorselect;
        }

        if (sql2 != null) {
            sq = (SelectQuery) new SelectStatementVisitor().visit(sql2);
        }
        else {
            sq = null;
        }
    }

    public Cursor(TSqlParser.Declare_cursorContext pt) {
        super(pt);
        this.cursorName = getCursor(pt.cursor_name());

        // A DECLARE node may carry the cursor SELECT directly or inside declare_set_cursor_common;
        // the direct one is used when both exist.
        TSqlParser.Select_statement_standaloneContext sql =  pt.cursorselect;

        TSqlParser.Select_statement_standaloneContext sql2 = null;
        if (pt.declare_set_cursor_common() != null) {
            sql2 = pt.declare_set_cursor_common().cursorselect;
        }

        if (sql != null) {
            sq = (SelectQuery) new SelectStatementVisitor().visit(sql);
        }
        else if (sql2 != null) {
            sq = (SelectQuery) new SelectStatementVisitor().visit(sql2);
        }
        else {
            sq = null;
        }
    }

    /**
     * Prefers a plain id over a LOCAL_ID. It returns null when the name node is null or has
     * neither, so getCursorName can be null for DECLARE cursors.
     */
    public static SQLName getCursor(TSqlParser.Cursor_nameContext cursor_name) {
        if (cursor_name != null) {
            TSqlParser.IdContext id = cursor_name.id();
            TerminalNode localId = cursor_name.LOCAL_ID();
            if (id != null) {
                return new SQLName(id);
            }
            if (localId != null) {
                return new SQLName(localId, cursor_name);
            }
        }
        return null;
    }

    public SQLName getCursorName() {
        return cursorName;
    }

    public SelectQuery getSelectQuery() {
        return sq;
    }

    @Override
    public ParserRuleContext getContext() {
        return getTreeAsContext();
    }
}
