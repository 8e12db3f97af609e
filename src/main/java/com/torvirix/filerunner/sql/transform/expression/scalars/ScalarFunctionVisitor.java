/*
 * Builds a FunctionCall for a scalar function call. The arguments come from the shared
 * expressionList helper. When the parser matched a qualified name, NameVisitor splits it into its
 * server, database and schema parts; otherwise the whole name text is used.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

public class ScalarFunctionVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitSCALAR_FUNCTION(TSqlParser.SCALAR_FUNCTIONContext ctx) {
        FunctionCall fc = new FunctionCall(ctx);
        fc.setArgs(expressionList(ctx.expression_list()));
        TSqlParser.Scalar_function_nameContext scalar_function_name = ctx.scalar_function_name();
        TSqlParser.Func_proc_name_server_database_schemaContext name = scalar_function_name.func_proc_name_server_database_schema();
        // The cast to SQLName relies on NameVisitor returning a SQLName from every name rule it
        // visits.
        if (name != null) {
            NameVisitor nameVisitor = new NameVisitor();
            fc.setName((SQLName) name.accept(nameVisitor));
        } else {
            // Here the full text of the name rule becomes a single unqualified name, with no split
            // into parts.
            SQLName sn = new SQLName(scalar_function_name.getText());
            sn.setTokenSource(scalar_function_name);
            fc.setName(sn);
        }
        return fc;
    }
}
