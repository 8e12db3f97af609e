/*
 * Terminal expression for a binary literal token, created by ConstantVisitor for BINARY tokens.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class BinaryConstant extends TerminalExpression {
    public BinaryConstant(TerminalNode node) {
        super(node);
    }

}
