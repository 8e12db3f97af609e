/*
 * Reads the name and value of a SET statement by walking the statement's direct children through a
 * small state machine. It fills the public fields of a Set built from the same context. A Set is
 * returned only once a value has been read; every other path ends empty, and error nodes are
 * skipped throughout.
 */
package com.torvirix.filerunner.sql.transform.set;

import com.siggemannen.sql.antler.TSqlParser;

import java.util.Optional;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class SetParser {
    
    public static Optional<Set> parse(final TSqlParser.Set_statementContext ctx) {
        if(ctx.getChildCount() < 0) {
            return Optional.empty();
        }
        
        final Set set = new Set(ctx);      
        int state = 0;
        for(int i = 0; i < ctx.getChildCount(); i++) {
            final ParseTree child = ctx.getChild(i);
            if(child instanceof ErrorNode) {
                continue;
            }
            // State 0 expects the SET keyword. A leading special-setting node moves to state 100,
            // which no branch handles, so such statements end empty.
            if(state == 0) {
                if(child instanceof TerminalNode && "SET".equalsIgnoreCase(child.getText())) {
                    state = 1;
                } else if(child instanceof TSqlParser.Set_specialContext) {
                    state = 100;
                } else {
                    // just a set statement without arguments?
                    return Optional.empty();
                }
            } else if(state == 1) {
                if(child instanceof TerminalNode) {
                	set.name = child.getText();
                	set.nameToken = ((TerminalNode)child).getSymbol();
                	state = 2;
                } else {
                	return Optional.empty();
                }
            } else if(state == 2) {
                // Children other than = or . are passed over while waiting in this state.
                if("=".equalsIgnoreCase(child.getText())) {
                    state = 3;
                } else if(".".equalsIgnoreCase(child.getText())) {
                    set.name += child.getText();
                    state = 50; // the next child completes the dotted name, then the value follows
                }
            } else if(state == 3) {
            	// getText joins a subtree's tokens without spaces, so for SET @x = 5 the value is
            	// 5, and an expression child written a + b becomes a+b.
            	set.value = child.getText();
                // assuming value is one item only.
            	return Optional.of(set);
            } else if (state == 50) {
                set.name += child.getText();
                state = 3;
            }
        }
        return Optional.empty();
    }
}
