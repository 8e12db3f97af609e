/*
 * Extends the ALTER clause with one secondary object, given by its own type and name, alongside
 * the primary object set up by DDLAlter.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.DDLObjectSecondary;
import com.torvirix.filerunner.sql.ddl.ISQLObjectType;
import com.torvirix.filerunner.sql.transform.expression.SQLName;

import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class DDLAlterSecondaryObject extends DDLAlter implements DDLObjectSecondary {

	private final DDLObject secondary;

	public DDLAlterSecondaryObject(ParserRuleContext node, ISQLObjectType type, SQLName name, ISQLObjectType secondaryType, SQLName secondaryName) {
		super(node, type, name);
		this.secondary = new DDLObject() {

			@Override
			public ISQLObjectType getObjectType() {
				return secondaryType;
			}

			@Override
			public SQLName getName() {
				return secondaryName;
			}
		};
	}

	public DDLObject getSecondary() {
		return secondary;
	}

	/**
	 * Returns a fixed-size one-element list wrapping the same object that getSecondary returns, so
	 * adding or removing elements throws.
	 */
	@Override
	public List<DDLObject> getSecondaries() {
		return Arrays.asList(secondary);
	}

}
