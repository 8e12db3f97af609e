/*
 * Turns a DECLARE parse node into a Declare holding one DeclareBlock per declared name. parse
 * walks the children with an integer state machine. A bare variable followed by a TABLE or XML
 * type yields one block and stops. Each declare_local child goes to getDeclare_local_block, which
 * runs its own states for name, data type and default. A comma between locals sends parse back to
 * state 0, so DECLARE @a INT = 1, @b VARCHAR(10) gives two blocks.
 */
package com.torvirix.filerunner.sql.transform.declare;

import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.Optional;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class DeclareParser {

    /**
     * @param ctx The parsed tree node
     * @return a declare
     */
    public static Optional<Declare> parse(TSqlParser.Declare_statementContext ctx) {

        // Needs at least 2 children, the first being the DECLARE keyword
        if (ctx.getChildCount() > 1 && ctx.getChild(0) instanceof TerminalNodeImpl) {

            Declare dc = new Declare(ctx);
            // Child 0 is the DECLARE keyword checked above, so scanning starts at the second
            // child.
            int i = 1;
            int state = 0;
            // Used only by the bare-variable path; declare_local children build their own blocks.
            DeclareBlock db = new DeclareBlock();
            while (i < ctx.getChildCount()) {
                ParseTree p = ctx.getChild(i);

                // Get the variable
                // 0: Need variable
                if (state == 0) {
                    if (p instanceof TerminalNode) {
                        db.setVariable(p.getText());
                        db.variableToken = ((TerminalNode)p).getSymbol();
                        state = 10;
                    }
                    // The local parser adds its block to dc itself, and state 40 then skips
                    // children until a comma.
                    if (p instanceof TSqlParser.Declare_localContext) {
                        getDeclare_local_block(dc, (TSqlParser.Declare_localContext) p);
                        state = 40;
                    }
                }
                else if (state == 10) {
                    if ("AS".equalsIgnoreCase(p.getText())) {
                        // Ignore
                    }
                    else if (p instanceof TSqlParser.Xml_type_definitionContext) {
                        db.type = p.getText();
                        db.declareType = DeclareType.VARIABLE;
                        dc.block.add(db);
                        break;
                    }
                    // TABLE ( <column_definitions> [ <table_constraints> ] )
                    else if (p instanceof TSqlParser.Table_type_definitionContext) {
                        db.type = p.getText();
                        db.declareType = DeclareType.TABLE;
                        dc.block.add(db);
                        break;
                    }

                    // Unknown type: add the block without a type
                    else {
                        // On this path the first child after the name that is not AS ends the
                        // scan. The block is still added, but neither type nor declareType is
                        // assigned here.
                        dc.block.add(db);
                        break;
                    }

                }
                else if (state == 40) {
                    // Only a comma terminal reopens state 0; any other child between locals is
                    // skipped.
                    if (p instanceof TerminalNodeImpl && ",".equalsIgnoreCase(p.getText())) {
                        state = 0;
                    }
                }


                i++;
            }
            // A Declare is returned even when no block was recognised, so callers may get an empty
            // block list.
            return Optional.of(dc);
        }
        // Empty only when the node has fewer than two children or does not start with a terminal.
        return Optional.empty();
    }

    /**
     * Fills one block from a declare_local node: the name, then an optional AS and a data type,
     * then an optional '=' default. A CURSOR token anywhere in the node marks the block as a
     * cursor.
     */
    private static void getDeclare_local_block(Declare dc, TSqlParser.Declare_localContext ctx) {
        {
            int state = 20;

            DeclareBlock db = new DeclareBlock();
            db.ctx = ctx;

            for (int i = 0; i < ctx.getChildCount(); i++) {
                ParseTree p = ctx.getChild(i);

                if (state == 20) {
                    if (p instanceof TerminalNode) {
                        // The block joins the Declare as soon as its name is seen, so it stays in
                        // the list even if a later child ends parsing early.
                        dc.block.add(db);
                        db.setVariable(p.getText());
                        db.variableToken = ((TerminalNode)p).getSymbol();

                        state = 30;

                        if (ctx.CURSOR() != null) {
                            db.declareType = DeclareType.CURSOR;
                        }
                        else {
                            db.declareType = DeclareType.VARIABLE;
                        }
                    }
                }
                else if (state == 30) {
                    // AS is optional. Anything other than AS or a data type returns at once,
                    // leaving the block with only its name and kind.
                    if ("AS".equalsIgnoreCase(p.getText())) {
                        // Ignore
                    }
                    else if (p instanceof TSqlParser.Data_typeContext) {
                        db.type = p.getText();
                        db.setTypeContext((TSqlParser.Data_typeContext) p);
                        state = 40;
                    }
                    else {
                        // Unknown
                        return;
                    }
                }
                else if (state == 40) {
                    if (p instanceof TerminalNodeImpl && "=".equalsIgnoreCase(p.getText())) {
                        state = 50;
                    }
                }
                else if (state == 50) {
                    // A child after '=' is turned into an expression tree, and that tree's text is
                    // stored as the default.
                    db.setDefaultValue(ClauseUtility.getExpressionTree(p).toString());
                }
            }
        }
    }
}
