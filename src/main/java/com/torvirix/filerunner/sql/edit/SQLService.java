/*
 * Checks parsed SQL Server scripts and answers editor completion queries by resolving names
 * against catalog metadata and against declarations in the script. processClause dispatches each
 * parsed clause (EXEC, SET, UPDATE, MERGE, INSERT, views, DDL and plain expressions), and
 * getColumns walks a SelectColumnsHolder tree; both send column references through
 * innerExpression, processColumnExpression and containsColumn, and report unresolved or invalid
 * items to an ISQLColumnTableListener. Object names go through getObjectFromName, which merges
 * server-context results with tables and objects declared in the script and follows synonyms.
 * getHolders and getDeclaredObjectsFromPosition work from a caret offset, picking the holder there
 * and collecting the sources visible to it. The two contexts are fixed at construction, while a
 * ParsingContext carries declarations and a stack of outer holders through each walk.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.SQLIndex;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.completion.domain.SQLSubObject;
import com.torvirix.filerunner.core.DoubleIndexedList;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.IServerContext;
import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.DDLObjectSecondary;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.ddl.IDDLClause;
import com.torvirix.filerunner.sql.sqlserver.ColumnFrom;
import com.torvirix.filerunner.sql.sqlserver.CreateColumn;
import com.torvirix.filerunner.sql.sqlserver.SQLServerDatabaseContext;
import com.torvirix.filerunner.sql.sqlserver.SQLServerSQLService;
import com.torvirix.filerunner.sql.sqlserver.SelectColumnsHolder;
import com.torvirix.filerunner.sql.sqlserver.parser.If;
import com.torvirix.filerunner.sql.sqlserver.parser.View;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.ColumnOrder;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.CreateIndex;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLCreateTable;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.IExistingOnly;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.sql.transform.dml.AssignVariable;
import com.torvirix.filerunner.sql.transform.dml.BaseTarget;
import com.torvirix.filerunner.sql.transform.dml.Execute;
import com.torvirix.filerunner.sql.transform.dml.FetchFromCursor;
import com.torvirix.filerunner.sql.transform.dml.InsertQuery;
import com.torvirix.filerunner.sql.transform.dml.InsertSource;
import com.torvirix.filerunner.sql.transform.dml.MergeInsert;
import com.torvirix.filerunner.sql.transform.dml.MergeQuery;
import com.torvirix.filerunner.sql.transform.dml.MergeUpdate;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.dml.UpdateQuery;
import com.torvirix.filerunner.sql.transform.dml.UpdateTarget;
import com.torvirix.filerunner.sql.transform.dml.WhenMatches;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.FullExpression;
import com.torvirix.filerunner.sql.transform.expression.Output;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.ArgumentExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.FunctionCall;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.aggregate.AggregateFunction;
import com.torvirix.filerunner.sql.transform.parameter.ParameterValue;
import com.torvirix.filerunner.sql.transform.select.source.DerivedTable;
import com.torvirix.filerunner.sql.transform.select.source.SourceType;
import com.torvirix.filerunner.sql.transform.select.source.Table;
import com.torvirix.filerunner.sql.transform.select.source.TableValues;
import com.torvirix.filerunner.sql.transform.select.source.TableVariable;
import com.torvirix.filerunner.sql.transform.select.source.join.Apply;
import com.torvirix.filerunner.sql.transform.select.source.join.BaseJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.CrossJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.JoinExpression;
import com.torvirix.filerunner.sql.transform.select.source.join.MergeJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.OldStyleJoin;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLService {
	/**
	 * Type filter that getObjectFromName substitutes when a caller passes no types at all. It is
	 * also used explicitly when resolving UPDATE and MERGE targets, so those targets may be
	 * tables, views or table-valued functions.
	 */
	private final static SQLObjectType[] DEFAULT_TABLE_SOURCES = new SQLObjectType[] {
			SQLObjectType.TABLE, SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.TABLE_FUNCTION,
			SQLObjectType.VIEW };
	/**
	 * Catalog lookups for objects, variables and table types; resolveVariable, isTableType and
	 * every getObjectFromName call read it.
	 */
	private final IServerContext serverContext;
	/**
	 * Used for identifier comparison and normalization. aliasOrName, containsColumn, the alias
	 * searches and the name lookups call it directly, so those paths need it set; verifyDDLObject,
	 * validateMainAndSecondary and isDefaultType test it for null first.
	 */
	private final DatabaseContext context;
	private final static Logger LOGGER = LoggerFactory.getLogger(SQLService.class);

	public SQLService(IServerContext serverContext, DatabaseContext context) {
		this.serverContext = serverContext;
		this.context = context;
	}

	/**
	 * An alias takes precedence and is normalized through the database context, while a bare name
	 * is returned as stored. For example, a holder with alias t and name dbo.Orders yields the
	 * normalized form of t. It returns null when the holder has neither, and every caller filters
	 * on that null before comparing.
	 */
	public String aliasOrName(SelectColumnsHolder holder) {
		if (holder.getAlias() != null) {
			return context.getNormalizedIdentifier(holder.getAlias());
		}

		if (holder.getName() != null) {
			return holder.getName();
		}

		return null;
	}

	/**
	 * Same walk as the four-argument overload without includeAllColumns, so unaliased computed
	 * columns are dropped; only the name half of each pair is kept.
	 */
	public List<String> getColumns(SelectColumnsHolder x, ParsingContext parsingContext,
			Optional<ISQLColumnTableListener> listener) {
		return getColumns(x, parsingContext, listener, false).stream().map(Tuple::first).collect(Collectors.toList());

	}

	/**
	 * Produces the output column names of holder x, each paired with the SelectColumn it came from
	 * (null for columns copied from a catalog object). When a listener is given, it also validates
	 * references in the select list, WHERE, HAVING, GROUP BY, ORDER BY, VALUES rows and join
	 * conditions. It recurses into itself for star expansion and CTE lookup, and containsColumn
	 * calls it with no listener to obtain plain name lists. With includeAllColumns set, unaliased
	 * expressions are kept and named by their text.
	 */
	public List<Tuple<String, SelectColumn>> getColumns(SelectColumnsHolder x, ParsingContext parsingContext,
			Optional<ISQLColumnTableListener> listener, boolean includeAllColumns) {
		List<Tuple<String, SelectColumn>> sc = new ArrayList<>();
		List<SelectColumn> colz = new ArrayList<>();
		List<ColumnFrom> cols = new ArrayList<>();
		// Fills cols and returns a second list, cols2; the first pass walks the columns collected
		// in cols.
		List<ColumnFrom> cols2 = SelectColumnsHolder.getColumns(x, cols);
		// sc2 keeps the first-pass list. The second pass below swaps sc for a fresh list, so the
		// caller receives only first-pass pairs; the second pass matters only for its listener
		// reports.
		List<Tuple<String, SelectColumn>> sc2 = sc;
		for (ColumnFrom cf : cols) {
			colz.add(cf.getColumn());
		}

		// One pass when cols2 is empty, two passes otherwise.
		int i = cols2.size() > 0 ? 1 : 0;
		for (int j = 0; j <= i; j++) {
			if (j == 1) {
				sc = new ArrayList<>();
				colz = cols2.stream().map(e -> e.getColumn()).collect(Collectors.toList());
			}
			for (SelectColumn selectColumn : colz) {
				// Qualified column such as t.col or t.*: the qualifier must name a holder visible
				// from x. A miss is reported, and the column then adds nothing to the result.
				if (selectColumn.getTableNameOrAlias() != null) {
					Optional<SelectColumnsHolder> hh = findHolderFromTableOrAlias(x, selectColumn.getTableNameOrAlias(),
							ColumnPlace.NORMAL, parsingContext);
					if (!hh.isPresent()) {
						listener.ifPresent(f -> f.acceptUnresolvedTableAlias(selectColumn,
								selectColumn.getTableNameOrAlias().fullName()));
					}
					// t.* expands to every column of the resolved holder, fetched without a
					// listener so that holder's own problems are not reported again here.
					if (selectColumn.isAllStar()) {
						if (hh.isPresent()) {
							sc.addAll(getColumns(hh.get(), parsingContext, listener, false));
						}
					} else {
						if (hh.isPresent()) {
							// The pair is keyed by the name of the qualifier's SQLName and is
							// added whether or not the column exists; a miss only adds an
							// unresolved-column report.
							String name = selectColumn.getTableNameOrAlias().getName();
							boolean exists = containsColumn(name, Arrays.asList(hh.get()), parsingContext, listener,
									true, null, ColumnPlace.NORMAL);

							if (exists) {
								sc.add(Tuple.of(name, selectColumn));
							} else {
								sc.add(Tuple.of(name, selectColumn));
								listener.ifPresent(f -> f.acceptUnresolvedColumn(selectColumn));
							}

						}

					}

				} else {
					// An unqualified * expands every FROM source of x in order, so duplicates
					// across sources are kept.
					if (selectColumn.isAllStar()) {
						for (SelectColumnsHolder xx : x.getFroms()) {

							sc.addAll(getColumns(xx, parsingContext, listener, false));
						}
					} else {
						// Naming precedence: the value of a BaseExpression; otherwise the explicit
						// alias; otherwise the column name inside a bare column reference;
						// otherwise the expression text, and that last case only when
						// includeAllColumns is set.
						if (selectColumn.getColumn() != null) {
							Expression sn = selectColumn.getColumn();
							if (sn instanceof BaseExpression) {
								sc.add(Tuple.of(((BaseExpression) sn).getValue(), selectColumn));
							} else {
								String alias = selectColumn.getAlias();
								if (alias != null) {
									sc.add(Tuple.of(alias, selectColumn));
								} else if (sn instanceof FullExpression
										&& ((FullExpression) sn).getFullExpression() instanceof ColumnNameExpression) {
									ColumnNameExpression cxx = (ColumnNameExpression) ((FullExpression) sn).getFullExpression();
									if (cxx != null) {

										// A column reference without a parsed SQLName falls back
										// to its raw value.
										String col = cxx.getColumnName() != null ? cxx.getColumnName().getName() : cxx.getValue();
										sc.add(Tuple.of(col, selectColumn));

									}

								} else if (includeAllColumns) {
									sc.add(Tuple.of(((FullExpression) sn).getFullExpression().toString(), selectColumn));

								}
								// Column references inside the expression are checked only when
								// there is a listener; an expression that is itself a
								// BaseExpression is added without this check.
								if (listener.isPresent()) {
									processExpression(x, parsingContext, listener.get(), selectColumn, sn, ColumnPlace.NORMAL);

								}
							}
						}
					}
				}

			}

		}

		// No select columns: take the columns from the table source itself
		if (colz.size() == 0 && x.getSource() != null) {
			Expression source = x.getSource().getSource();
			if (source != null && (source instanceof Table || source instanceof TableVariable || source instanceof FunctionCall)) {
				String fullname = x.getFullName();
				if (fullname != null) {
					// Before asking the catalog, an unqualified table name is matched against CTE
					// holders on each enclosing level, nearest first. A match returns that CTE's
					// columns at once, so the WHERE, HAVING and join checks further down are not
					// run for this holder.
					if (source instanceof Table && !x.isCTE()) {
						// A plain table name may refer to a CTE declared on any enclosing level
						for (SelectColumnsHolder parent = x.getParent(); parent != null; parent = parent.getParent()) {
							Optional<SelectColumnsHolder> cte = parent.getFroms().stream().filter(SelectColumnsHolder::isCTE)
									.filter(a -> aliasOrName(a) != null && context.isSameIdentifier(aliasOrName(a), fullname))
									.findFirst();
							if (cte.isPresent()) {
								return getColumns(cte.get(), parsingContext, listener, false);
							}
						}
					}

					// Only the first matching object supplies the columns, and each is paired with
					// a null SelectColumn because no select-list item produced it.
					List<SQLObject> obj = getObjectFromName(serverContext, context, fullname, parsingContext, listener);
					if (obj.size() > 0) {
						sc.addAll(obj.get(0).getColumns().stream().map(so -> Tuple.<String, SelectColumn>of(so.getName(), null))
								.collect(Collectors.toList()));
					}

					if (obj.size() == 0) {
						listener.ifPresent(f -> f.acceptUnresolvedTableSource(x.getSource()));
					} else if (listener.isPresent() && source instanceof FunctionCall) {
						FunctionCall call = (FunctionCall) source;
						obj = getObjectFromName(serverContext, context, fullname, parsingContext, listener,
								SQLObjectType.TABLE_FUNCTION, SQLObjectType.INLINE_TABLE_FUNCTION);
						if (call.getArguments().size() > 0) {
							if (obj.size() > 0) {
								innerExpression(call.getArguments(), x, parsingContext, listener.get(), null);
							} else if (call.getArguments().size() > 1 || !(call.getArguments().get(0) instanceof FullExpression)) {
								listener.get().acceptErrorMessage(call.getTree(), call.getTreeAsContext(),
										"Object looks like a table but has parameters, if you inteded a hint, use WITH", false);
							}
						}
					}
				}
			}
		}

		if (listener.isPresent()) {
			// getSafeExpression turns an absent clause into an empty list, so a query with no
			// WHERE or HAVING passes through these calls without any special case.
			innerExpression(getSafeExpression(x.getWhere()), x, parsingContext, listener.get(), null);
			innerExpression(getSafeExpression(x.getHaving()), x, parsingContext, listener.get(), null);
			if (x.getGroupBy() != null) {
				innerExpression(x.getGroupBy(), x, parsingContext, listener.get(), null);

			}
			// ORDER BY is checked with ORDERBY so processColumnExpression also accepts names from
			// this holder's own select list, such as column aliases.
			innerExpression(getSafeExpression(x.getOrderBy()), x, parsingContext, listener.get(), null, ColumnPlace.ORDERBY);

			if (x.getSource() != null && x.getSource().getSource() instanceof DerivedTable) {
				DerivedTable dt = (DerivedTable) x.getSource().getSource();
				if (dt.getTableExpression() instanceof TableValues) {
					TableValues tv = (TableValues) dt.getTableExpression();
					// Row widths of a VALUES derived table are collected into a set: VALUES
					// (1,2),(3) gives {2,1} and is rejected. With equal rows of width 2 but three
					// column aliases, as in AS v(a,b,c), the second message reports 2 vs 3.
					Set<Integer> expSizes = new HashSet<>();
					for (List<Expression> exps : tv.getValues()) {
						innerExpression(exps, x, parsingContext, listener.get(), null);
						expSizes.add(exps.size());

					}
					if (expSizes.size() > 1) {
						listener.get().acceptErrorMessage(dt.getTreeAsContext(),
								"There are different number of values, all values must have same number of column/expressions");
					}

					if (expSizes.size() == 1 && x.getTableSourceColumnAliases().size() > 0
							&& x.getTableSourceColumnAliases().size() != expSizes.stream().findFirst().get()) {
						listener.get().acceptErrorMessage(dt.getTreeAsContext(), "There are different number of values: "
								+ expSizes.stream().findFirst().get() + " vs aliases: "
								+ x.getTableSourceColumnAliases().size());
					}

				}

			}

			if (x.getJoin() != null) {
				JoinExpression join = x.getJoin();
				if (join instanceof BaseJoin) {
					BaseJoin bj = (BaseJoin) join;
					// Join conditions use JOINED, which lets findHolderFromTableOrAlias match the
					// joined holder's own alias as well as earlier sources.
					innerExpression(getSafeExpression(bj.getJoinOn()), x, parsingContext, listener.get(), null, ColumnPlace.JOINED);
				} else if (join instanceof MergeJoin) {
					innerExpression(getSafeExpression(((MergeJoin) join).getCondition()), x, parsingContext, listener.get(), null, ColumnPlace.JOINED);

				}

			}
		}

		return sc2;

	}

	/**
	 * Null-tolerant accessor that lets optional clauses be passed straight to innerExpression.
	 */
	static List<? extends Expression> getSafeExpression(Expression ex) {
		if (ex == null) {
			return Collections.emptyList();
		}
		return ex.getExpressions();
	}

	/**
	 * Validates one parsed clause, with holder as the scope for column references. The DDL check
	 * runs for every clause; after it come two independent chains, one for IF and SELECT
	 * assignments and one for the remaining clause kinds, so a clause can be handled by one branch
	 * of each.
	 */
	public void processClause(Clause cl, SelectColumnsHolder holder, ParsingContext parseContext, ISQLColumnTableListener listener) {
		if (cl instanceof IDDLClause) {
			IDDLClause ddl = (IDDLClause) cl;

			DDLObject ddlObject = ddl.getDdlObject();
			verifyDDLObject(parseContext, listener, ddl, ddlObject);

		}
		if (cl instanceof If) {
			If iff = (If) cl;
			innerExpression(getSafeExpression(iff.getCondition()), holder, parseContext, listener, null);
		} else if (cl instanceof SelectQuery) {
			SelectQuery s = (SelectQuery) cl;

			// Each SELECT @v = expr assignment resolves the variable and then validates the
			// assigned expression against the holder.
			for (AssignVariable ass : s.getAssignments()) {
				if (ass.getVariable() != null) {
					resolveVariable(parseContext, ass.getVariable().getTerminal(), ass.getVariable().getToken(), listener);
				}

				if (ass.getAssignment() != null) {
					processExpression(holder, parseContext, listener, null, ass.getAssignment(), ColumnPlace.NORMAL);
				}

			}

		}

		if (cl instanceof Execute) {
			Execute exec = (Execute) cl;
			// Only a procedure given by name gets catalog and parameter checks; any other
			// procedure expression is just validated as an expression.
			if (exec.getProcName() != null && exec.getProcName() instanceof SQLName) {
				ParserRuleContext procContext = exec.getContext();
				if (exec.getReturnValue() != null) {
					innerExpression(Arrays.asList(exec.getReturnValue()), null, parseContext, listener, null, ColumnPlace.NORMAL);
				}

				// A call without the EXEC keyword still gets all checks; this message is only
				// marked with true where other messages pass false.
				if (exec.getExecute() == null) {
					listener.acceptMessage(exec.getStartToken().orElse(procContext.getStart()),
							"Executing without EXEC is not recommended", true);
				}

				SQLName name = (SQLName) exec.getProcName();
				// When the name carries its own parser context, later messages are anchored on the
				// name rather than on the whole statement.
				if (name.getTokenSource() instanceof ParserRuleContext) {
					procContext = (ParserRuleContext) name.getTokenSource();
				}

				List<SQLObject> la = getObjectFromName(serverContext, context, name.fullName(), parseContext,
						Optional.ofNullable(listener), SQLObjectType.STORED_PROCEDURE);
				if (la.size() == 0) {
					listener.acceptUnresolvedObject(procContext, "Stored procedure " + name.fullName());
				} else {
					SQLObject sqlObject = la.get(0);
					// Objects whose native type equals "X", ignoring case, skip all parameter
					// checks.
					if (!"X".equalsIgnoreCase(sqlObject.getNativeType())) {
						// The procedure's parameters, looked up both by position (get) and by name
						// (contains) below.
						DoubleIndexedList<? extends ISQLColumn> procParams = new DoubleIndexedList<>(sqlObject.getParameters(),
								ISQLColumn::getName, true);
						List<ParameterValue> execParams = exec.getParameters();

						// Guards the positional lookup below: with 2 declared parameters and 3
						// passed, this reports "Procedure only has 2 params but 3 was passed" and
						// stops checking the clause.
						if (procParams.size() < execParams.size()) {
							listener.acceptErrorMessage(procContext,
									"Procedure only has " + procParams.size() + " params but " + execParams.size() + " was passed");
							return;
						}

						// Keys are upper-cased parameter names, so @A and @a count as the same
						// parameter when checking for repeats and for missing parameters.
						Map<String, ParameterValue> execMap = new HashMap<>();
						boolean namedStarted = false;
						for (int i = 0; i < execParams.size(); i++) {
							ParameterValue pv = execParams.get(i);
							String name2 = pv.getName();
							if (name2 != null) {
								namedStarted = true;
							} else {
								name2 = procParams.get(i).getName();
								if (namedStarted) {
									listener.acceptErrorMessage(pv.getTree(), null,
											"Cannot used unnamed parameters after named ones", false);

								}
							}

							if (name2 != null) {
								if (!procParams.contains(name2)) {
									listener.acceptErrorMessage(pv.getParamNameOrValueContext(), null,
											"Parameter " + name2 + " doesn't exist in the procedure", false);
								}
								if (execMap.containsKey(name2.toUpperCase())) {
									listener.acceptErrorMessage(pv.getParamNameOrValueContext(), null,
											"Parameter " + name2 + " is used more than once", false);
								} else {
									execMap.put(name2.toUpperCase(), pv);
								}
							} else {
								listener.acceptErrorMessage(pv.getParamNameOrValueContext(), null,
										"Parameter #" + i + " couldn't get resolved by position", false);
							}

							if (pv.getParameterValue() != null) {
								innerExpression(Arrays.asList(pv.getParameterValue()), null, parseContext, listener, null, ColumnPlace.NORMAL);

							}

						}

						// A parameter counts as missing when no argument mapped to it, it declares
						// no default and its type is not a user table type; table-valued
						// parameters are never reported here.
						for (int i = 0; i < procParams.size(); i++) {
							ISQLColumn obj = procParams.get(i);
							if (!execMap.containsKey(obj.getName().toUpperCase()) && obj.getDefault() == null
									&& !isTableType(obj.getType())) {
								listener.acceptErrorMessage(procContext,
										"Parameter " + obj.getName() + " wasn't passed and no default exist");
							}

						}

					}
				}

			} else if (exec.getProcName() != null) {
				Expression ex = exec.getProcName();
				innerExpression(Arrays.asList(ex), null, parseContext, listener, null);

			}

		} else if (cl instanceof com.torvirix.filerunner.sql.transform.set.Set) {
			com.torvirix.filerunner.sql.transform.set.Set set = (com.torvirix.filerunner.sql.transform.set.Set) cl;
			processSet(parseContext, holder, listener, set);
		} else if (cl instanceof CreateIndex) {
			new ColumnListCheck(((CreateIndex) cl).getColumnsInclude()).validate(listener);
			new ColumnListCheck(((CreateIndex) cl).getColumns().stream().map(ColumnOrder::getName)).validate(listener);
		} else if (cl instanceof DDLCreateTable) {
			new ColumnListCheck(((DDLCreateTable) cl).getColumns().stream().map(CreateColumn::getName)).validate(listener);
		} else if (cl instanceof View) {
			SelectQuery query = ((View) cl).getQuery();
			if (query != null) {
				// The view's query gets its own holder, and its columns are gathered with
				// includeAllColumns and no listener, so expression columns are named by their text
				// for the duplicate check.
				Optional<SelectColumnsHolder> holdon = new SQLServerSQLService().createHolder(query);
				if (holdon.isPresent()) {
					List<Tuple<String, SelectColumn>> cols = getColumns(holdon.get(), parseContext, Optional.empty(), true);
					Set<String> strings = new HashSet<>();
					for (Tuple<String, SelectColumn> col : cols) {
						SelectColumn sc = col.second();
						String s = col.first();
						// Names are compared in lower case, so Id and ID collide. The message goes
						// to the column's start token, then to the query's start token, and
						// failing both to the holder's parser context.
						if (s != null && strings.contains(s.toLowerCase())) {
							Optional<Token> t = sc != null ? sc.getStartToken() : Optional.empty();
							if (t.isPresent()) {
								listener.acceptMessage(t.get(), "Duplicate column: " + s, false);
							} else {
								Optional<Token> startToken = query.getStartToken();
								if (startToken.isPresent()) {
									listener.acceptMessage(startToken.get(), "Duplicate column: " + s, false);
								} else {
									listener.acceptErrorMessage(holdon.get().getContext(), holdon.get().getContext(),
											"Duplicate column: " + s, false);
								}
							}
						} else if (s != null) {
							strings.add(s.toLowerCase());
						}

						// A column with no alias that isExpression classifies as an expression,
						// for example a computed value, is flagged, since views need a name for
						// every column.
						if (sc != null && !sc.isAllStar() && !StringUtils.isNotEmpty(sc.getAlias())) {
							Tuple<Boolean, Token> exp = isExpression(sc);
							if (exp.first()) {
								listener.acceptMessage(exp.second(), "Expression without alias not allowed in view", false);
							}
						}

					}
				}

				if (query.getOrderBy() != null) {
					listener.acceptMessage(query.getOrderBy().getStartToken().get(), "Order by in view should be avoided", true);
				}
			}
		} else if (cl instanceof UpdateQuery) {
			UpdateQuery update = (UpdateQuery) cl;
			// Lower-cased names of columns already assigned in this UPDATE; a second assignment to
			// the same name is reported at the start of that SET item.
			Set<String> names = new HashSet<>();
			for (com.torvirix.filerunner.sql.transform.set.Set s : update.getSetExpressions()) {
				processSet(parseContext, holder, listener, s);

				if (s.getType() == com.torvirix.filerunner.sql.transform.set.Set.SetType.COLUMN
						|| s.getType() == com.torvirix.filerunner.sql.transform.set.Set.SetType.COLUMN_MODIFY) {
					ColumnNameExpression column = s.getColumn();
					if (column != null) {
						SQLName columnName = column.getColumnName();
						if (columnName != null && StringUtils.isNotEmpty(columnName.getName())) {
							String name = columnName.getName().toLowerCase();
							if (names.contains(name)) {
								if (s.getContext() != null && s.getContext().start != null) {
									listener.acceptMessage(s.getContext().start, "Can only set "
											+ (s.getType() == com.torvirix.filerunner.sql.transform.set.Set.SetType.COLUMN ? "column" : "variable")
											+ " " + name + " once", false);
								}
							} else {
								names.add(name);
							}

						}

					}

				}

			}

			UpdateTarget updateTarget = update.getUpdateTarget();
			if (updateTarget != null) {
				// The target may be an alias or name of a FROM source (UPDATE t ... FROM dbo.T t);
				// only when no source matches is it looked up in the catalog as a table, view or
				// table function.
				if (updateTarget.getTable() != null) {
					Optional<SelectColumnsHolder> zz = findHolderFromTableOrAlias(holder, updateTarget.getTable().fullName(),
							ColumnPlace.NORMAL, parseContext);
					if (!zz.isPresent()) {
						List<SQLObject> la = getObjectFromName(serverContext, context, updateTarget.getTable().fullName(), parseContext,
								Optional.ofNullable(listener), DEFAULT_TABLE_SOURCES);
						if (la.size() == 0) {
							listener.acceptUnresolvedObject((ParserRuleContext) updateTarget.getTree(),
									"Update target " + updateTarget.getTable().fullName());
						}
					}
				} else if (updateTarget.getTableVariable() != null) {
					resolveVariable(parseContext, updateTarget.getTableVariable().getValue(), updateTarget.getTableVariable().getToken(),
							listener);
				}

				// OUTPUT ... INTO targets are validated as inserts of the output column list.
				for (Output out : update.getOutputClauses()) {
					if (out.getTarget().isPresent()) {
						SQLServerUtils.validateInsert(serverContext, context, new InsertHolder(holder, out.getTarget().get(),
								new InsertHolder.SelectColumns(out.getSelectColumnList()), out.getInsertColumnList(),
								InsertHolder.InsertType.OUTPUT_INSERT), parseContext, listener, this);

					}

				}

			}

		} else if (cl instanceof MergeQuery) {
			MergeQuery merge = (MergeQuery) cl;
			BaseTarget target = merge.getTarget();
			if (target != null) {
				if (target.getTable() != null) {
					Optional<SelectColumnsHolder> zz = findHolderFromTableOrAlias(holder, target.getTable().fullName(), ColumnPlace.NORMAL,
							parseContext);
					if (!zz.isPresent()) {
						List<SQLObject> la = getObjectFromName(serverContext, context, target.getTable().fullName(), parseContext,
								Optional.ofNullable(listener), DEFAULT_TABLE_SOURCES);
						if (la.size() == 0) {
							listener.acceptUnresolvedObject((ParserRuleContext) target.getTree(),
									"Merge target " + target.getTable().fullName());
						}
					}
				} else if (target.getTableVariable() != null) {
					resolveVariable(parseContext, target.getTableVariable().getValue(), target.getTableVariable().getToken(),
							listener);
				}

			}
			for (Output out : merge.getOutputClauses()) {

				if (out.getTarget().isPresent()) {
					SQLServerUtils.validateInsert(serverContext, context, new InsertHolder(holder, out.getTarget().get(),
							new InsertHolder.SelectColumns(out.getSelectColumnList()), out.getInsertColumnList(),
							InsertHolder.InsertType.OUTPUT_INSERT), parseContext, listener, this);

				}

			}

			// Counters for the MERGE clause rules: at most two WHEN MATCHED, which must then be
			// one DELETE and one UPDATE; no INSERT under WHEN MATCHED; at most one WHEN NOT
			// MATCHED BY TARGET. For example, a second WHEN MATCHED ... UPDATE leaves deleted at 0
			// and updated at 2, which triggers the DELETE/UPDATE message; a third WHEN MATCHED
			// triggers the two-clause maximum.
			int merged_not_matched_by_target = 0;
			int merged_not_matched_by_source = 0;
			int merged_matched = 0;
			int merged_matched_deleted = 0;
			int merged_matched_updated = 0;
			for (WhenMatches match : merge.getMatches()) {

				switch (match.getMergeType()) {

					case WHEN_MATCHES:
						merged_matched++;
						if (match.getAction() == WhenMatches.MergeAction.DELETE) {
							merged_matched_deleted++;
						} else if (match.getAction() == WhenMatches.MergeAction.UPDATE) {
							merged_matched_updated++;
						} else {
							listener.acceptErrorMessage(match.getInnerContext(), "INSERT action isn't allowed for WHEN MATCHED");

						}

						if (merged_matched > 2) {
							listener.acceptErrorMessage(match.getInnerContext(), "Max two WHEN MATCHED by target clause is allowed");
						} else if (merged_matched == 2 && merged_matched_deleted != merged_matched_updated) {
							listener.acceptErrorMessage(match.getInnerContext(),
									"For when matched, the action must be one DELETE and one UPDATE");

						}
						break;
					case WHEN_NOT_MATCHES_SOURCE:
						merged_not_matched_by_source++;
						break;
					case WHEN_NOT_MATCHES_TARGET:

						if (++merged_not_matched_by_target > 1) {
							listener.acceptErrorMessage(match.getInnerContext(),
									"Only one WHEN NOT MATCHED BY TARGET clause is allowed");
						}
						break;

					default:
						break;

				}

				// Each WHEN condition is validated against the current holder.
				SearchConditionNot cond = match.getCondition();
				if (cond != null) {
					innerExpression(cond.getExpressions(), holder, parseContext, listener, null);

				}

				if (match.getAction() != null) {
					switch (match.getAction()) {
						case INSERT:
							MergeInsert insert = match.getMergeInsert();
							if (insert != null) {
								// The insert type depends on the WHEN kind: WHEN NOT MATCHED BY
								// SOURCE maps to OUTPUT_INSERT_NOT_MATCHED and all other kinds to
								// OUTPUT_INSERT_MERGE_MATCHED.
								InsertHolder insertHolder = new InsertHolder(holder, merge.getTarget(),
										InsertHolder.SelectColumns.fromMergeInsert(insert), insert.getColumnList(),
										match.getMergeType() == WhenMatches.MergeWhen.WHEN_NOT_MATCHES_SOURCE
												? InsertHolder.InsertType.OUTPUT_INSERT_NOT_MATCHED
												: InsertHolder.InsertType.OUTPUT_INSERT_MERGE_MATCHED);
								SQLServerUtils.validateInsert(serverContext, context, insertHolder, parseContext, listener, this);
							}
							break;
						case UPDATE:
							MergeUpdate update = match.getMergeUpdate();
							if (update != null) {
								// Same duplicate-assignment check as for UPDATE, scoped to this
								// one WHEN ... UPDATE action.
								Set<String> names = new HashSet<>();
								for (com.torvirix.filerunner.sql.transform.set.Set s : update.getSetExpressions()) {
									processSet(parseContext, holder, listener, s);
									if (s.getType() == com.torvirix.filerunner.sql.transform.set.Set.SetType.COLUMN
											|| s.getType() == com.torvirix.filerunner.sql.transform.set.Set.SetType.COLUMN_MODIFY) {
										ColumnNameExpression column = s.getColumn();
										if (column != null) {
											SQLName columnName = column.getColumnName();
											if (columnName != null && StringUtils.isNotEmpty(columnName.getName())) {
												String name = columnName.getName().toLowerCase();
												if (names.contains(name)) {
													if (s.getContext() != null && s.getContext().start != null) {
														listener.acceptMessage(s.getContext().start, "Can only set variable once",
																false);
													}
												} else {
													names.add(name);
												}

											}
										}
									}
								}
							}
							break;
						default:
							break;
					}
				}

			}

		} else if (cl instanceof Expression && ((Expression) cl).getExpressions().size() > 0) {
			innerExpression(((Expression) cl).getExpressions(), holder, parseContext, listener, null);

		} else if (cl instanceof FetchFromCursor) {
			FetchFromCursor ffc = (FetchFromCursor) cl;
			// FETCH ... INTO variables must be declared or known to the server context.
			for (VariableExpression var : ffc.getVariables()) {
				resolveVariable(parseContext, var.getTerminal(), var.getToken(), listener);
			}

		} else if (cl instanceof InsertQuery) {
			InsertQuery insert = (InsertQuery) cl;
			InsertSource is = insert.getSource();
			if (is == null) {
				return;
			}

			// The insert source shape is chosen in this order: DEFAULT VALUES, EXEC, a VALUES
			// derived table, and otherwise the output column names of the current holder, rebuilt
			// as name-only SelectColumns (empty when there is no holder).
			InsertHolder.SelectColumns sh;

			if (is.isDefaultValues()) {

				sh = InsertHolder.SelectColumns.DEFAULT_VALUES;
			} else if (is.getExec() != null) {
				sh = new InsertHolder.SelectColumns(is.getExec());
			} else if (is.getDerivedTable() != null && is.getDerivedTable().getTableExpression() instanceof TableValues) {
				sh = new InsertHolder.SelectColumns((TableValues) is.getDerivedTable().getTableExpression());
			} else {
				sh = new InsertHolder.SelectColumns(holder != null
						? getColumns(holder, parseContext, Optional.empty(), true).stream().map(Tuple::first)
								.map(mn -> new SelectColumn(new SQLName(mn))).collect(Collectors.toList())
						: Collections.emptyList());
			}

			// The main insert is validated first, then every OUTPUT INTO target.
			SQLServerUtils.validateInsert(serverContext, context,
					new InsertHolder(holder, insert.getTarget(), sh, insert.getColumnList(), InsertHolder.InsertType.NORMAL),
					parseContext, listener, this);

			for (Output out : insert.getOutputClauses()) {
				if (out.getTarget().isPresent()) {
					SQLServerUtils.validateInsert(serverContext, context, new InsertHolder(holder, out.getTarget().get(),
							new InsertHolder.SelectColumns(out.getSelectColumnList()), out.getInsertColumnList(),
							InsertHolder.InsertType.OUTPUT_INSERT), parseContext, listener, this);

				}

			}

			// INSERT ... SELECT ... INTO is flagged at the INTO token.
			if (insert.getSource() != null && insert.getSource().getQuery() != null) {
				SelectQuery sq = insert.getSource().getQuery();
				if (sq.getInto() != null) {
					listener.acceptMessage(sq.getIntoToken(), "INSERT and INTO cannot be combined", false);
				}
			}

		}
	}

	/**
	 * Only statements other than CREATE and CREATE OR ALTER are checked, and only when the object
	 * has a name and a known type; such statements refer to an existing object, which must
	 * resolve. A clause marked IF EXISTS is skipped.
	 */
	private void verifyDDLObject(ParsingContext parseContext,
								 ISQLColumnTableListener listener,
								 IDDLClause ddl,
								 DDLObject ddlObject) {
		SQLName name = ddlObject != null ? ddlObject.getName() : null;

		if (ddlObject != null
				&& !ListUtils.in(ddl.getDdlOperation(), DDLOperation.CREATE, DDLOperation.CREATE_OR_ALTER)
				&& name != null
				&& (ddlObject.getObjectType().getSQLObjectType() != SQLObjectType.UNKNOWN)) {

			if (ddl instanceof IExistingOnly) {
				IExistingOnly existingOnly = (IExistingOnly) ddl;
				if (existingOnly.isIfExists()) {
					return;
				}
			}

			List<SQLObject> la = new ArrayList<>();
			// Database names are matched against the context's database list; all other types go
			// to the catalog with a null type list, which getObjectFromName treats as no type
			// filter.
			if (context != null && ddlObject.getObjectType().getSQLObjectType() == SQLObjectType.DATABASE) {
				la.addAll(context.getDatabases().stream().filter(f -> context.isSameIdentifier(name.fullName(), f))
						.collect(Collectors.toList()));
			} else {
				la.addAll(getObjectFromName(serverContext, context, name.fullName(), parseContext,
						Optional.ofNullable(listener), null));

			}

			if (la.size() == 0) {
				listener.acceptErrorMessage(name.getTokenSource(), ddl.getContext(),
						"Unresolved " + ddlObject.getObjectType().getObjectType() + ": " + name.fullName(), false);
			} else {
				// Only the first object found is compared with the expected type. A mismatch is
				// reported and ends the check before any secondary objects are validated.
				for (SQLObject o : la) {
					if (o.getSQLType() != ddl.getDdlObject().getObjectType().getSQLObjectType()) {
						listener.acceptErrorMessage(name.getTokenSource(), ddl.getContext(),
								"Object found but of wrong type: " + o.getSQLType(), false);
						return;
					}
					break;
				}

				if (ddl instanceof DDLObjectSecondary) {
					validateMainAndSecondary(la.get(0), ((DDLObjectSecondary) ddl).getSecondaries(), listener);
				}

			}
		}

	}

	/**
	 * Only TABLE objects are checked here, and of their secondary objects only indexes: each must
	 * match one of the table's index names. With no database context nothing can match, so every
	 * index is reported as unresolved.
	 */
	private void validateMainAndSecondary(SQLObject so, List<DDLObject> x, ISQLColumnTableListener listener) {
		switch (so.getSQLType()) {
			case TABLE:
				for (DDLObject dd : x) {

					switch (dd.getObjectType().getSQLObjectType()) {
						case INDEX:
							boolean found = false;
							for (SQLIndex ix : so.getIndexes()) {
								if (context != null && context.isSameIdentifier(dd.getName().fullName(), ix.getName())) {
									found = true;
									break;
								}
							}
							if (!found) {
								listener.acceptErrorMessage(dd.getName().getTokenSource(), null,
										"Unresolved " + dd.getObjectType().getObjectType() + ": " + dd.getName().fullName(), false);
							}
							break;
						default:
							break;

					}

				}
				break;

			default:
				break;
		}

	}

	/**
	 * Classifies a select-list item as an expression: a FullExpression that unwraps into more than
	 * one part, or into a single part that is not a column reference. The token of the first part
	 * is returned for message placement; a missing token yields false as well.
	 */
	public static Tuple<Boolean, Token> isExpression(SelectColumn sc) {
		Expression column = sc.getColumn();
		if (column != null && column instanceof FullExpression) {
			List<Expression> exps = ((FullExpression) column).unwrap();
			if (exps.size() > 1) {
				Optional<Token> ex = exps.get(0).getStartToken();
				if (ex.isPresent()) {
					return Tuple.of(true, ex.get());
				}
			} else if (exps.size() > 0) {
				Expression exp = exps.get(0);
				if (!(exp instanceof ColumnNameExpression)) {
					Optional<Token> ex = exps.get(0).getStartToken();
					if (ex.isPresent()) {
						return Tuple.of(true, ex.get());
					}
				}

			}

		}

		return Tuple.of(false, null);
	}

	/**
	 * True only when the type is non-empty, a server context exists, the name is not a built-in
	 * type and the server context finds a table type with that name.
	 */
	private boolean isTableType(String type) {
		if (StringUtils.isNotEmpty(type) && serverContext != null && !isDefaultType(type)) {
			List<SQLObject> q = serverContext.getByName(type, context, SQLObjectType.TABLE_TYPE);
			if (q.size() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isDefaultType(String type) {
		// Any type written with parentheses, such as varchar(10), counts as built-in without a
		// lookup.
		if (type.contains("(")) {
			return true;
		}

		// The upper-cased, normalized name is checked against the context's own built-in list for
		// SQL Server contexts, and against the static default set otherwise.
		String normalizedIdentifier = context != null ? context.getNormalizedIdentifier(type.toUpperCase()) : type.toUpperCase();

		if (context instanceof SQLServerDatabaseContext) {
			return ((SQLServerDatabaseContext) context).getBuiltInTypes().contains(normalizedIdentifier);
		}

		return SQLServerDatabaseContext.getDefaultTypeSet().contains(normalizedIdentifier);

	}

	/**
	 * Resolves the left side of a SET item by its type, then validates the right-hand expression
	 * against the holder.
	 */
	private void processSet(ParsingContext parseContext,
							SelectColumnsHolder holder,
							ISQLColumnTableListener listener,
							com.torvirix.filerunner.sql.transform.set.Set set) {
		switch (set.getType()) {
			case CURSOR:
			case VARIABLE:
			case VARIABLE_MEMBER:
			case VARIABLE_MODIFY:
			case VARIABLE_AND_COLUMN:
				String variable = set.getVariable().getText();
				resolveVariable(parseContext, variable, set.getVariable().getSymbol(), listener);
				break;
			case COLUMN:
			case COLUMN_MODIFY:
				ColumnNameExpression column = set.getColumn();
				if (column != null) {
					SQLName columnName = column.getColumnName();
					// A column on the left side is resolved with SET_VALUE, which turns off the
					// ambiguity error in containsColumn.
					processColumnExpression(holder, parseContext, listener, null,
							columnName != null ? columnName.getName() : column.getValue(),
							null, column, ColumnPlace.SET_VALUE);

					// A qualifier on the left side must resolve; when it does, the message says it
					// is not needed.
					if (column.getTableName() != null) {
						if (!findHolderFromTableOrAlias(holder, column.getTableName(), ColumnPlace.NORMAL, parseContext).isPresent()) {
							listener.acceptUnresolvedTableAlias(column.getTreeAsContext(), column.getTableName().fullName());
						} else {
							listener.acceptMessage(column.getTreeAsContext(), "Alias on \"left\" side of set not needed", true);
						}

					}
				}
				break;
			default:
				break;

		}

		if (set.getExpression() != null) {
			processExpression(holder, parseContext, listener, null, set.getExpression(), ColumnPlace.NORMAL);
		}
	}

	/**
	 * Unpacks the expression's direct children and validates them with the given column place.
	 */
	public void processExpression(SelectColumnsHolder x,
								  ParsingContext parseContext,
								  ISQLColumnTableListener listener,
								  SelectColumn selectColumn,
								  Expression xx,
								  ColumnPlace matchCurrent) {
		innerExpression(xx.getExpressions(), x, parseContext, listener, selectColumn, matchCurrent);

	}

	/**
	 * Package-level entry point that defaults the column place to NORMAL.
	 */
	void innerExpression(List<? extends Expression> exp,
						 SelectColumnsHolder x,
						 ParsingContext parseContext,
						 ISQLColumnTableListener listener,
						 SelectColumn selectColumn) {
		innerExpression(exp, x, parseContext, listener, selectColumn, ColumnPlace.NORMAL);

	}

	/**
	 * Recursive dispatcher over expression nodes: column references are resolved, function
	 * arguments and aggregate OVER clauses are descended into, variables are looked up, subqueries
	 * get their own holder, and other composite nodes recurse through processExpression. Terminals
	 * end the recursion.
	 */
	private void innerExpression(List<? extends Expression> exp,
								 SelectColumnsHolder x,
								 ParsingContext parseContext,
								 ISQLColumnTableListener listener,
								 SelectColumn selectColumn,
								 ColumnPlace matchCurrent) {
		for (Expression ex : exp) {
			if (ex instanceof ColumnNameExpression) {
				ColumnNameExpression xx = (ColumnNameExpression) ex;
				String col = xx.getColumnName() != null ? xx.getColumnName().getName() : xx.getValue();
				// An empty qualifier is treated as no qualifier, so the column is searched for
				// unqualified.
				SQLName tablename = xx.getTableName() != null && xx.getTableName().toString().length() > 0 ? xx.getTableName()
						: null;

				processColumnExpression(x, parseContext, listener, selectColumn, col, tablename, xx, matchCurrent);

			} else if (ex instanceof ArgumentExpression) {

				innerExpression(((ArgumentExpression) ex).getArguments(), x, parseContext, listener, selectColumn, matchCurrent);

				if (ex instanceof AggregateFunction) {
					AggregateFunction agg = (AggregateFunction) ex;
					if (agg.getOverClause() != null) {
						processExpression(x, parseContext, listener, selectColumn, agg.getOverClause(), matchCurrent);
					}
				}

			} else if (ex instanceof VariableExpression) {
				VariableExpression var = (VariableExpression) ex;
				resolveVariable(parseContext, var.getTerminal(), var.getToken(), listener);

			} else if (ex instanceof TerminalExpression) {
				// terminals have nothing to resolve
			} else if (ex instanceof SelectQuery) {
				// A subquery's holder is linked to the enclosing one through setPrev and marked as
				// coming from a subquery, which lets findHolderFromTableOrAlias climb into the
				// outer query. The outer holder is also pushed onto parseContext during the walk,
				// for the fallback search, and popped afterwards, so the add and remove must stay
				// paired.
				SQLServerSQLService service = new SQLServerSQLService();
				Optional<SelectColumnsHolder> hhh = service.createHolder((SelectQuery) ex);
				if (hhh.isPresent()) {
					if (x != null) {
						parseContext.addSelectColumnHolder(x);
						hhh.get().setPrev(x);
						hhh.get().setComesFromSubquery(true);
					}
					getColumns(hhh.get(), parseContext, Optional.of(listener));
					if (x != null) {
						parseContext.removeSelectColumnHolder(x);
					}

				}

			} else if (ex == null) {
				LOGGER.error("Null expression detected for holder: {} - {}", x, exp);

			} else {
				processExpression(x, parseContext, listener, selectColumn, ex, matchCurrent);

			}
		}

	}

	/**
	 * Case-insensitive match against the variables declared in the parsing context; otherwise the
	 * server context is asked by name. With a null token no message is produced, and the server
	 * lookup is not made either.
	 */
	private void resolveVariable(ParsingContext parsingcontext, String name, Token token, ISQLColumnTableListener listener) {
		boolean resolved = false;

		for (DeclareBlock declarations : parsingcontext.getDeclaredVariables()) {
			if (declarations.getVariable() != null && declarations.getVariable().equalsIgnoreCase(name)) {
				resolved = true;
				break;
			}
		}

		if (!resolved && token != null && serverContext.getByName(name, context).size() == 0) {
			listener.acceptMessage(token, "Unresolved variable:" + name, false);
		}

	}

	/**
	 * Reports a column reference that cannot be resolved from x. A qualified reference is checked
	 * in the single holder its qualifier names. An unqualified one is searched in the sources of x
	 * and then, for holders reached across APPLY or a derived table, in earlier sources and outer
	 * levels.
	 */
	private void processColumnExpression(SelectColumnsHolder x,
										 ParsingContext parseContext,
										 ISQLColumnTableListener listener,
										 SelectColumn selectColumn,
										 String col,
										 SQLName tableName,
										 BaseExpression xx,
										 ColumnPlace matchCurrent) {
		if (tableName == null) {

			// In ORDER BY, a name from this holder's own select list, such as a column alias,
			// satisfies the reference before any source is searched.
			if (matchCurrent == ColumnPlace.ORDERBY && containsColumn(col, Arrays.asList(x), parseContext, Optional.ofNullable(listener),
					false, xx.getTreeAsContext(), matchCurrent)) {
				return;
			}

			if (x == null) {
				listener.acceptUnresolvedColumn(xx.getTreeAsContext());
				return;
			}
			boolean breakLoop = false;

			List<SelectColumnsHolder> froms = x.getFroms();

			SelectColumnsHolder lastOnLevel = null;
			while (!breakLoop) {
				// isAThroughJoin is true for a holder joined by APPLY, or for a derived table that
				// has no join. Only such holders can see columns of earlier sources and of the
				// enclosing level.
				boolean isAThroughJoin = (x.getJoin() != null && x.getJoin() instanceof Apply)
						|| x.getJoin() == null && x.getSource() != null && x.getSource().getSourceType() == SourceType.DERIVED;
				while (true) {
					if (containsColumn(col, froms, parseContext, Optional.ofNullable(listener), false, xx.getTreeAsContext(),
							matchCurrent)) {
						return;
					}
					// Walk back along the prev chain, testing one holder at a time, until the
					// column is found or the chain or the through-join condition ends.
					if (!isAThroughJoin || x.getPrev() == null) {
						break;
					}
					froms = Arrays.asList(x.getPrev());
					x = x.getPrev();
				}

				// Move to the enclosing level: continue from the holder before this one on its
				// parent, or from the parent itself. Only the sources that precede the holder just
				// left are searched there, so later siblings stay invisible.
				if (isAThroughJoin && x.getParent() != null) {
					List<SelectColumnsHolder> hh = x.getParent().getFroms();
					SelectColumnsHolder shP = null;
					for (SelectColumnsHolder h2 : hh) {
						if (h2 == x) {
							shP = h2.getPrev();
							lastOnLevel = x;
							break;
						}
					}

					if (shP != null) {
						x = shP;
					} else {
						x = x.getParent();
					}

					List<SelectColumnsHolder> froms2 = new ArrayList<>();
					for (SelectColumnsHolder holder : x.getFroms()) {
						if (holder == lastOnLevel) {
							break;
						}
						froms2.add(holder);
					}
					froms = froms2;

				} else {
					listener.acceptUnresolvedColumn(xx.getTreeAsContext());
					breakLoop = true;
				}

			}
		} else {

			Optional<SelectColumnsHolder> matchingHolderAlias = findHolderFromTableOrAlias(x, tableName, matchCurrent,
					parseContext);

			if (!matchingHolderAlias.isPresent()) {
				// A qualifier that matches no holder is reported at the expression when it is a
				// column reference or there is no select column, and otherwise against the select
				// column.
				if (xx != null && (xx instanceof ColumnNameExpression || selectColumn == null)) {
					listener.acceptUnresolvedTableAlias(xx.getTreeAsContext(), tableName.fullName());
				} else if (selectColumn != null) {
					listener.acceptUnresolvedTableAlias(selectColumn, tableName.fullName());
				}
				return;
			}

			if (!containsColumn(col, Arrays.asList(matchingHolderAlias.get()), parseContext, Optional.ofNullable(listener), true,
					xx.getTreeAsContext(), matchCurrent)) {
				listener.acceptUnresolvedColumn(xx.getTreeAsContext());
			}

		}
	}

	/**
	 * Tests whether any holder in cols outputs the column, comparing names with the context's
	 * identifier rules. CTE holders and nulls are skipped, and each holder's names come from
	 * getColumns with no listener.
	 */
	private boolean containsColumn(String column,
								   List<SelectColumnsHolder> cols,
								   ParsingContext parseContext,
								   Optional<ISQLColumnTableListener> listener,
								   boolean hasTableSpecifier,
								   ParserRuleContext pContext,
								   ColumnPlace columnPlace) {
		Set<String> columnSet = new HashSet<>();
		boolean wasFound = false;
		for (SelectColumnsHolder xx : cols) {
			if (xx == null || xx.isCTE()) {
				continue;
			}

			List<String> columns = getColumns(xx, parseContext, Optional.empty());
			for (String co : columns) {

				if (context.isSameIdentifier(co, column)) {
					// With a qualifier or no listener, the first match is enough.
					if (hasTableSpecifier || !listener.isPresent()) {
						return true;
					}
					// Unqualified names are tracked in lower case across all holders. With sources
					// a(id) and b(id), the second hit on id reports "Multiple columns matches id,
					// alias should be specified", except for SET targets. It still returns true,
					// so callers do not also report the column as unresolved.
					if (columnSet.contains(co.toLowerCase()) && ColumnPlace.SET_VALUE != columnPlace) {
						listener.get().acceptErrorMessage(pContext,
								"Multiple columns matches " + column + ", alias should be specified");
						return true;
					} else {
						columnSet.add(co.toLowerCase());
						wasFound = true;
					}

				}
			}
		}
		return wasFound;

	}

	/**
	 * Collects, for completion, the holders whose columns are visible from h, where triState
	 * records how the caret relates to h. It recurses through prev and parent links, adding
	 * holders for regular joins and APPLY and crossing into the parent when h sits inside an APPLY
	 * or a derived table.
	 */
	private void getColumnsX(SelectColumnsHolder h, List<SelectColumnsHolder> cols, HolderState triState) {
		if (h == null) {
			return;
		}
		// A top-level holder seen first simply contributes its own sources.
		if (h.getParent() == null && cols.size() == 0) {
			cols.addAll(h.getFroms());
			return;
		}

		if (triState == HolderState.WITHIN && h.getSource() != null && h.getSource().getSource() instanceof DerivedTable) {
			cols.addAll(h.getFroms());

		}

		if (h.getJoin() == null) {
			cols.add(h);

			if (h.getParent() != null && h.getParent().getJoin() instanceof Apply) {
				getColumnsX(h.getParent(), cols, HolderState.OUTOFAPPLY);
				return;
			}

		} else if ((h.getJoin() instanceof BaseJoin || h.getJoin() instanceof CrossJoin || h.getJoin() instanceof OldStyleJoin
				|| h.getJoin() instanceof MergeJoin) && h.getParent() != null) {

			if (h.getSource() != null && triState != HolderState.WITHIN) {
				getColumnsX(h.getPrev(), cols, HolderState.BEFORE);
				cols.add(h);
			}

		} else if (h.getJoin() instanceof Apply && h.getParent() != null) {
			getColumnsX(h.getPrev(), cols, HolderState.BEFORE);
			// Coming back out of an APPLY, the APPLY holder itself is not added again.
			if (triState != HolderState.OUTOFAPPLY) {
				cols.add(h);
			}

		}

		if (triState == HolderState.WITHIN && h.getSource() != null && h.getSource().getSource() instanceof DerivedTable) {
			if (h.getJoin() instanceof BaseJoin && h.getParent() != null) {
				getColumnsX(h.getParent(), cols, HolderState.BEFORE);
			} else if (h.getJoin() instanceof Apply && h.getParent() != null) {
				getColumnsX(h.getParent(), cols, HolderState.OUTOFAPPLY);

			}

		} else {
			if (h.getSource() != null) {
				if (h.getSource().getSource() instanceof DerivedTable) {
					if (h.getParent() != null && h.getParent().getJoin() instanceof Apply) {
						getColumnsX(h.getParent(), cols, HolderState.BEFORE);
					}
				}
			}
		}
	}

	/**
	 * Places a holder relative to a character offset using its start and stop tokens. For a holder
	 * spanning offsets 10 to 25: caret 10 gives AFTER (start >= caret), caret 20 gives WITHIN and
	 * caret 30 gives BEFORE. A holder with no stop token gives BEFORE_UNKNOWN, and one with no
	 * context or start token gives UNKNOWN.
	 */
	private HolderState isHolderBefore(SelectColumnsHolder h, int caret) {
		if (h.getContext() != null && h.getContext().start != null) {
			if (h.getContext().start.getStartIndex() >= caret) {
				return HolderState.AFTER;
			}
			if (h.getContext().stop != null) {
				if (h.getContext().stop.getStopIndex() >= caret) {
					return HolderState.WITHIN;
				}
			} else {
				return HolderState.BEFORE_UNKNOWN;
			}
			return HolderState.BEFORE;
		}
		return HolderState.UNKNOWN;
	}

	/**
	 * Completion entry point: finds the holder at the caret, narrows it with getHolderAtCaret and
	 * collects the visible sources with getColumnsX, falling back to the found holder's own
	 * sources. Returns null when no holder covers the caret.
	 */
	public List<SelectColumnsHolder> getHolders(Clause file, int caretpos) {
		SQLServerSQLService sc = new SQLServerSQLService();
		SelectColumnsHolder cols = sc.getHolderAtPosition(file, caretpos);
		if (cols == null) {
			return null;
		}

		Tuple<SelectColumnsHolder, HolderState> tp = getHolderAtCaret(cols, caretpos);
		SelectColumnsHolder cols2 = tp.first();

		List<SelectColumnsHolder> froms = new ArrayList<>();

		getColumnsX(cols2, froms, tp.second());

		if (froms.size() == 0) {
			froms = cols.getFroms();

		}

		return froms;

	}

	private Tuple<SelectColumnsHolder, HolderState> getHolderAtCaret(SelectColumnsHolder h, int caret) {
		return getHolderAtCaret(h, caret, HolderState.UNKNOWN);
	}

	/**
	 * Picks the innermost holder containing the caret. Among h's sources it keeps the last non-CTE
	 * one that is BEFORE or WITHIN the caret, defaulting to h, and recurses into it when the caret
	 * lies inside a derived table.
	 */
	private Tuple<SelectColumnsHolder, HolderState> getHolderAtCaret(SelectColumnsHolder h,
																	 int caret,
																	 HolderState lastState) {
		SelectColumnsHolder lastHolderThatWasntAhead = null;
		// Counts every source except those after the caret and CTEs before it, so reaching size -
		// 1 means all sources lie before or around the caret.
		int holderCount = -1;
		for (int i = 0; i < h.getFroms().size(); i++) {
			SelectColumnsHolder holder = h.getFroms().get(i);
			HolderState state = isHolderBefore(holder, caret);

			switch (state) {
				case BEFORE:
					if (!holder.isCTE()) {
						lastHolderThatWasntAhead = holder;
						lastState = HolderState.BEFORE;
						holderCount++;
					}

					break;
				case WITHIN:
					lastHolderThatWasntAhead = holder;
					lastState = HolderState.WITHIN;
					holderCount++;

					break;
				case BEFORE_UNKNOWN:
					lastState = HolderState.BEFORE_UNKNOWN;
					holderCount++;
					break;
				case UNKNOWN:
					holderCount++;
					break;
				case AFTER:

					break;
				default:
					break;

			}
		}

		if (lastHolderThatWasntAhead == null) {
			lastHolderThatWasntAhead = h;
		}

		// If all sources come before the caret and the last one has a join that ends before it,
		// the caret is past that join, so h itself is chosen. The state becomes WITHIN either way.
		// For example, with sources a and b and the caret after b's ON clause, the result is (h,
		// WITHIN).
		if (lastState == HolderState.BEFORE && holderCount == h.getFroms().size() - 1 && lastHolderThatWasntAhead.getJoin() != null) {
			ParserRuleContext join = (ParserRuleContext) lastHolderThatWasntAhead.getJoin().getTree();
			if (join != null && join.getStop() != null) {
				if (join.getStop().getStopIndex() < caret) {
					lastHolderThatWasntAhead = h;
				}
			}

			lastState = HolderState.WITHIN;
		}

		if (lastState == HolderState.WITHIN && lastHolderThatWasntAhead.getSource() != null
				&& lastHolderThatWasntAhead.getSource().getSource() instanceof DerivedTable && h != lastHolderThatWasntAhead) {
			return getHolderAtCaret(lastHolderThatWasntAhead, caret, lastState);
		}

		return Tuple.of(lastHolderThatWasntAhead, lastState);

	}

	private Optional<SelectColumnsHolder> findHolderFromTableOrAlias(SelectColumnsHolder cols,
																	 SQLName alias,
																	 ColumnPlace matchCurrent,
																	 ParsingContext parseContext) {
		// Null-safe adapter that compares on the full qualified name.
		if (alias == null) {
			return Optional.empty();
		}
		return findHolderFromTableOrAlias(cols, alias.fullName(), matchCurrent, parseContext);
	}

	/**
	 * Resolves a table name or alias to the holder that introduces it. The search starts in the
	 * sources of cols, climbs the prev chain when in a join condition, an APPLY or a subquery, and
	 * finally tries the sources of each outer holder pushed on the parsing context.
	 */
	Optional<SelectColumnsHolder> findHolderFromTableOrAlias(SelectColumnsHolder cols,
															 String ff,
															 ColumnPlace matchCurrent,
															 ParsingContext parseContext) {
		if (ff == null) {
			return Optional.empty();
		}
		if (cols == null) {
			return Optional.empty();
		}

		// In a join condition, the joined holder's own alias is in scope, as in JOIN b ON b.id =
		// a.id.
		if (matchCurrent == ColumnPlace.JOINED && aliasOrName(cols) != null && context.isSameIdentifier(aliasOrName(cols), ff)) {
			return Optional.of(cols);
		}

		List<SelectColumnsHolder> holders = cols.getFroms();
		boolean wasApply = false;

		Optional<SelectColumnsHolder> holder;
		while (true) {
			holder = holders.stream().filter(a -> a != null && aliasOrName(a) != null && context.isSameIdentifier(aliasOrName(a), ff))
					.findFirst();

			if (cols == null || holder.isPresent()) {
				break;
			}

			// Level change, move one up
			if (wasApply || matchCurrent == ColumnPlace.JOINED || cols.isComesFromSubquery()
					|| cols.getJoin() instanceof Apply && cols.getPrev() != null) {
				wasApply = true;
				holders = Arrays.asList(cols.getPrev());
				cols = cols.getPrev();
			} else {
				break;
			}
		}

		if (holder.isPresent()) {
			return holder;
		}

		for (SelectColumnsHolder hho : parseContext.getHolders()) {
			holder = hho.getFroms().stream()
					.filter(a -> a != null && aliasOrName(a) != null && context.isSameIdentifier(aliasOrName(a), ff)).findFirst();
			if (holder.isPresent()) {
				break;
			}
		}

		return holder;

	}

	/**
	 * Matches aliases case-insensitively with equalsIgnoreCase rather than the context's
	 * identifier rules. It prefers the full name, then the name, then the alias, and returns an
	 * empty string when nothing matches.
	 */
	public String getMatchingNameByAliasOrName(List<SelectColumnsHolder> froms, String ff) {
		return froms.stream().filter(a -> aliasOrName(a) != null && aliasOrName(a).equalsIgnoreCase(ff)).map(e -> {

			if (e.getFullName() != null) {
				return e.getFullName();
			} else {
				return e.getName() != null ? e.getName() : e.getAlias();

			}

		}).filter(Objects::nonNull).findFirst().orElse("");
	}

	/**
	 * Gathers tables and objects declared in the script up to the caret. A declared object that
	 * the catalog also knows by the same name and type is dropped, leaving the catalog version.
	 * Declared objects without columns get theirs from the query stored under "query", which is
	 * removed from the property map, so this derivation happens once per object.
	 */
	public List<SQLObject> getDeclaredObjectsFromPosition(SQLFile parseTree,
														  int caretpos,
														  Optional<ISQLColumnTableListener> listener) {
		SQLServerSQLService sc = new SQLServerSQLService();
		List<SQLObject> obs = new ArrayList<>();
		obs.addAll(parseTree != null ? SQLServerSQLService.getDeclaredTables(serverContext, context, parseTree, caretpos)
				: Collections.emptyList());
		obs.addAll(parseTree != null ? SQLServerSQLService.getDeclaredObjects(context, parseTree, caretpos)
				: Collections.emptyList());

		// The parsing context holds every gathered object, including those removed below, so
		// derived column lookups can see them.
		ParsingContext parsingContext = new ParsingContext(obs);

		List<Integer> objectsToRemove = new ArrayList<>();
		for (int ob = 0; ob < obs.size(); ob++) {
			SQLObject so = obs.get(ob);
			if (serverContext.getByName(so.getFullName(), context, so.getSQLType()).size() > 0) {
				objectsToRemove.add(Integer.valueOf(ob));
			} else {
				if (so.getColumns().size() == 0) {
					if (so.getCustomProperties() != null) {
						SelectQuery sq = (SelectQuery) so.getCustomProperties().remove("query");
						if (sq != null) {
							Optional<SelectColumnsHolder> holdon = sc.createHolder(sq);
							if (holdon.isPresent()) {
								for (String sub : getColumns(holdon.get(), parsingContext, listener)) {
									SQLSubObject subx = new SQLSubObject(context.getNormalizedIdentifier(sub), null);
									so.addColumn(subx);

								}

							}

						}

					}
				}

			}

		}

		// Indices are removed from the highest down so earlier indices stay valid; intValue
		// selects List.remove(int) rather than remove(Object).
		for (int i = objectsToRemove.size() - 1; i >= 0; i--) {
			obs.remove(objectsToRemove.get(i).intValue());
		}

		return obs;
	}

	/**
	 * An empty type list means the default table sources, while null means an empty array, which
	 * matches declared objects of any type. Each result carrying a SYNONYM_NAME property is
	 * replaced by a copy of the first object found under the target name, tagged with ALIAS_NAME
	 * set to the synonym's name; when the target is not found, the synonym itself stays.
	 * Replacements are not checked for further synonyms.
	 */
	public List<SQLObject> getObjectFromName(IServerContext serverContext,
											 DatabaseContext context,
											 String name,
											 ParsingContext parsingContext,
											 Optional<ISQLColumnTableListener> listener,
											 SQLObjectType... types) {
		if (types != null && types.length == 0) {
			types = DEFAULT_TABLE_SOURCES;
		}

		if (types == null) {
			types = new SQLObjectType[0];
		}

		List<SQLObject> ob = getTableSourceFromNameInternal(serverContext, context, name, parsingContext, listener, types);
		for (int i = 0; i < ob.size(); i++) {
			SQLObject sox = ob.get(i);
			if (sox.getCustomProperties() != null) {
				String alias = (String) sox.getCustomProperties().get("SYNONYM_NAME");
				if (alias != null) {
					List<SQLObject> lox = getTableSourceFromNameInternal(serverContext, context, alias, parsingContext, listener, types);
					if (lox != null && lox.size() > 0) {
						SQLObject resolved = new SQLObject(lox.get(0));
						if (resolved.getCustomProperties() == null) {
							resolved.setCustomProperties(new HashMap<>());
						}
						resolved.getCustomProperties().put("ALIAS_NAME", sox.getName());
						ob.set(i, resolved);
					}
				}
			}
		}
		return ob;

	}

	/**
	 * Combines catalog results, using the listener's context callback when there is one, with
	 * declared tables (when TABLE is requested or no filter is given) and with declared objects of
	 * a requested type, appending all to the list the server context returned.
	 */
	private List<SQLObject> getTableSourceFromNameInternal(IServerContext serverContext,
														   DatabaseContext context,
														   String name,
														   ParsingContext parsingContext,
														   Optional<ISQLColumnTableListener> listener,
														   SQLObjectType... objectTypes) {
		List<SQLObject> la;
		la = serverContext.getByName(name, context,
				listener.flatMap(ISQLColumnTableListener::getCallbackForContext), objectTypes);

		if (objectTypes.length == 0 || ListUtils.in(SQLObjectType.TABLE, objectTypes)) {
			for (SQLObject declares : parsingContext.getDeclareTables()) {
				if (context.isSameIdentifier(name, declares)) {
					la.add(declares);
				}
			}
		}

		for (SQLObject rest : parsingContext.getDeclareObjects()) {
			if (context.isSameIdentifier(name, rest) &&
					(objectTypes.length == 0 || rest.ofType(objectTypes))) {
				la.add(rest);
			}
		}

		return la;
	}

}
