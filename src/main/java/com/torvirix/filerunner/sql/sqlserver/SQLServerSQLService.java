/*
 * Answers editor questions about a parsed SQL Server file at a cursor offset. The static methods
 * first find the scope around the offset with findCursorScope. They then use ClauseUtility to
 * collect what is declared there: procedures, functions and views; tables from CREATE TABLE,
 * DECLARE, table-returning function bodies, procedure parameters, DML trigger targets and SELECT
 * INTO; variables; and the argument under the cursor in an EXEC. The instance methods build a
 * SelectColumnsHolder for the statement near the cursor. It records the select list, the WHERE and
 * HAVING offsets, CTEs, FROM sources, joins and union branches, and the inner SQLSelectListener
 * fills it recursively.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.completion.domain.SQLSubObject;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.IServerContext;
import com.torvirix.filerunner.sql.sqlserver.parser.Function;
import com.torvirix.filerunner.sql.sqlserver.parser.Procedure;
import com.torvirix.filerunner.sql.sqlserver.parser.Trigger;
import com.torvirix.filerunner.sql.sqlserver.parser.Trigger.TriggerActionType;
import com.torvirix.filerunner.sql.sqlserver.parser.Trigger.TriggerType;
import com.torvirix.filerunner.sql.sqlserver.parser.View;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.Parameterized;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.Scope;
import com.torvirix.filerunner.sql.transform.declare.Declare;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.sql.transform.dml.CTE;
import com.torvirix.filerunner.sql.transform.dml.Cursor;
import com.torvirix.filerunner.sql.transform.dml.DeleteQuery;
import com.torvirix.filerunner.sql.transform.dml.InsertQuery;
import com.torvirix.filerunner.sql.transform.dml.InsertSource;
import com.torvirix.filerunner.sql.transform.dml.MergeQuery;
import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.dml.UnionExpression;
import com.torvirix.filerunner.sql.transform.dml.UpdateQuery;
import com.torvirix.filerunner.sql.transform.dml.WithCTE;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.FunctionCall;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.torvirix.filerunner.sql.transform.parameter.ParameterBlock;
import com.torvirix.filerunner.sql.transform.select.source.Alias;
import com.torvirix.filerunner.sql.transform.select.source.DerivedTable;
import com.torvirix.filerunner.sql.transform.select.source.JoinPart;
import com.torvirix.filerunner.sql.transform.select.source.Source;
import com.torvirix.filerunner.sql.transform.select.source.SourceType;
import com.torvirix.filerunner.sql.transform.select.source.Table;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.torvirix.filerunner.sql.transform.select.source.TableValues;
import com.torvirix.filerunner.sql.transform.select.source.TableVariable;
import com.torvirix.filerunner.sql.transform.select.source.join.JoinExpression;
import com.torvirix.filerunner.sql.transform.select.source.join.MergeJoin;
import com.siggemannen.core.MapBuilder;
import com.siggemannen.core.Tuple;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParser.Create_or_alter_functionContext;
import com.siggemannen.sql.antler.TSqlParser.Create_or_alter_procedureContext;
import com.siggemannen.sql.antler.TSqlParser.Create_tableContext;
import com.siggemannen.sql.antler.TSqlParser.Create_viewContext;
import com.siggemannen.sql.antler.TSqlParser.Declare_statementContext;
import com.siggemannen.sql.antler.TSqlParser.Execute_statement_argContext;
import com.siggemannen.sql.antler.TSqlParser.Execute_statement_arg_namedContext;
import com.siggemannen.sql.antler.TSqlParser.Execute_statement_arg_named_or_unnamedContext;
import com.siggemannen.sql.antler.TSqlParser.Execute_statement_arg_unnamedContext;
import com.siggemannen.sql.antler.TSqlParser.Func_body_returns_tableContext;
import com.siggemannen.sql.antler.TSqlParser.Query_expressionContext;
import com.siggemannen.sql.antler.TSqlParser.Query_specificationContext;
import com.siggemannen.sql.antler.TSqlParser.Select_statement_standaloneContext;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * The select-holder methods are instance methods because SQLSelectListener is a non-static inner
 * class, so creating one needs an enclosing SQLServerSQLService instance.
 */
public class SQLServerSQLService {

	/**
	 * Mutable box that lets the lambda passed to ClauseUtility.walk hand back a result, since a
	 * lambda may only capture effectively final locals.
	 */
	private static class WalkerHolder<H> {
		private H value;
	}

	/**
	 * Each CREATE VIEW, CREATE/ALTER PROCEDURE and CREATE/ALTER FUNCTION context found for the
	 * scope and position becomes one SQLObject, with names normalized through the database
	 * context. Entries without a usable name are dropped. Views are reported as
	 * SQLObjectType.TABLE with type code "U", so callers treat them like tables.
	 */
	public static List<SQLObject> getDeclaredObjects(DatabaseContext dbcontext, SQLFile parseTree, int position) {
		Scope scope = SQLServerSQLService.findCursorScope(parseTree, position);
		if (scope == null) {
			return Collections.emptyList();
		}
		List<ParserRuleContext> contexts = new ArrayList<>();
		contexts.addAll(ClauseUtility
				.getClauses(scope, position, true, true, Create_viewContext.class,
						Create_or_alter_procedureContext.class, Create_or_alter_functionContext.class).stream()
				.map(Tuple::second).collect(Collectors.toList()));

		// Synthetic ids count up from Integer.MIN_VALUE, so the first procedure or function gets
		// MIN_VALUE and the next gets MIN_VALUE + 1.
		int id = Integer.MIN_VALUE;
		List<SQLObject> objects = new ArrayList<>();
		for (ParserRuleContext ctx : contexts) {
			if (ctx instanceof Create_or_alter_procedureContext) {
				Parameterized procedure = new Procedure(
						(Create_or_alter_procedureContext) ctx);
				SQLObject sqlObject = getObjectFromProc(dbcontext, procedure, SQLObjectType.STORED_PROCEDURE, id++);
				if (sqlObject != null) {
					objects.add(sqlObject);
				}
			} else if (ctx instanceof Create_or_alter_functionContext) {
				Function function = new Function(
						(Create_or_alter_functionContext) ctx);
				SQLObject sqlObject = getObjectFromProc(dbcontext, function, function.getType(), id++);
				if (sqlObject != null) {
					objects.add(sqlObject);
				}
			} else if (ctx instanceof Create_viewContext) {
				View view = new View((Create_viewContext) ctx);
				if (view.getName().getName() != null) {
					SQLObject sqlObject = new SQLObject(dbcontext, id, getNormalizedIdentifier(dbcontext, view.getName().getName()), "U",
							SQLObjectType.TABLE,
							view.getName().getSchemaName() != null ? getNormalizedIdentifier(dbcontext, view.getName().getSchemaName()) : "",
									false);
					objects.add(sqlObject);
				}
			}
		}

		return objects;
	}

	/**
	 * Returns null when the object has no name, or no name part. A missing schema becomes "". Each
	 * parameter that has a variable becomes a sub-object. It gets a DEFAULT property only when a
	 * default value is present and PARAMETER_OUTPUT only when the parameter is OUTPUT.
	 */
	private static SQLObject getObjectFromProc(DatabaseContext dbcontext, Parameterized parameterized, SQLObjectType type, int id) {
		SQLName objectName = parameterized.getName();
		if (objectName != null && objectName.getName() != null) {
			SQLObject so = new SQLObject(dbcontext, id, getNormalizedIdentifier(dbcontext, objectName.getName()), "", type,
					objectName.getSchemaName() != null ? getNormalizedIdentifier(dbcontext, objectName.getSchemaName()) : "", false);
			for (ParameterBlock parameterBlock : parameterized.getParameters()) {
				if (parameterBlock != null && parameterBlock.getVariable() != null) {
					SQLSubObject sub = new SQLSubObject(getNormalizedIdentifier(dbcontext, parameterBlock.getVariable()), parameterBlock.type);
					so.addParameter(sub);
					MapBuilder<String, Object> customProperties = new MapBuilder<>();
					customProperties.appendIfNotNull("DEFAULT", parameterBlock.getDefaultValue())
					.appendIfTrue("PARAMETER_OUTPUT", parameterBlock.isOutput());
					sub.setCustomProperties(customProperties.build());
				}
			}
			return so;
		}
		return null;
	}

	/**
	 * Tables are gathered in a fixed order: CREATE TABLE statements, then DECLARE statements and
	 * table-returning function bodies, then procedure parameters, then DML trigger targets, then
	 * SELECT INTO targets. One id counter runs through all of these steps, so ids stay distinct
	 * across the whole result.
	 */
	public static List<SQLObject> getDeclaredTables(IServerContext serverContext, DatabaseContext dbcontext, SQLFile parseTree, int position) {
		Scope scope = SQLServerSQLService.findCursorScope(parseTree, position);
		if (scope == null) {
			return Collections.emptyList();
		}
		List<ParserRuleContext> contexts = new ArrayList<>();
		contexts.addAll(ClauseUtility
				.getClauses(scope, position, true, true, Create_tableContext.class).stream()
				.map(Tuple::second).collect(Collectors.toList()));
		contexts.addAll(ClauseUtility
				.getClauses(scope, position, false, true, TSqlParser.Declare_statementContext.class,Func_body_returns_tableContext.class).stream()
				.map(Tuple::second)
				.collect(Collectors.toList()));

		int id = Integer.MIN_VALUE;
		List<SQLObject> objects = new ArrayList<>();
		for (ParserRuleContext ctx : contexts) {
			if (ctx instanceof Create_tableContext || ctx instanceof Declare_statementContext || ctx instanceof Func_body_returns_tableContext) {
				// One CreateOrDeclareTableVisitor call can yield several CreateTable entries for a
				// single context, and each one is converted separately.
				List<CreateTable> tables = ctx.accept(new CreateOrDeclareTableVisitor(serverContext, dbcontext));
				for(CreateTable table : tables) {
					SQLObject sqlObject = getObjectFromCreateTable(dbcontext, table, id++);
					if (sqlObject != null) {
						objects.add(sqlObject);
					}
				}
			} 
		}
		// Inside a procedure, each parameter's parse context is run through the same visitor as
		// declarations, and any tables it yields are added.
		if (scope instanceof Procedure) {
			List<ParameterBlock> parameterBlocks = ((Procedure) scope).getParameters();
			for(ParameterBlock block : parameterBlocks) {
				List<CreateTable> tables = block.ctx.accept(new CreateOrDeclareTableVisitor(serverContext, dbcontext));
				for(CreateTable table : tables) {
					SQLObject sqlObject = getObjectFromCreateTable(dbcontext, table, id++);
					if (sqlObject != null) {
						objects.add(sqlObject);
					}
				}
			}
		}
		if (scope instanceof Trigger) {
			Trigger trigger = (Trigger) scope;
			// Only a DML trigger with a known target and at least one action contributes entries.
			if (trigger.getType() == TriggerType.DML && trigger.getTriggerTarget() != null && trigger.getAction().size() > 0) {
				// The server context is searched first, by the target's full name, among tables,
				// views and synonyms.
				List<SQLObject> found = serverContext.getByName(trigger.getTriggerTarget().fullName(), dbcontext, SQLObjectType.TABLE, SQLObjectType.VIEW, SQLObjectType.SYNONYM);
				// When the server has no match, the trigger target is looked up among objects
				// already collected from this file, such as a CREATE TABLE earlier in the scope.
				if (found.size() == 0){
					for(SQLObject matchedObject : objects) {
						if (dbcontext != null && dbcontext.isSameIdentifier(trigger.getTriggerTarget().fullName(), matchedObject) &&
								matchedObject.ofType(SQLObjectType.TABLE, SQLObjectType.VIEW, SQLObjectType.SYNONYM)) {
							for(TriggerActionType action : trigger.getAction()) {
								for(String actionName : action.getActionNames()) { 
									// One derived object is added per action name of every action,
									// each copied from the matched target.
									objects.add(new SQLObject(matchedObject, true, actionName));
								}
							}
							// Leaving the loop right after adding to the list being iterated is
							// required; advancing the for-each iterator again would throw
							// ConcurrentModificationException.
							break;
						}
					}
				} else {
					// With several server matches, the first one returned is used.
					SQLObject target = found.get(0);
					for(TriggerActionType action : trigger.getAction()) {
						for(String actionName : action.getActionNames()) { 
							objects.add(new SQLObject(target, true, actionName));
						}
					}
				}

			}
		}

		// Each SELECT that has an INTO clause becomes a CreateTable named after the INTO target.
		// The query itself is kept with it and ends up under the "query" custom property.
		for (Clause clause : ClauseUtility.getClauses(
				scope, position, true, true, 
				Query_specificationContext.class, Select_statement_standaloneContext.class
				, Query_expressionContext.class)
				.stream()
				.map(Tuple::first)
				.collect(Collectors.toList())){
			if (clause instanceof SelectQuery) {
				SelectQuery selectQuery = (SelectQuery) clause;
				if (selectQuery.getInto() != null){
					CreateTable table = new CreateTable();
					table.name= selectQuery.getInto().getName();
					table.selectIntoQuery = selectQuery;
					if (table.name != null) {
						SQLObject objectFromCreateTable = getObjectFromCreateTable(dbcontext, table, id++);
						if (objectFromCreateTable != null) {
							objects.add(objectFromCreateTable);
						}
					}
				}
			}
		}
		return objects;
	}

	/**
	 * Returns null unless the table has a name with a name part. Named columns become sub-objects
	 * that carry COLUMN_PERSISTED and COLUMN_COMPUTED only when the column is computed,
	 * COLUMN_NULLABLE=false only when it is explicitly NOT NULL, and COLUMN_IDENTITY when it is an
	 * identity column. A column with no name but a prepared sub-object is added as it is.
	 */
	public static SQLObject getObjectFromCreateTable(DatabaseContext dbcontext, CreateTable createTable, int id) {
		if (createTable.name != null && createTable.name.getName() != null) {
			SQLObject so = new SQLObject(dbcontext, id, getNormalizedIdentifier(dbcontext, createTable.name.getName()), "U",
					SQLObjectType.TABLE, createTable.name.getSchemaName() != null ? getNormalizedIdentifier(dbcontext, createTable.name.getSchemaName()) : "", 
							false);
			for (CreateColumn column : createTable.columns) {
				if (column != null) {
					if (column.getName() != null) {
						SQLSubObject sub = new SQLSubObject(getNormalizedIdentifier(dbcontext, column.getName().fullName()), column.getType());
						so.addColumn(sub);
						MapBuilder<String, Object> customProperties = new MapBuilder<>();
						if (column.getComputedDef() != null) {
							customProperties.appendIfTrue("COLUMN_PERSISTED", column.isPersisted())
							.appendIfNotNull("COLUMN_COMPUTED", column.getComputedDef());
						}
						// A null nullability means it was not stated, so nothing is recorded; only
						// an explicit false is stored.
						if (column.getNullable() != null && !column.getNullable()) {
							customProperties.append("COLUMN_NULLABLE", false);
						}
						customProperties.appendIfTrue("COLUMN_IDENTITY", column.isIdentity());
						// The properties map is attached only when at least one property was set,
						// so plain columns keep no map.
						if (customProperties.size() > 0) {
							sub.setCustomProperties(customProperties.build());
						}
					} else if (column.getSubObject() != null) {
						so.addColumn(column.getSubObject());
					}
				}
			}
			if (createTable.selectIntoQuery != null) {
				// The object's properties map is created on first use before the SELECT INTO query
				// is stored in it.
				if (so.getCustomProperties() == null) {
					so.setCustomProperties(new HashMap<>());
				}
				so.getCustomProperties().put("query",createTable.selectIntoQuery);
			}
			return so;
		}
		return null;
	}

	/**
	 * Without a database context the name is returned unchanged.
	 */
	private static String getNormalizedIdentifier(DatabaseContext dbcontext, String name) {
		return dbcontext != null ? dbcontext.getNormalizedIdentifier(name) : name;
	}

	public static Tuple<String, Integer> getParameterNumberForExec(Execute_statement_argContext ctx, int position) {
		int temp = -1;
		int paramNumber = -1;
		String paramName = null;
		for (Execute_statement_arg_named_or_unnamedContext argument : ctx.execute_statement_arg_named_or_unnamed()) {
			// The counter is advanced before the bounds check, so skipped arguments still count
			// toward the index.
			temp++;
			if (!ClauseUtility.contextWithinBounds(argument, position)) {
				continue;
			}
			paramNumber = temp;
			Execute_statement_arg_namedContext named = argument.execute_statement_arg_named();
			Execute_statement_arg_unnamedContext unnamed = argument.execute_statement_arg_unnamed();
			if (named != null) {
				// Named argument: remember its name
				paramName = named.name != null ? named.name.getText() : null;
			} else if (unnamed != null) {
				// unnamed.. parameter number
				paramNumber = temp;
			}
			break;
		}
		return Tuple.of(paramName, paramNumber);
	}

	/**
	 * Walks the whole parse context of the scope around the cursor. It collects LOCAL_ID tokens
	 * whose text equals the name, ignoring case, and skips tokens whose parent is a named EXEC
	 * argument. Unless all is true, only tokens that end before position - 1 are kept.
	 */
	public static List<TerminalNode> getVariableOccurences(SQLFile parseTree, int position, String name, boolean all) {
		Scope scope = SQLServerSQLService.findCursorScope(parseTree, position);
		if (scope == null) {
			return Collections.emptyList();
		}
		return scope.getContext().accept(new TSqlParserBaseVisitor<List<TerminalNode>>() {
			final List<TerminalNode> params = new ArrayList<>();

			@Override
			public List<TerminalNode> visitTerminal(TerminalNode node) {
				Token symbol = node.getSymbol();
				// 963 is the token type of a variable
				if (symbol != null && (all || symbol.getStopIndex() < position - 1) && symbol.getType() == TSqlLexer.LOCAL_ID
						&& node.getText().equalsIgnoreCase(name)
						&& !(node.getParent().getPayload() instanceof Execute_statement_arg_namedContext))
					params.add(node);
				// Every terminal visit returns the one shared list, and the base visitor passes
				// child results upward, which is how the collected list reaches the caller.
				return params;
			}
		});
	}

	/**
	 * Collects the parameters and DECLARE blocks visible at the position. It returns an empty list
	 * when there is no scope.
	 */
	public static List<DeclareBlock> getDeclaredVariables(SQLFile parseTree, int position) {
		Scope scope = SQLServerSQLService.findCursorScope(parseTree, position);
		List<DeclareBlock> params = new ArrayList<>();
		if (scope == null) {
			return params;
		}

		if (scope instanceof Parameterized) {
			Parameterized parameterized = (Parameterized) scope;
			ParserRuleContext paramContext = null;
			// After the loop, paramContext holds the context of the last parameter, and it is used
			// as a gate for whether any parameters are considered.
			for (ParameterBlock block : parameterized.getParameters()) {
				paramContext = block.ctx;
			}
			if (paramContext != null) {
				if (ClauseUtility.matchesParam(paramContext, position)) {
					// Once the gate passes, each parameter is filtered separately with the same
					// ClauseUtility.matchesParam test.
					params.addAll(parameterized.getParameters().stream()
							.filter(f -> ClauseUtility.matchesParam(f.ctx, position)).collect(Collectors.toList()));
				}
			}
		}

		ClauseUtility.walk(scope, (cl, parent, level) -> {
			// Only clauses that ClauseUtility.matchesParam2 accepts for the position are
			// inspected, and that result is what this callback returns to the walk.
			if (cl != null && ClauseUtility.matchesParam2(cl.getContext(), position)) {
				if (cl instanceof Declare) {
					Declare declare = (Declare) cl;
					for (DeclareBlock declareBlock : declare.block) {
						// Only variables declared wholly before the cursor are offered. For a
						// token spanning offsets 8..9, position 20 includes it, while position 9
						// does not because 9 < 9 fails.
						if (declareBlock.variableToken != null && declareBlock.variableToken.getStopIndex() < position
								&& declareBlock.variableToken.getStartIndex() < position) {
							params.add(declareBlock);
						}
					}
				}
				return true;
			}
			return false;
		});

		return params;
	}

	/**
	 * Parses the query with its own CTEs. Each union branch is then parsed by a fresh listener
	 * with the outer query's CTEs and attached to the main holder through addUnion.
	 */
	public Optional<SelectColumnsHolder> createHolder(SelectQuery query) {
		SQLSelectListener selectListener = new SQLSelectListener();
		selectListener.parseSelectQuery(query, query.getCte());
		if (selectListener.holder != null) {
			for (UnionExpression union : query.getUnionExpressions()) {
				if (union.getQuery() != null) {
					SQLSelectListener listener = new SQLSelectListener();
					listener.parseSelectQuery(union.getQuery(), query.getCte());
					if (listener.holder != null) {
						selectListener.holder.addUnion(listener.holder);
					}
				}
			}
			return Optional.of(selectListener.holder);
		}
		return Optional.empty();
	}

	/**
	 * Walks every clause and considers only Scope clauses. A scope whose start offset is at or
	 * before the position, and which passes the end check, becomes the current match and replaces
	 * any earlier match, so the last qualifying scope visited wins. Once a match exists, a later
	 * non-qualifying scope makes the callback return false. When nothing qualifies, the file
	 * itself is the scope.
	 */
	public static Scope findCursorScope(SQLFile file, int position) {

		WalkerHolder<Scope> s = new WalkerHolder<>();
		AtomicInteger matchedLevel = new AtomicInteger(-1);
		AtomicInteger endPosition = new AtomicInteger(-1);
		ClauseUtility.walk(file, (clause, parent, level) -> {
			if (!(clause instanceof Scope)) {
				return false;
			}
			int start = clause.getContext().start.getStartIndex();
			if (start <= position && (endPosition.get() == -1 || endPosition.get() >= position)) {
				s.value = (Scope) clause;
				matchedLevel.set(level);
				if(endPosition.get() > position) {
					endPosition.set(clause.getContext().stop.getStopIndex());
				}
			} else {
				if (matchedLevel.get() >= 0) {
					return false;
				}
			}
			return true;
		});
		// Falling back to the file means callers get a non-null scope whenever a file is given.
		if (s.value == null) {
			return file;
		}

		return s.value;
	}

	/**
	 * First picks which query of a UNION the cursor belongs to. The loop keeps replacing query
	 * with each branch that ClauseUtility.contextBeforeBounds accepts, so the last accepted branch
	 * wins. That query is parsed, and every branch from the original union list is then attached
	 * as a union holder using the chosen query's CTEs.
	 */
	private SelectColumnsHolder getHolderFromSQ(SelectQuery query, int position) {
		SQLSelectListener listener = new SQLSelectListener();
		// The union list is captured before query may be reassigned, so the later loop still walks
		// the original statement's branches.
		List<UnionExpression> unionExpressions = query.getUnionExpressions(); 
		if (unionExpressions.size() > 0) {
			for (int i = 0; i < query.getUnionExpressions().size(); i++) {
				UnionExpression union = unionExpressions.get(i);
				if (ClauseUtility.contextBeforeBounds(union.getTreeAsContext(), position)) {
					query = union.getQuery();
				}
			}
		}
		listener.parseSelectQuery(query, query.getCte());

		for (UnionExpression union : unionExpressions) {
			if (union.getQuery() != null) {
				SQLSelectListener unionListener = new SQLSelectListener();
				unionListener.parseSelectQuery(union.getQuery(), query.getCte());
				if (unionListener.holder != null) {
					listener.holder.addUnion(unionListener.holder);
				}
			}
		}

		if (listener.holder != null) {
			return listener.holder;
		}
		return null;
	}

	public SelectColumnsHolder getHolderAtPosition(SQLFile parseTree, int position) {
		// The lookup uses position - 1, the character just before the cursor. With the cursor at
		// 10 right after "t.", offset 9 is examined.
		Clause clause = ClauseUtility.findNearestStatement(position - 1, parseTree);
		if (clause == null) {
			return null;
		}
		return getHolderAtPosition(clause, position);
	}

	/**
	 * Dispatches on the clause type. A SELECT or a view's query goes through the union-aware
	 * getHolderFromSQ, and INSERT, DELETE, UPDATE, MERGE and cursor declarations each use their
	 * own parse method. Any other clause type yields null.
	 */
	public SelectColumnsHolder getHolderAtPosition(Clause clause, int position) {
		SQLSelectListener listener = new SQLSelectListener();
		if (clause instanceof SelectQuery) {
			return getHolderFromSQ((SelectQuery) clause, position);
		} else if (clause instanceof View) {
			View view = (View) clause;
			if (view.getQuery() == null) {
				return null;
			}
			return getHolderFromSQ(view.getQuery(), position);
		} else if (clause instanceof InsertQuery) {
			listener.parseInsertQuery((InsertQuery) clause);
			if (listener.holder != null) {
				return listener.holder;
			}
		} else if (clause instanceof DeleteQuery) {
			listener.parseDeleteQuery((DeleteQuery) clause);
			if (listener.holder != null) {
				return listener.holder;
			}
		} else if (clause instanceof UpdateQuery) {
			listener.parseUpdateQuery((UpdateQuery) clause);
			if (listener.holder != null) {
				return listener.holder;
			}
		} else if (clause instanceof MergeQuery) {
			listener.parseMergeQuery((MergeQuery) clause);
			if (listener.holder != null) {
				return listener.holder;
			}
		} else if (clause instanceof Cursor) {
			listener.parseCursor((Cursor) clause);
			if (listener.holder != null) {
				return listener.holder;
			}
		}
		return null;
	}

	/**
	 * Keeps its result in holder, and each parse method replaces it. Nested queries, CTEs and
	 * union branches are always parsed by new listener instances so the outer holder is not
	 * overwritten.
	 */
	private class SQLSelectListener {

		private SelectColumnsHolder holder;

		private SQLSelectListener() {
			super();
		}
		
		/**
		 * Builds a new holder from the query's context, WHERE, HAVING, GROUP BY and ORDER BY, then
		 * its CTE entries. It also records character ranges for the select list, WHERE and HAVING,
		 * then adds the select columns and one from-entry per FROM source and join.
		 */
		private SelectColumnsHolder parseSelectQuery(SelectQuery query, WithCTE cte) {

			holder = new SelectColumnsHolder();
			holder.setContext(query.getContext());
			holder.setWhere(query.getWhere());
			holder.setHaving(query.getHaving());
			holder.setGroupBy(query.getGroupByItems());
			holder.setOrderBy(query.getOrderBy());
			setCTEs(holder, cte);
		
			if (query.getSelectToken() != null) {

				// The select list spans from just after SELECT to just before the first of FROM,
				// WHERE or GROUP. For "SELECT a, b FROM t", SELECT ends at 5 and FROM starts at
				// 12, giving 6..11.
				holder.selectListFrom = query.getSelectToken().getStopIndex() + 1;
				if (query.getFromToken() != null) {
					holder.selectListTo = query.getFromToken().getStartIndex() - 1;
				} else if (query.getWhereToken() != null) {
					holder.selectListTo = query.getWhereToken().getStartIndex() - 1;
				} else if (query.getGroupToken() != null) {
					holder.selectListTo = query.getGroupToken().getStartIndex() - 1;
				} else if (query.getElements() != null && query.getElements().size() > 0){
					// Without FROM, WHERE or GROUP, the end falls back to the stop offset of the
					// first token of the first element's parent.
					holder.selectListTo = query.getElements().get(0).getParent().getStart().getStopIndex();
				}

				if (query.getWhereToken() != null && query.getWhere() != null) {
					// The WHERE range initially runs from the WHERE keyword to the end of the
					// whole query. The HAVING and GROUP checks below then cut it short when those
					// clauses exist.
					holder.whereListFrom = query.getWhereToken().getStopIndex();
					holder.whereListTo = query.getContext().getStop().getStopIndex();
				}
				if (query.getHavingToken() != null && query.getHaving() != null) {
					// A positive whereListTo means a WHERE range was recorded, and only then is it
					// shortened to end before HAVING.
					if (holder.whereListTo > 0) {
						holder.whereListTo = query.getHavingToken().getStartIndex() - 1;
					}
					holder.havingListFrom = query.getHavingToken().getStopIndex();
					holder.havingListTo = query.getHavingContext().getStop().getStopIndex();
				}
				// This check runs after the HAVING one, so when both are present the WHERE range
				// ends before GROUP, which comes first in the text. In "... WHERE x=1 GROUP BY a
				// HAVING ...", WHERE ends just before GROUP.
				if (query.getGroupToken() != null) {
					if (holder.whereListTo > 0) {
						holder.whereListTo = query.getGroupToken().getStartIndex() - 1;
					}
				}
			}

			holder.cols.addAll(query.getColumns());
		
			// The first FROM source has no join; each following join part is processed with its
			// join expression.
			if (query.getFrom() != null) {
				TableSource source = query.getFrom().getSource();
				Source sourceItem = source.getTableSourceItem();
				processSource(holder, sourceItem, null);

				for (JoinPart jp : source.getJoins()) {
					if (jp != null) {
						processSource(holder, jp.getJoinSource(), jp.getJoin());
					}
				}
			} else {
				// With no FROM clause, an empty Source is still processed, so the holder always
				// gets one from-entry.
				Source sourceItem = new Source();
				processSource(holder, sourceItem, null);
			}
			return holder;
		}

		/**
		 * Builds the holder locally and publishes it to this.holder only at the end. A SELECT
		 * source gets its CTEs and union branches, while its derived-table union branches get no
		 * CTEs. A VALUES source gets a fresh holder with a single from-entry for the values. An
		 * INSERT without a source keeps only its context and CTE entries.
		 */
		private void parseInsertQuery(InsertQuery insertQuery) {
			SelectColumnsHolder holder = new SelectColumnsHolder();
			holder.setContext(insertQuery.getContext());
			setCTEs(holder, insertQuery.getCte());
			InsertSource source = insertQuery.getSource();
			if (source != null) {
				DerivedTable derivedTable = source.getDerivedTable();
				if (derivedTable != null && derivedTable.getTableExpression() instanceof SelectQuery) {
					SQLSelectListener listener = new SQLSelectListener();
					SelectQuery tableExpression = (SelectQuery) derivedTable.getTableExpression();
					// The holder prepared above is replaced by the one built from the inner query,
					// which gets the insert's CTEs again through parseSelectQuery.
					holder = listener.parseSelectQuery(tableExpression, insertQuery.getCte());
					for (UnionExpression union : tableExpression.getUnionExpressions()) {
						if (union.getQuery() != null) {
							listener = new SQLSelectListener();
							listener.parseSelectQuery(union.getQuery(), null);
							if (listener.holder != null) {
								holder.addUnion(listener.holder);
							}
						}
					}
				} else if (derivedTable != null && derivedTable.getTableExpression() instanceof TableValues) {
					SQLSelectListener listener = new SQLSelectListener();
					holder = new SelectColumnsHolder();
					listener.processSource(holder, new Source(derivedTable), null);
				} else if (source.getQuery() != null) {
					SQLSelectListener listener = new SQLSelectListener();
					holder = listener.parseSelectQuery(source.getQuery(), insertQuery.getCte());

					for (UnionExpression union : source.getQuery().getUnionExpressions()) {
						if (union.getQuery() != null) {
							listener = new SQLSelectListener();
							listener.parseSelectQuery(union.getQuery(), insertQuery.getCte());
							if (listener.holder != null) {
								holder.addUnion(listener.holder);
							}
						}
					}
				}
			}
			this.holder = holder;
		}

		/**
		 * holder is assigned only when the cursor has a SELECT. Otherwise a fresh listener keeps a
		 * null holder and getHolderAtPosition returns null.
		 */
		private void parseCursor(Cursor cursor) {
			SelectColumnsHolder holder = new SelectColumnsHolder();
			holder.setContext(cursor.getContext());
			if (cursor.getSelectQuery() != null) {
				SelectQuery selectQuery = cursor.getSelectQuery();
				setCTEs(holder, selectQuery.getCte());
				SQLSelectListener listener = new SQLSelectListener();
				holder = listener.parseSelectQuery(selectQuery, selectQuery.getCte());
				this.holder = holder;
			}
		}

		/**
		 * Each CTE becomes a from-entry flagged as a CTE and named after it. Its columns come from
		 * the explicit column list when there is one, and otherwise from its query's select
		 * columns. The from-entries of the CTE's own query, parsed with that query's nested CTEs,
		 * are copied into it one by one rather than nesting the whole holder.
		 */
		private void setCTEs(SelectColumnsHolder holder, WithCTE cte) {
			if (cte != null) {
				for (CTE common : cte.getCtes()) {
					SelectColumnsHolder cteHolder = new SelectColumnsHolder();
					cteHolder.name = common.getCteName().getName();
					cteHolder.setCTE(true);
					if (common.getColumns().size() > 0) {
						cteHolder.tableSourceColumnAliases.addAll(common.getColumns());
					} else if (common.getQuery() != null && common.getQuery().getColumns() != null){
						cteHolder.cols.addAll(common.getQuery().getColumns());
					}
					cteHolder.context = (ParserRuleContext) common.getTree();
					
					SQLSelectListener listener = new SQLSelectListener();
					if (common.getQuery() != null) {
						listener.parseSelectQuery(common.getQuery(), common.getQuery().getCte());
					}
					if (listener.holder != null) {
						listener.holder.getFroms().forEach(cteHolder::addFrom);
					}
					
					holder.addFrom(cteHolder);
				}
			}
		}

		/**
		 * Uses the FROM clause when present. Otherwise the DELETE target, as a table or table
		 * variable with its alias, becomes the only from-entry.
		 */
		private void parseDeleteQuery(DeleteQuery deleteQuery) {
			holder = new SelectColumnsHolder();
			holder.setContext(deleteQuery.getContext());
			setCTEs(holder, deleteQuery.getCte());
			holder.setWhere(deleteQuery.getWhere());
			if (deleteQuery.getFrom() != null) {
				TableSource source = deleteQuery.getFrom().getSource();
				Source sourceItem = source.getTableSourceItem();
				processSource(holder, sourceItem, null);
				for (JoinPart jp : source.getJoins()) {
					if (jp != null) {
						processSource(holder, jp.getJoinSource(), jp.getJoin());
					}
				}
			} else if (deleteQuery.getDeleteTarget() != null) {
				SQLName table = deleteQuery.getDeleteTarget().getTable();
				ParseTree tree = deleteQuery.getDeleteTarget().getTree();
				VariableExpression variable = deleteQuery.getDeleteTarget().getTableVariable();
				Alias alias = deleteQuery.getDeleteTarget().getAlias();
				if (table != null) {
					processSource(holder, new Source(new Table(table, tree), alias), null);
				} else if (variable != null) {
					processSource(holder, new Source(new TableVariable(variable.getToken()), alias), null);
				}
			}
		}

		/**
		 * Same source rules as DELETE: the FROM clause wins, and otherwise the UPDATE target
		 * becomes the only from-entry.
		 */
		private void parseUpdateQuery(UpdateQuery updateQuery) {
			holder = new SelectColumnsHolder();
			holder.setContext(updateQuery.getContext());
			setCTEs(holder, updateQuery.getCte());
			holder.setWhere(updateQuery.getWhere());
			if (updateQuery.getUpdateToken() != null) {
			}
			if (updateQuery.getFrom() != null) {
				TableSource source = updateQuery.getFrom().getSource();
				Source sourceItem = source.getTableSourceItem();
				processSource(holder, sourceItem, null);
				for (JoinPart jp : source.getJoins()) {
					if (jp != null) {
						processSource(holder, jp.getJoinSource(), jp.getJoin());
					}
				}
			} else if (updateQuery.getUpdateTarget() != null) {
				SQLName table = updateQuery.getUpdateTarget().getTable();
				ParseTree tree = updateQuery.getUpdateTarget().getTree();
				VariableExpression variable = updateQuery.getUpdateTarget().getTableVariable();
				Alias alias = updateQuery.getUpdateTarget().getAlias();
				if (table != null) {
					processSource(holder, new Source(new Table(table, tree), alias), null);
				} else if (variable != null) {
					processSource(holder, new Source(new TableVariable(variable.getToken()), alias), null);
				}
			}
		}

		/**
		 * The MERGE target becomes the first from-entry and is also wrapped in a TableSource. The
		 * first source from getFrom then joins it through a MergeJoin built from the USING part,
		 * that target and the match condition, so both sides are linked by the condition.
		 */
		private void parseMergeQuery(MergeQuery mergeQuery) {
			holder = new SelectColumnsHolder();
			holder.setContext(mergeQuery.getContext());
			setCTEs(holder, mergeQuery.getCte());
			TableSource targetSource = null;
			if (mergeQuery.getTarget() != null) {
				SQLName table = mergeQuery.getTarget().getTable();
				ParseTree tree = mergeQuery.getTarget().getTree();
				VariableExpression variable = mergeQuery.getTarget().getTableVariable();
				Alias alias = mergeQuery.getAlias();
				if (table != null) {
					Source item = new Source(new Table(table, tree), alias);
					targetSource = new TableSource(tree, item);
					processSource(holder, item, null);
				} else if (variable != null) {
					Source item = new Source(new TableVariable(variable.getToken()), alias);
					targetSource = new TableSource(tree, item);
					processSource(holder, item, null);
				}
			}
			if (mergeQuery.getFrom() != null) {
				TableSource source = mergeQuery.getFrom().getSource();
				Source sourceItem = source.getTableSourceItem();
				processSource(holder, sourceItem,
						mergeQuery.getMergeUsing() != null
						? new MergeJoin(mergeQuery.getMergeUsing(), targetSource, mergeQuery.getCondition())
								: null);
				for (JoinPart jp : source.getJoins()) {
					if (jp != null) {
						processSource(holder, jp.getJoinSource(), jp.getJoin());
					}
				}
			}
		}

		/**
		 * Adds one from-entry per source, carrying its join, source, parse context, alias and
		 * column aliases. Tables, table variables and function calls also record their name and
		 * full name. A null source adds nothing, and so does a derived table that is neither a
		 * SELECT nor VALUES.
		 */
		private void processSource(SelectColumnsHolder holder, Source sourceItem, JoinExpression join) {
			if (sourceItem == null) {
				return;
			}
			Expression sourceExpression = sourceItem.getSource();
			ParseTree tree = sourceItem.getTree();
			// Branch order matters: the checks on the expression type and the checks on the source
			// type are interleaved, and the first that fits wins.
			if (sourceExpression instanceof Table) {

				SelectColumnsHolder fromHolder = new SelectColumnsHolder();
				fromHolder.join = join;
				fromHolder.source = sourceItem;
				fromHolder.context = (ParserRuleContext) tree;
				holder.addFrom(fromHolder);
				Table table = (Table) sourceExpression;
				// fullName keeps every qualifier of the name, while name holds only the last part.
				fromHolder.fullName = table.getName().fullName(); 
				fromHolder.name = table.getName().getName();
				if (sourceItem.getAlias() != null) {
					fromHolder.alias = sourceItem.getAlias().getAlias().getName();
				}
				fromHolder.tableSourceColumnAliases = sourceItem.getColumnAliases();
			} else if (sourceItem.getSourceType() == SourceType.EMPTY) {
				SelectColumnsHolder fromHolder = new SelectColumnsHolder();
				fromHolder.join = join;
				fromHolder.source = sourceItem;
				fromHolder.context = (ParserRuleContext) tree;
				holder.addFrom(fromHolder);
			} else if (sourceExpression instanceof TableVariable) {

				SelectColumnsHolder fromHolder = new SelectColumnsHolder();
				fromHolder.join = join;
				fromHolder.source = sourceItem;
				// A table variable's tree may be a bare token rather than a rule context, and then
				// its parent rule is used as the context.
				if (tree instanceof ParserRuleContext) {
					fromHolder.context = (ParserRuleContext) tree;
				} else if (tree.getParent() instanceof ParserRuleContext) {
					fromHolder.context = (ParserRuleContext) tree.getParent();
				}
				holder.addFrom(fromHolder);
				TableVariable table = (TableVariable) sourceExpression;
				fromHolder.name = table.getName().getName();
				fromHolder.fullName = table.getName().fullName(); 
				if (sourceItem.getAlias() != null) {
					fromHolder.alias = sourceItem.getAlias().getAlias().getName();
				}
				fromHolder.tableSourceColumnAliases = sourceItem.getColumnAliases();
			} else if (sourceItem.getSourceType() == SourceType.UNPIVOT) {
				SelectColumnsHolder fromHolder = new SelectColumnsHolder();
				fromHolder.join = join;
				fromHolder.source = sourceItem;
				fromHolder.context = (ParserRuleContext) tree;
				holder.addFrom(fromHolder);
				if (sourceItem.getAlias() != null) {
					fromHolder.alias = sourceItem.getAlias().getAlias().getName();
				}
				fromHolder.tableSourceColumnAliases = sourceItem.getColumnAliases();
			} else if (sourceItem.getSourceType() == SourceType.PIVOT) {
				SelectColumnsHolder fromHolder = new SelectColumnsHolder();
				fromHolder.join = join;
				fromHolder.source = sourceItem;
				fromHolder.context = (ParserRuleContext) tree;
				holder.addFrom(fromHolder);
				if (sourceItem.getAlias() != null) {
					fromHolder.alias = sourceItem.getAlias().getAlias().getName();
				}
				fromHolder.tableSourceColumnAliases = sourceItem.getColumnAliases();
			} else if (sourceExpression instanceof DerivedTable) {
				DerivedTable derivedTable = (DerivedTable) sourceExpression;
				if (derivedTable.getTableExpression() instanceof SelectQuery) {
					SelectQuery selectQuery = (SelectQuery) derivedTable.getTableExpression();
					SQLSelectListener derivedListener = new SQLSelectListener();
					derivedListener.parseSelectQuery(selectQuery, selectQuery.getCte());
					// For a derived SELECT, the nested query's own holder becomes the from-entry
					// and is then given the join, alias and context of the source.
					holder.addFrom(derivedListener.holder);
					derivedListener.holder.join = join;
					derivedListener.holder.source = sourceItem;
					derivedListener.holder.context = (ParserRuleContext) tree;
					if (sourceItem.getAlias() != null) {
						derivedListener.holder.alias = sourceItem.getAlias().getAlias().getName();
					}
					derivedListener.holder.tableSourceColumnAliases = sourceItem.getColumnAliases();
					for (UnionExpression union : selectQuery.getUnionExpressions()) {
						if (union.getQuery() != null) {
							derivedListener = new SQLSelectListener();
							derivedListener.parseSelectQuery(union.getQuery(), null);
							if (derivedListener.holder != null) {
								// Union branches of the derived query are attached to the
								// enclosing holder, not to the derived entry, and they are parsed
								// without CTEs.
								holder.addUnion(derivedListener.holder);
							}
						}
					}
				} else if (derivedTable.getTableExpression() instanceof TableValues) {
					SelectColumnsHolder fromHolder = new SelectColumnsHolder();
					fromHolder.join = join;
					fromHolder.context = (ParserRuleContext) tree;
					holder.addFrom(fromHolder);
					TableValues tableValues = (TableValues) derivedTable.getTableExpression();
					fromHolder.source = sourceItem;
					if (sourceItem.getAlias() != null) {
						fromHolder.alias = sourceItem.getAlias().getAlias().getName();
					}
					fromHolder.tableSourceColumnAliases = sourceItem.getColumnAliases();
				} 

			} else if (sourceExpression instanceof FunctionCall) {

				SelectColumnsHolder fromHolder = new SelectColumnsHolder();
				fromHolder.join = join;
				fromHolder.source = sourceItem;

				holder.addFrom(fromHolder);
				fromHolder.context = (ParserRuleContext) tree;
				FunctionCall functionCall = (FunctionCall) sourceExpression;
				SQLName name = functionCall.getName();
				if (name != null) {
					fromHolder.name = name.getName();
					fromHolder.fullName = name.fullName(); 
				}
				if (sourceItem.getAlias() != null) {
					fromHolder.alias = sourceItem.getAlias().getAlias().getName();
				}
				fromHolder.tableSourceColumnAliases = sourceItem.getColumnAliases();
			} else {

				SelectColumnsHolder fromHolder = new SelectColumnsHolder();
				fromHolder.join = join;
				fromHolder.source = sourceItem;
				holder.addFrom(fromHolder);
				fromHolder.context = (ParserRuleContext) tree;
				if (sourceItem.getAlias() != null) {
					fromHolder.alias = sourceItem.getAlias().getAlias().getName();
				}
				fromHolder.tableSourceColumnAliases = sourceItem.getColumnAliases();
			}
		}
	}
}
