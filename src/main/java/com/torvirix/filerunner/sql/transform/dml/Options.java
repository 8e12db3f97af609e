/*
 * Wraps a query option clause as an expression node, without parsing it further.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser;

public class Options extends BaseExpression {
    public Options(TSqlParser.Option_clauseContext pt) {
        super(pt);
    }
}
