/*
 * Records the DELETE action of a MERGE branch by its keyword token.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public class MergeDelete extends BaseExpression {


    private final Token deleteToken;


    /**
     * delete must be non-null, because its symbol is read right away.
     */
    public MergeDelete(TerminalNode delete) {
        super(delete);
        this.deleteToken = delete.getSymbol();
    }


    public Token getDeleteToken() {
        return deleteToken;
    }
}
