/*
 * Wraps the EVENTDATA token or terminal node as a terminal expression, which the XML visitor uses
 * as a value call's source.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars.xml;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public class Eventdata extends TerminalExpression {

    public Eventdata(TerminalNode node) {
        super(node);
    }

    public Eventdata(Token t) {
        super(t);
    }
}
