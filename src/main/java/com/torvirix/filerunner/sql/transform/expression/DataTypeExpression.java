/*
 * Reads a data type's name from the parse context, and for extended types also identity, scale and
 * precision.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;

public class DataTypeExpression extends RootExpression {
	private final TSqlParser.Data_typeContext ctx;
	String name, precision, scale;
	boolean identity;

	public DataTypeExpression(TSqlParser.Data_typeContext ctx) {
		this.ctx = ctx;
		// If none of the three type alternatives is set, every field stays null or false.
		if (ctx.ext_type != null) {
			this.name = ctx.ext_type.getText();
			identity = ctx.IDENTITY() != null;
			scale = getValue(ctx.scale);
			precision = getValue(ctx.prec);
		} else if (ctx.double_prec != null) {
			// When PRECISION follows, the name joins both tokens' text with a space.
			this.name = ctx.PRECISION() != null ? ctx.double_prec.getText() + " " + ctx.PRECISION().getText() : ctx.double_prec.getText();
			this.precision = null;
		} else if (ctx.unscaled_type != null) {
			this.name = ctx.unscaled_type.getText();
		}
	}

	public TSqlParser.Data_typeContext getCtx() {
		return ctx;
	}

}
