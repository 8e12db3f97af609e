/*
 * Wraps an OPENQUERY source node as a plain expression; Source stores it as the source for the
 * OPENQUERY kind.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser;

public class OpenQuery extends BaseExpression {

    public OpenQuery(TSqlParser.Openquery_sourceContext pt) {
        super(pt);
    }
}
