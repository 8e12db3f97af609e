/*
 * Collects table shapes from parsed T-SQL as CreateTable entries with their columns. CREATE TABLE
 * statements, DECLARE of table variables, procedure parameters and the table variable named in a
 * function body are each handled. Inline column definitions become CreateColumn objects through
 * getDefinition. Variables typed with a user-defined table type are resolved through the optional
 * server context, whose first TABLE_TYPE match supplies the columns. Each visit returns its own
 * new list.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.IServerContext;
import com.torvirix.filerunner.sql.transform.declare.Declare;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.sql.transform.declare.DeclareParser;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.parameter.ParameterParser;
import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.antlr.v4.runtime.Token;

public class CreateOrDeclareTableVisitor extends TSqlParserBaseVisitor<List<CreateTable>> {
	private final String defaultSchema;
	private final DatabaseContext dbcontext;
	// Optional, can be null
	private final IServerContext server;

	public CreateOrDeclareTableVisitor(IServerContext server, DatabaseContext dbcontext) {
		this.server = server;
		this.dbcontext = dbcontext;
		// Schema applied to unqualified CREATE TABLE names; it is null without a database context.
		this.defaultSchema = dbcontext != null ? dbcontext.getSchema() : null;
	}

	@Override
	public List<CreateTable> visitCreate_table(TSqlParser.Create_tableContext ctx) {
		CreateTable t = new CreateTable();
		if (ctx.table_name() != null) {
			t.name = new SQLName(ctx.table_name());
			if (t.name.getSchemaName() == null && StringUtils.isNotEmpty(defaultSchema)) {
				t.name.setSchemaName(defaultSchema);
			}
		}
		TSqlParser.Column_def_table_constraintsContext tdd = ctx.column_def_table_constraints();
		if (tdd != null) {
			getDefinition(tdd, t);
		}

		return Arrays.asList(t);
	}

	/**
	 * Only column and materialized column definitions produce columns; other entries, such as
	 * table constraints, visit to null and are skipped, so column order follows the statement.
	 */
	private void getDefinition(TSqlParser.Column_def_table_constraintsContext ctx, CreateTable t) {
		ctx.column_def_table_constraint().forEach(constraint -> {
			CreateColumn cc = constraint.accept(new TSqlParserBaseVisitor<CreateColumn>() {

				@Override
				public CreateColumn visitColumn_def_table_constraint(TSqlParser.Column_def_table_constraintContext ctx) {
					if (ctx.column_definition() != null) {
						return ctx.column_definition().accept(new ColumnDefinitionVisitor());
					} else if (ctx.materialized_column_definition() != null) {
						return ctx.materialized_column_definition().accept(new MaterializedVisitor());
					}
					return null;
				}
			});
			if (cc != null) {
				t.columns.add(cc);
			}
		});
	}

	@Override
	public List<CreateTable> visitProcedure_param(TSqlParser.Procedure_paramContext param) {
		List<CreateTable> tables = new ArrayList<>();
		ParameterParser.parse(param).flatMap(this::fromDeclareBlock).ifPresent(tables::add);
		return tables;
	}

	@Override
	public List<CreateTable> visitDeclare_statement(TSqlParser.Declare_statementContext ctx) {
		List<CreateTable> tables = new ArrayList<>();

		Optional<Declare> parsed = DeclareParser.parse(ctx);
		if (!parsed.isPresent()) {
			return tables;
		}
		// Each declared variable with a name becomes a table; blocks without a variable token are
		// skipped.
		for (DeclareBlock db : parsed.get().block) {
			Token name = db.variableToken;
			if(name == null) {
				continue;
			}
			CreateTable t = new CreateTable();
			SQLName sqlname = new SQLName(name);
			t.name = sqlname;
			// An inline TABLE definition gives the columns directly; otherwise the block's type is
			// looked up as a table type, and scalar variables add nothing.
			TSqlParser.Table_type_definitionContext tdd = ctx.table_type_definition();
			if (tdd != null && tdd.column_def_table_constraints() != null) {
				getDefinition(tdd.column_def_table_constraints(), t);
				tables.add(t);
			} else {
				fromDeclareBlock(db).ifPresent(tables::add);
			}
		}
		return tables;
	}

	/**
	 * Returns empty when there is no name, no type, no server context, a built-in type or no
	 * matching table type; otherwise the columns are copied from the first TABLE_TYPE found.
	 */
	private Optional<CreateTable> fromDeclareBlock(DeclareBlock db) {
		Token name = db.variableToken;
		if(name == null) {
			return Optional.empty();
		}
		CreateTable t = new CreateTable();
		SQLName sqlname = new SQLName(name);
		t.name = sqlname;
		String type = db.type;
		if (StringUtils.isNotEmpty(type) && server != null) {
			// check if custom type
			// Simply by not a built-in type
			// Else, assume built-in
			if (!isDefaultType(type)) {
				// Custom
				List<SQLObject> found = server.getByName(type, dbcontext, SQLObjectType.TABLE_TYPE);
				if (found.size() > 0) {
					// Table type
					SQLObject so = found.get(0);
					for (ISQLColumn sub : so.getColumns()) {
						t.columns.add(new CreateColumn(sub));

					}
					return Optional.of(t);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Any type containing a parenthesis, such as varchar(50), counts as built-in; otherwise the
	 * upper-cased name, normalized by the context when present, is checked against the SQL Server
	 * context's type list or the default set.
	 */
	private boolean isDefaultType(String type) {
		// Check precision
		if (type.contains("(")) {
			return true;
		}
		String normalizedIdentifier = dbcontext != null ? dbcontext.getNormalizedIdentifier(type.toUpperCase()) : type.toUpperCase();
		if (dbcontext instanceof SQLServerDatabaseContext) {
			return ((SQLServerDatabaseContext) dbcontext).getBuiltInTypes().contains(normalizedIdentifier);
		}
		return SQLServerDatabaseContext.getDefaultTypeSet().contains(normalizedIdentifier);
	}

	@Override
	public List<CreateTable> visitFunc_body_returns_table(TSqlParser.Func_body_returns_tableContext ctx) {
		CreateTable t = new CreateTable();
		// Without a LOCAL_ID the returned table has neither a name nor columns.
		Token name = ctx.LOCAL_ID() != null ? ctx.LOCAL_ID().getSymbol() : null;
		if(name == null) {
			return Arrays.asList(t);
		}
		SQLName sqlname = new SQLName(name);
		t.name = sqlname;
		TSqlParser.Table_type_definitionContext tdd = ctx.table_type_definition();
		if (tdd != null && tdd.column_def_table_constraints() != null) {
			getDefinition(tdd.column_def_table_constraints(), t);
		}
		return Arrays.asList(t);
	}
}
