/*
 * Wraps any parse tree as a plain expression with no structure of its own; Source uses it for
 * OPENXML.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;

import org.antlr.v4.runtime.tree.ParseTree;

public class GenericSource extends BaseExpression {

    public GenericSource(ParseTree pt) {
        super(pt);
    }
}
