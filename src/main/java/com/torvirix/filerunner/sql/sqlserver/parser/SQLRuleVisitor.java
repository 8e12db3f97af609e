/*
 * Turns an ANTLR T-SQL parse tree into the program's Clause model. visitTsql_file collects one
 * Clause per batch into an SQLFile, and the BATCH_* methods wrap a batch's statements, plus any
 * trailing GO, in a Batch. visitSql_clauses chooses a specialised Clause for each statement by
 * checking its child rule contexts in a fixed order. DML goes to the select, insert, delete and
 * update statement visitors, DDL without its own class goes to DDLRuleVisitor, and anything
 * unrecognised becomes an SQLClause holding the raw rule context. Trigger, TryCatch and While
 * create a fresh instance of this field-less visitor to convert their nested statements.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.sqlserver.parser.ddl.CreateIndex;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLAlter;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLAlterSecondaryObject;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLCreateTable;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLDrop;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLObjectType;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLRuleVisitor;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DropTable;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.TruncateTable;
import com.torvirix.filerunner.sql.transform.Batch;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.declare.DeclareParser;
import com.torvirix.filerunner.sql.transform.dml.Cursor;
import com.torvirix.filerunner.sql.transform.dml.DeleteQuery;
import com.torvirix.filerunner.sql.transform.dml.DeleteStatementVisitor;
import com.torvirix.filerunner.sql.transform.dml.Execute;
import com.torvirix.filerunner.sql.transform.dml.FetchFromCursor;
import com.torvirix.filerunner.sql.transform.dml.InsertQuery;
import com.torvirix.filerunner.sql.transform.dml.InsertStatementVisitor;
import com.torvirix.filerunner.sql.transform.dml.MergeQuery;
import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.torvirix.filerunner.sql.transform.dml.UpdateQuery;
import com.torvirix.filerunner.sql.transform.dml.UpdateStatementVisitor;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.set.Set;
import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class SQLRuleVisitor extends TSqlParserBaseVisitor<Clause> {

	@Override
	public Clause visitTsql_file(TSqlParser.Tsql_fileContext ctx) {
		// The file is returned even with no batches, so an empty script gives an SQLFile with no
		// clauses; each batch goes through accept so its labelled alternative reaches its own
		// visit method.
		SQLFile file = new SQLFile(ctx);
		if (ctx.batches.size() > 0) {
			for (TSqlParser.BatchContext bc : ctx.batches) {
				file.addClause(bc.accept(this));
			}
			return file;
		}
		return file;
	}

	@Override
	public Clause visitExecute_body_batch(TSqlParser.Execute_body_batchContext ctx) {
		return createStandardClause(ctx);
	}

	@Override
	public Clause visitSql_clauses(TSqlParser.Sql_clausesContext ctx) {
		// The checks run in a fixed order and the first match wins: DML, then control flow, then
		// the 'another statement' kinds, then DDL, then execute batches, with everything left
		// becoming a raw clause at the end.
		TSqlParser.Dml_clauseContext dml = ctx.dml_clause();
		if (dml != null) {
			return visitDml_clause(dml);
		}
		TSqlParser.Cfl_statementContext cfl = ctx.cfl_statement();
		if (cfl != null) {
			return visitCfl_statement(cfl);
		}

		// An another_statement matching none of the kinds tested here, or a cursor statement other
		// than declare or fetch, drops through the DDL and batch checks and ends up as a raw
		// clause built from this another_statement context, since firstNonNull lists it first.
		TSqlParser.Another_statementContext another = ctx.another_statement();
		if (another != null) {
			if (another.declare_statement() != null) {
				return DeclareParser.parse(another.declare_statement()).get();
			}
			if (another.execute_statement() != null) {
				return new Execute(another.execute_statement());
			}
			TSqlParser.Cursor_statementContext cursor_statement = another.cursor_statement();
			if (cursor_statement != null) {
				if (cursor_statement.declare_cursor() != null) {
					return new Cursor(cursor_statement.declare_cursor());
				}
				if (cursor_statement.fetch_cursor() != null) {
					return new FetchFromCursor(cursor_statement.fetch_cursor());
				}
			} else if (another.set_statement() != null) {
				return new Set(another.set_statement());
			}
		}
		TSqlParser.Ddl_clauseContext ddl = ctx.ddl_clause();
		if (ddl != null) {
			// Only these seven DDL forms get dedicated classes, tested from create table through
			// alter index; any other DDL statement goes to DDLRuleVisitor through visitDdl_clause.
			TSqlParser.Create_tableContext ct = ddl.create_table();

			TSqlParser.Alter_tableContext at = ddl.alter_table();
			TSqlParser.Alter_indexContext ai = ddl.alter_index();
			TSqlParser.Create_indexContext ci = ddl.create_index();
			TSqlParser.Drop_tableContext droptable = ddl.drop_table();
			TSqlParser.Truncate_tableContext trunc = ddl.truncate_table();

			TSqlParser.Drop_databaseContext dropDb = ddl.drop_database();

			if (ct != null) {
				return new DDLCreateTable(ct);
			}
			if (ci != null) {
				return new CreateIndex(ci);
			}
			if (droptable != null) {
				return new DropTable(droptable);
			}
			if (dropDb != null) {
				return new DDLDrop(dropDb, DDLObjectType.DATABASE, dropDb.database_name_or_database_snapshot_name);
			}
			if (trunc != null) {
				return new TruncateTable(trunc);
			}

			if (at != null) {
				// The table name is null when the grammar did not fill main_object, so DDLAlter
				// receives a null name in that case.
				return new DDLAlter(at, DDLObjectType.TABLE, at.main_object != null ? new SQLName(at.main_object) : null);
			}
			if (ai != null) {
				// ALTER INDEX ALL ON t yields table name t and a null index name, as does a
				// statement with no id; ALTER INDEX ix ON t yields t and ix.
				return new DDLAlterSecondaryObject(ai, DDLObjectType.TABLE, ai.table_name() != null ? new SQLName(ai.table_name()) : null, DDLObjectType.INDEX,
						ai.ALL() != null ? null : (ai.id() != null ? new SQLName(ai.id()) : null));
			}

			return visitDdl_clause(ddl);
		}

		TSqlParser.Dbcc_clauseContext dbcc = ctx.dbcc_clause();
		TSqlParser.Dbcc_specialContext dbcc_special = ctx.dbcc_special();
		TSqlParser.Backup_statementContext backup = ctx.backup_statement();
		TSqlParser.Execute_body_batchContext batchExecute = ctx.execute_body_batch();
		if (batchExecute != null) {
			// The comparison is an exact, case-sensitive match on the first token's text, so only
			// a batch starting with exactly GO becomes a GO clause and every other execute body
			// becomes an Execute.
			if (batchExecute.start.getText().equals("GO")) {
				return new GO(batchExecute);
			}
			return new Execute(batchExecute);
		}
		// If another, ddl, dbcc, dbcc_special and backup are all null, the raw clause wraps ctx
		// itself, so the argument here is never null.
		return createStandardClause(firstNonNull(another, ddl, dbcc, dbcc_special, backup, ctx));
	}

	@SafeVarargs
	public static <E> E firstNonNull(E... es) {
		for (E e : es) {
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Override
	public Clause visitDdl_clause(TSqlParser.Ddl_clauseContext ctx) {
		// A new DDLRuleVisitor is created per call, so DDL conversion shares nothing with this
		// visitor.
		return new DDLRuleVisitor().visitDdl_clause(ctx);
	}

	@Override
	public Clause visitDml_clause(TSqlParser.Dml_clauseContext ctx) {

		TSqlParser.Select_statement_standaloneContext select = ctx.select_statement_standalone();
		if (select != null) {
			// Each branch casts the visitor's result to the concrete query type, so a visitor
			// returning another Clause type throws ClassCastException here.
			return (SelectQuery) (new SelectStatementVisitor()).visit(select);
		}
		TSqlParser.Insert_statementContext insert = ctx.insert_statement();
		if (insert != null) {
			return (InsertQuery) insert.accept(new InsertStatementVisitor());
		}
		TSqlParser.Delete_statementContext delete = ctx.delete_statement();
		if (delete != null) {
			return (DeleteQuery) delete.accept(new DeleteStatementVisitor());
		}
		TSqlParser.Update_statementContext update = ctx.update_statement();
		if (update != null) {
			return (UpdateQuery) update.accept(new UpdateStatementVisitor());
		}

		TSqlParser.Merge_statementContext merge = ctx.merge_statement();
		if (merge != null) {
			return new MergeQuery(merge);
		}

		// With ctx as its only argument, firstNonNull just returns ctx, so an unmatched DML clause
		// is kept as a raw clause.
		return createStandardClause(firstNonNull(ctx));
	}

	@Override
	public Clause visitCfl_statement(TSqlParser.Cfl_statementContext ctx) {
		TSqlParser.Block_statementContext block = ctx.block_statement();
		if (block != null) {
			// Block, if, while, try-catch and return go through the overridable visit methods
			// below rather than being built inline, so a subclass overriding those methods also
			// changes what this dispatch returns.
			return visitBlock_statement(block);
		}

		TSqlParser.If_statementContext ifStatement = ctx.if_statement();
		if (ifStatement != null) {
			return visitIf_statement(ifStatement);
		}

		TSqlParser.While_statementContext whileStatement = ctx.while_statement();
		if (whileStatement != null) {
			return visitWhile_statement(whileStatement);
		}

		TSqlParser.Try_catch_statementContext trycatch = ctx.try_catch_statement();
		if (trycatch != null) {
			return visitTry_catch_statement(trycatch);
		}

		TSqlParser.Return_statementContext ret = ctx.return_statement();
		if (ret != null) {
			return visitReturn_statement(ret);
		}

		TSqlParser.Print_statementContext print = ctx.print_statement();
		if (print != null) {
			return new Print(print);
		}

		// Any other control-flow statement is kept as a raw SQLClause.
		return createStandardClause(ctx);
	}

	@Override
	public Clause visitTry_catch_statement(TSqlParser.Try_catch_statementContext ctx) {
		return new TryCatch(ctx);
	}

	@Override
	public Clause visitBlock_statement(TSqlParser.Block_statementContext ctx) {
		return new Block(ctx);
	}

	@Override
	public Clause visitIf_statement(TSqlParser.If_statementContext ctx) {
		return new If(ctx);
	}

	@Override
	public Clause visitReturn_statement(TSqlParser.Return_statementContext ctx) {
		return new Return(ctx);
	}

	@Override
	public Clause visitWhile_statement(TSqlParser.While_statementContext ctx) {
		return new While(ctx);
	}

	@Override
	public Clause visitBATCH_STATEMENTS(TSqlParser.BATCH_STATEMENTSContext ctx) {
		Batch b = new Batch(ctx);
		// Statements are added in source order, followed by the trailing GO if the batch has one.
		for (TSqlParser.Sql_clausesContext clause : ctx.clauses) {
			b.addClause(visitSql_clauses(clause));
		}
		if (ctx.goes != null) {
			b.addClause(new GO(ctx.goes));
		}

		return b;
	}

	@Override
	public Clause visitBATCH_GO(TSqlParser.BATCH_GOContext ctx) {
		Batch b = new Batch(ctx);
		b.addClause(new GO(ctx.go));
		return b;
	}

	@Override
	public Clause visitBATCH_GO_BATCH(TSqlParser.BATCH_GO_BATCHContext ctx) {
		Batch b = new Batch(ctx);
		b.addClause(new GO(ctx.go_batch));
		return b;
	}

	@Override
	public Clause visitBATCH_LEVEL(TSqlParser.BATCH_LEVELContext ctx) {
		Batch b = new Batch(ctx);
		// accept dispatches batch_level to its matching visit method on this visitor, and the
		// resulting Clause becomes the batch's first child, ahead of any trailing GO.
		b.addClause(ctx.batch_level.accept(this));
		if (ctx.goes != null) {
			b.addClause(new GO(ctx.goes));
		}
		return b;
	}
	
	@Override
	public Clause visitDeclare_statement(TSqlParser.Declare_statementContext ctx) {
		// Declarations reached from visitSql_clauses go through DeclareParser instead; this method
		// applies only when a declare_statement node is visited directly, and it falls back to the
		// base visitor's child traversal.
		return super.visitDeclare_statement(ctx);
	}

	/**
	 * Create new standard statement (only the raw text is something that we can use here)
	 */
	@Deprecated
	public Clause createStandardClause(ParserRuleContext context) {
		// Each call in this class passes the visited rule node or a non-null child, so callers
		// here always get an SQLClause wrapping that context.
		if (context != null) {
			return new SQLClause(context);
		}
		return super.visit(context);
	}

	@Override
	public Clause visitCREATE_FUNCTION(TSqlParser.CREATE_FUNCTIONContext ctx) {
		// Each CREATE_* override hands the whole definition node to its holder class, which reads
		// the object's name and body itself.
		return new Function(ctx);
	}

	@Override
	public Clause visitCREATE_PROCEDURE(TSqlParser.CREATE_PROCEDUREContext ctx) {
		return new Procedure(ctx);
	}

	@Override
	public Clause visitCREATE_TRIGGER(TSqlParser.CREATE_TRIGGERContext ctx) {
		return new Trigger(ctx);
	}

	@Override
	public Clause visitCREATE_VIEW_DEFINITION(TSqlParser.CREATE_VIEW_DEFINITIONContext ctx) {
		return new View(ctx);
	}

}
