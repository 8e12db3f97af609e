/*
 * Wraps an OPENJSON parse node as a plain expression with no fields of its own.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser;

public class OpenJson extends BaseExpression {

    public OpenJson(TSqlParser.Open_jsonContext pt) {
        super(pt);
    }

}
