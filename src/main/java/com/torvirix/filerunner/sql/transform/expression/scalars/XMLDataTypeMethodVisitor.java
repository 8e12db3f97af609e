/*
 * Turns a parsed T-SQL XML data type method call into an expression node.
 * visitXml_data_type_methods hands the call to one of four method visitors. Each of those picks
 * the object the method is applied to as the source expression: a local variable, a name,
 * EVENTDATA or a nested query call. It then wraps that source, together with the method's XQuery
 * or XML DML token, in the matching XML expression class. Only the parse tree passed in is read,
 * and no state is kept between calls.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.xml.Eventdata;
import com.torvirix.filerunner.sql.transform.expression.scalars.xml.XMLExistsExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.xml.XMLModifyExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.xml.XMLQueryExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.xml.XMLValueExpression;
import com.siggemannen.sql.antler.TSqlParser;

import lombok.val;

public class XMLDataTypeMethodVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitXml_data_type_methods(TSqlParser.Xml_data_type_methodsContext ctx) {
        // The value, query, exist and modify branches are tried in that order and the first one
        // present wins, so the order only matters if a context ever held more than one.
        val value = ctx.value_method();
        if (value != null) {
            return visitValue_method(value);
        }
        val query = ctx.query_method();
        if (query != null) {
            return visitQuery_method(query);
        }
        val exist = ctx.exist_method();
        if (exist != null) {
            return visitExist_method(exist);
        }
        val modify = ctx.modify_method();
        if (modify != null) {
            return visitModify_method(modify);
        }

        // When none of the four method contexts is present, an empty RootExpression is returned
        // instead of null, so this method never hands back null.
        return new RootExpression();
    }

    @Override
    public Expression visitValue_method(TSqlParser.Value_methodContext ctx) {
        // The source stays null when none of the four alternatives is set, and XMLValueExpression
        // is still built with that null source.
        Expression exp = null;
        if (ctx.loc_id != null) {
            exp = new VariableExpression(ctx.loc_id);
        } else if (ctx.value_id != null) {
            exp = new SQLName(ctx.value_id);
        } else if (ctx.eventdata !=null) {
            exp = new Eventdata(ctx.eventdata);
        } else if (ctx.query != null) {
            exp = visitQuery_method(ctx.query);
        }

        // The XQuery string token and the SQL type token are both read from the call sub-rule
        // rather than from ctx itself.
        return new XMLValueExpression(ctx, exp, ctx.call.xquery, ctx.call.sqltype);
    }

    @Override
    public Expression visitQuery_method(TSqlParser.Query_methodContext ctx) {
        Expression exp = null;
        if (ctx.loc_id != null) {
            exp = new VariableExpression(ctx.loc_id);
        } else if (ctx.value_id != null) {
            exp = new SQLName(ctx.value_id);
        } else if (ctx.table != null) {
            exp = new SQLName(ctx.table);
        }

        return new XMLQueryExpression(ctx, exp, ctx.call.xquery);
    }

    @Override
    public Expression visitExist_method(TSqlParser.Exist_methodContext ctx) {
        Expression exp = null;
        if (ctx.loc_id != null) {
            exp = new VariableExpression(ctx.loc_id);
        } else if (ctx.value_id != null) {
            exp = new SQLName(ctx.value_id);
        }

        return new XMLExistsExpression(ctx, exp, ctx.call.xquery);
    }

    @Override
    public Expression visitModify_method(TSqlParser.Modify_methodContext ctx) {
        Expression exp = null;
        if (ctx.loc_id != null) {
            exp = new VariableExpression(ctx.loc_id);
        } else if (ctx.value_id != null) {
            exp = new SQLName(ctx.value_id);
        }

        // The XML DML token of the modify call goes into the constructor parameter named xQuery,
        // so getxQuery on the result returns the DML text.
        return new XMLModifyExpression(ctx, exp, ctx.call.xml_dml);
    }
}
