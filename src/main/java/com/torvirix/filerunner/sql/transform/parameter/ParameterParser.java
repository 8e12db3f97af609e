/*
 * Reads one stored procedure parameter declaration into a ParameterBlock by walking the node's
 * children left to right with an integer state machine. State 0 takes the leading variable token,
 * and states 1, 5 and 10 collect the type, either plain or dot-qualified. State 15 waits for '=',
 * and state 20 records a default value and ends the walk. The OUT/OUTPUT flag is read from the
 * context before the walk, and a first child that is not a token gives an empty Optional.
 */
package com.torvirix.filerunner.sql.transform.parameter;

import com.siggemannen.sql.antler.TSqlParser;

import java.util.Optional;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ParameterParser {

    public static Optional<ParameterBlock> parse(TSqlParser.Procedure_paramContext ctx) {
        // A node with one child or none cannot hold both a variable and a type, so it yields no
        // block.
        if(ctx.getChildCount() <= 1) {
            return Optional.empty();
        } else {
            ParameterBlock pb  = new ParameterBlock();
            pb.setOutput(ctx.OUT() != null || ctx.OUTPUT() != null);

            pb.ctx = ctx;
            int state = 0;

            for (int i = 0; i < ctx.getChildCount(); i++) {
                ParseTree p = ctx.getChild(i);
                if(state == 0) {
                    // The first child must be the variable token; a rule node here abandons the
                    // whole parse rather than returning a partial block.
                    if(!(p instanceof TerminalNode)) {
                        return Optional.empty();
                    }

                    pb.setVariable(p.getText());
                    pb.variableToken = ((TerminalNode) p).getSymbol();
                    state = 1;

                } else if (state == 1) {
                    if(p instanceof  TerminalNode && "AS".equalsIgnoreCase(p.getText())) {
                        continue;
                    }

                    // Any other bare token starts a qualified type. For @p AS dbo . MyType, dbo
                    // gives state 5, the dot gives state 10, and MyType as a data type node gives
                    // state 15, leaving type dbo.MyType.
                    if(p instanceof TerminalNode) {
                        pb.type = p.getText();
                        state = 5;
                        continue;
                    }

                    // An unqualified data type goes straight to state 15; a child of any other
                    // kind is skipped with the state unchanged.
                    if(p instanceof TSqlParser.Data_typeContext) {
                        pb.type = p.getText();
                        state = 15;
                    }
                } else if (state == 5) {
                    if(p instanceof TerminalNode && ".".equalsIgnoreCase(p.getText())) {
                        pb.type += p.getText();
                        state = 10;
                    }
                } else if (state == 10 ) {
                    if(p instanceof TSqlParser.Data_typeContext) {
                        pb.type += p.getText();
                        state = 15;
                    }
                } else if (state == 15) {
                    // Only '=' advances the state. VARYING, OUTPUT and other trailing tokens leave
                    // it at 15.
                    if(p instanceof TerminalNode && "=".equalsIgnoreCase(p.getText())) {
                        state = 20;
                    }

                    if(p instanceof TerminalNode && "VARYING".equalsIgnoreCase(p.getText())) {
                        continue;
                    }
                } else if (state == 20) {
                    // Only the child right after '=' is examined. If it is not a default-value
                    // node, no default is recorded, and the loop ends either way.
                    if(p instanceof TSqlParser.Procedure_param_defaultContext) {
                        pb.setDefaultValue(p.getText());
                    }
                    break;
                }

            }

            // A declaration that never reached a type or a default is still returned, with those
            // fields not assigned here.
            return Optional.of(pb);
        }
    }
}
