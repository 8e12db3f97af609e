/*
 * Turns a parsed T-SQL SET statement, or one element of an UPDATE's SET list, into a classified
 * clause. Each constructor walks its parse-tree node and picks a SetType. It keeps whichever
 * target variable, column, cursor and right-hand expression that form carries, and builds
 * expressions by running an ExpressionVisitor over the subtree. Neither constructor sets the
 * public name, value and token fields; SetParser fills them afterwards, and toString reads only
 * name and value.
 */
package com.torvirix.filerunner.sql.transform.set;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.dml.Cursor;
import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public class Set implements Clause {

	/**
	 * Filled in by SetParser, not by the constructors, so they stay null on a Set built directly.
	 */
	public String name;
	public String value;
	public Token nameToken;
	public Token valueToken;

	private final ParserRuleContext ctx;
	private final SetType type;
	private TerminalNode variable;
	private Expression expression;
	private Cursor cursor;
	private ColumnNameExpression column;

	/**
	 * Branches are tried in order, so a cursor assignment wins over the member and modify forms.
	 * Without a local variable the statement counts as a global setting and no expression is
	 * parsed.
	 */
	public Set(TSqlParser.Set_statementContext ctx) {
		this.ctx = ctx;
		if(ctx.LOCAL_ID() != null) {
			final TSqlParser.ExpressionContext exp = ctx.expression();
			variable = ctx.LOCAL_ID();
			if(ctx.CURSOR() != null) {
				type = SetType.CURSOR;
				if(ctx.declare_set_cursor_common() != null) {
					// The cursor is built only when the common cursor declaration is present;
					// otherwise the type is CURSOR with a null cursor.
					cursor = new Cursor(ctx);
				}
			} else if(ctx.member_name != null) {
				type = SetType.VARIABLE_MEMBER;
				parseExpression(exp);
			} else if(ctx.set_special() != null && ctx.set_special().modify_method() != null) {
				type = SetType.VARIABLE_MODIFY;
				parseExpression(exp);
			} else {
				type = SetType.VARIABLE;
				parseExpression(exp);
			}
		} else {
			type = SetType.GLOBAL_SETTING;
		}
    }

	/**
	 * The left side may hang directly off the element or sit inside its unfinished form; the
	 * direct one is preferred. A left side that is neither a variable nor a column gives
	 * UNDEFINED.
	 */
	public Set(TSqlParser.Update_elemContext upd) {
		ctx = upd;
		TSqlParser.Set_element_left_sideContext set_element_left_side = upd.set_element_left_side();
		final TSqlParser.Unfinished_set_elementContext unfinished_set_element = upd.unfinished_set_element();
		if(set_element_left_side == null && unfinished_set_element != null
										&& unfinished_set_element.set_element_left_side()!= null) {
			set_element_left_side =
					unfinished_set_element.set_element_left_side();
		}
		if(set_element_left_side != null) {
			if(upd.expression() != null) {
				expression = (Expression) upd.expression().accept(new ExpressionVisitor());
			}
			if (set_element_left_side.LOCAL_ID() != null) {
				type = SetType.VARIABLE;
				variable = set_element_left_side.LOCAL_ID();
			} else if (set_element_left_side.full_column_name() != null) {
				type = SetType.COLUMN;
				column = new ColumnNameExpression(set_element_left_side.full_column_name());
			} else {
				type = SetType.UNDEFINED;
			}
		} else if(upd.udt_column_name != null) {
			type = SetType.COLUMN_MODIFY;
			if(upd.udt_column_name != null) {
				column = new ColumnNameExpression(upd.udt_column_name);
			}
			if(upd.expression() != null) {
				expression = (Expression) upd.expression().accept(new ExpressionVisitor());
			}
		} else if(upd.LOCAL_ID() != null) {
			type = SetType.VARIABLE_AND_COLUMN;
			variable = upd.LOCAL_ID();
			if(upd.full_column_name() != null) {
				column = new ColumnNameExpression(upd.full_column_name());
			}
			if(upd.expression() != null) {
				expression = (Expression) upd.expression().accept(new ExpressionVisitor());
			}
		} else {
			type = SetType.UNDEFINED;
		}
	}

	/**
	 * Leaves expression null when no expression node exists.
	 */
	private void parseExpression(TSqlParser.ExpressionContext exp) {
		if(exp != null) {
			expression = (Expression) exp.accept(new ExpressionVisitor());
		}
	}

	@Override
    public String toString() {
        return new StringBuilder("Set[").append(name).append(" = ").append(value).append("]").toString();
    }

	@Override
	public ParserRuleContext getContext() {
		return ctx;
	}

	public Expression getExpression() {
		return expression;
	}

	public SetType getType() {
		return type;
	}

	public TerminalNode getVariable() {
		return variable;
	}

	public void setVariable(TerminalNode variable) {
		this.variable = variable;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public ColumnNameExpression getColumn() {
		return column;
	}

	/**
	 * Chosen once in a constructor and final thereafter; UNDEFINED marks an update element whose
	 * target could not be read.
	 */
	public enum SetType {
		GLOBAL_SETTING,
		CURSOR,
		VARIABLE,
		VARIABLE_MEMBER,
		VARIABLE_MODIFY,
		UNDEFINED,
		COLUMN,
		COLUMN_MODIFY,
		VARIABLE_AND_COLUMN
	}
}
