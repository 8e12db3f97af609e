/*
 * INSERT target that can be a plain object or a rowset function; only the rowset form also keeps
 * the node as openQ.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser;

public class InsertTarget extends BaseTarget {

    /**
     * Non-null only when built from a rowset function.
     */
    private final BaseExpression openQ;

    public InsertTarget(TSqlParser.Rowset_function_limitedContext insert_object) {
        super(insert_object);
        this.openQ = new BaseExpression(insert_object);
    }

    public InsertTarget(TSqlParser.Ddl_objectContext insert_object) {
        super(insert_object);
        this.openQ = null;
    }

    public BaseExpression getOpenQ() {
        return openQ;
    }

}
