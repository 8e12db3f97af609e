/*
 * Gathers the parts of one SELECT query as converted objects: columns, FROM, WHERE, GROUP BY,
 * HAVING, TOP, INTO, ORDER BY, OPTION, set operators, WITH and keyword tokens. A visitor creates
 * it with a parse context and then calls the setters. Most setters ignore null input, so an absent
 * clause leaves its field null, while the list fields start empty. WHERE and HAVING also keep
 * their raw Search_conditionContext beside the converted condition. setFullContext widens the
 * context when the query is a standalone statement.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.OrderByClauseExpression;
import com.torvirix.filerunner.sql.transform.expression.OrderByClauseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.torvirix.filerunner.sql.transform.select.source.Table;
import com.torvirix.filerunner.sql.transform.select.source.TableSources;
import com.siggemannen.sql.antler.TSqlParser.*;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class SelectQuery extends RootExpression implements Clause {

  /**
   * Set by setWith. It stays null when the statement has no WITH clause.
   */
  private WithCTE cte;
  private boolean all;
  private boolean distinct;
  private Top top;
  /**
   * The keyword tokens are filled only through their setters; nothing in this class derives them
   * from the context.
   */
  private Token selectToken;
  private Token fromToken;
  private Token intoToken;
  private Token whereToken;
  private Token groupToken;

  private Token havingToken;
  /**
   * The raw select-list nodes, index-aligned with columns. They stay null until setColumns
   * receives a non-empty list.
   */
  private List<Select_list_elemContext> elements;
  /**
   * Not final because setColumns replaces the whole list. It starts empty.
   */
  private List<SelectColumn> columns = new ArrayList<>();
  private final List<AssignVariable> assignments = new ArrayList<>();
  private SearchConditionNot having;
  private SearchConditionNot where;
  private Table into;
  private boolean groupByAll;
  /**
   * Filled by setGroupByItems, which skips items that have no expression.
   */
  private final List<Expression> groupByItems = new ArrayList<>();

  private final List<UnionExpression> unionExpressions = new ArrayList<>();

  private OrderByClauseExpression orderBy;
  private Options options;
  private TableSources from;

  /**
   * Holds a Query_specificationContext or a Query_expressionContext from construction, or a
   * Select_statement_standaloneContext after setFullContext.
   */
  private ParserRuleContext context;
  private Search_conditionContext whereContext;
  private Search_conditionContext havingContext;

  public SelectQuery(Query_specificationContext ctx) {
    context = ctx;
  }

  /**
   * SelectStatementVisitor calls this after building the inner query, so getContext then covers
   * the whole statement including its WITH clause.
   */
  public void setFullContext(Select_statement_standaloneContext ctx) {
    context = ctx;
  }

  public SelectQuery(Query_expressionContext ctx) {
    context = ctx;
  }

  public boolean isAll() {
    return all;
  }

  public void setAll(boolean all) {
    this.all = all;
  }

  /**
   * A one-way flag; no method clears it.
   */
  public void setGroupByAll() {
    groupByAll = true;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  /**
   * The visitor result is cast to SearchConditionNot, so it must be that type or a
   * ClassCastException follows. A null argument leaves both having and havingContext unchanged.
   */
  public void setHaving(Search_conditionContext having) {
    if (having != null) {
      this.having = (SearchConditionNot) having.accept(new SearchConditionVisitor());
      havingContext = having;
    }
  }

  public void setFrom(Table_sourcesContext from) {
    if (from != null) {
      this.from = new TableSources(from);
    }
  }

  public TableSources getFrom() {
    return from;
  }

  /**
   * Appends, so repeated calls accumulate items. Items without an expression node are skipped, and
   * a null list adds nothing.
   */
  public void setGroupByItems(List<Group_by_itemContext> groupByItems) {
    if (groupByItems != null) {
      for (Group_by_itemContext gx : groupByItems) {
        ExpressionContext ex = gx.expression();
        if (ex != null) {
          this.groupByItems.add(ex.accept(new ExpressionVisitor()));
        }
      }
    }
  }

  /**
   * Same contract as setHaving: the visitor result is cast, and null input changes nothing.
   */
  public void setWhere(Search_conditionContext where) {
    if (where != null) {
      this.where = (SearchConditionNot) where.accept(new SearchConditionVisitor());
      whereContext = where;
    }
  }

  public SearchConditionNot getWhere() {
    return where;
  }

  public void setOptions(Option_clauseContext clause) {
    if (clause != null) {
      options = new Options(clause);
    }
  }

  public void setInto(Table_nameContext into) {
    if (into != null) {
      this.into = new Table(into);
    }
  }

  public Top getTop() {
    return top;
  }

  public void setTop(Top_clauseContext top) {
    if (top != null) {
      this.top = new Top(top);
    }
  }

  /**
   * A null or empty list leaves columns and elements as they were. Otherwise both are replaced
   * together, so columns.get(i) is built from elements.get(i).
   */
  public void setColumns(List<Select_list_elemContext> elements) {
    if (elements != null && elements.size() > 0) {
      columns = parseElements(elements);
      this.elements = elements;
    }
  }

  /**
   * The list must be non-null because it is iterated directly. Each entry is appended as an
   * AssignVariable in order.
   */
  public void setAssignments(List<Variable_assignmentContext> assignments) {
    for (Variable_assignmentContext assignment : assignments) {
      this.assignments.add(new AssignVariable(assignment));
    }
  }

  public void setOrderBy(Order_by_clauseContext orderBy) {
    if (orderBy != null) {
      this.orderBy = (OrderByClauseExpression) orderBy.accept(new OrderByClauseExpressionVisitor());
    }
  }

  public OrderByClauseExpression getOrderBy() {
    return orderBy;
  }

  /**
   * Each element is visited by a fresh SelectListElementVisitor and the result is cast to
   * SelectColumn, keeping the source order.
   */
  private List<SelectColumn> parseElements(List<Select_list_elemContext> selectElements) {
    List<SelectColumn> cols = new ArrayList<>();

    for (Select_list_elemContext el : selectElements) {
      cols.add((SelectColumn) el.accept(new SelectListElementVisitor()));
    }

    return cols;
  }

  @Override
  public String toString() {
    // Omits GROUP BY, HAVING, INTO and set operators. Example: with no flags, no TOP, columns a
    // and b AS x and no FROM, the result is "SELECT  [a, b AS x]\n", with two spaces and the
    // list's bracketed form.
    return new StringBuilder("SELECT ")
        .append(all ? "ALL " : "")
        .append(distinct ? "DISTINCT " : "")
        .append(top != null ? top : "")
        .append(" ")
        .append(columns)
        .append("\n")
        .append(from != null ? "FROM " + from : "")
        .append(where != null ? " WHERE " + where : "")
        .append(orderBy != null ? " ORDER BY " + orderBy : "")
        .toString();
  }

  /**
   * Appends one UnionExpression per set-operator node in source order. A null list adds nothing.
   */
  public void setUnions(List<Sql_unionContext> unions) {
    if (unions != null) {
      for (Sql_unionContext cx : unions) {
        unionExpressions.add(new UnionExpression(cx));
      }
    }
  }

  public void setWith(With_expressionContext with_expression) {
    if (with_expression != null) {
      cte = new WithCTE(with_expression);
    }
  }

  public WithCTE getCte() {
    return cte;
  }

  public SearchConditionNot getHaving() {
    return having;
  }

  public Table getInto() {
    return into;
  }

  public boolean isGroupByAll() {
    return groupByAll;
  }

  public Options getOptions() {
    return options;
  }

  @Override
  public ParserRuleContext getContext() {
    return context;
  }

  public List<Select_list_elemContext> getElements() {
    return elements;
  }

  public List<SelectColumn> getColumns() {
    return columns;
  }

  public final Token getSelectToken() {
    return selectToken;
  }

  public final void setSelectToken(Token selectToken) {
    this.selectToken = selectToken;
  }

  public final Token getFromToken() {
    return fromToken;
  }

  public final void setFromToken(Token fromToken) {
    this.fromToken = fromToken;
  }

  public final Token getIntoToken() {
    return intoToken;
  }

  public final void setIntoToken(Token intoToken) {
    this.intoToken = intoToken;
  }

  public final Token getWhereToken() {
    return whereToken;
  }

  public final void setWhereToken(Token whereToken) {
    this.whereToken = whereToken;
  }

  public final Token getGroupToken() {
    return groupToken;
  }

  public final void setGroupToken(Token groupToken) {
    this.groupToken = groupToken;
  }

  public final Token getHavingToken() {
    return havingToken;
  }

  public final void setHavingToken(Token havingToken) {
    this.havingToken = havingToken;
  }

  public Search_conditionContext getWhereContext() {
    return whereContext;
  }

  public Search_conditionContext getHavingContext() {
    return havingContext;
  }

  public List<UnionExpression> getUnionExpressions() {
    return unionExpressions;
  }

  public List<Expression> getGroupByItems() {
    return groupByItems;
  }

  public List<AssignVariable> getAssignments() {
    return assignments;
  }
}
