/*
 * Mutable node describing one SELECT while a query is analyzed. It holds paired from/to positions
 * of the select, where, group-by, having and order-by lists, its parse context, its select-list
 * columns and source column aliases, and those clauses as transformed expressions. Nested sources
 * are attached with addFrom, which links each child to this parent and to the previous sibling.
 * Union branches are attached with addUnion, which lifts a branch's ORDER BY onto this holder.
 * Most fields are package-private so code in this package can fill them directly, and printHolder
 * dumps the tree to standard output.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.OrderByClauseExpression;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.select.source.ColumnAlias;
import com.torvirix.filerunner.sql.transform.select.source.Source;
import com.torvirix.filerunner.sql.transform.select.source.join.JoinExpression;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Holder för kolumner, källor och satser i en select.
 */
public class SelectColumnsHolder {

	/**
	 * Each From/To pair gives the start and end positions of one clause; they are set by package
	 * code and only read here.
	 */
	int selectListFrom;
	int selectListTo;

	int whereListFrom;
	int whereListTo;

	int groupListFrom;
	int groupListTo;

	int havingListFrom;
	int havingListTo;

	int orderByListFrom;
	int orderByListTo;

	ParserRuleContext context;

	JoinExpression join;

    /**
     * Set by addFrom; prev can also be set through setPrev.
     */
    private SelectColumnsHolder parent;
	private SelectColumnsHolder prev;

	/**
	 * Select-list columns; getCols returns this live list, not a copy.
	 */
	List<SelectColumn> cols = new ArrayList<>();
	private final List<SelectColumnsHolder> froms = new ArrayList<>();

	/**
	 * Column aliases declared on the source itself.
	 */
	List<ColumnAlias> tableSourceColumnAliases = new ArrayList<>();
	String name;
	String alias;
	String fullName;

	Source source;

	private boolean cte;

    private SearchConditionNot having;

    private SearchConditionNot where;

    private List<Expression> groupBy;

    private OrderByClauseExpression orderBy;

	private final List<SelectColumnsHolder> unions = new ArrayList<>();

    private boolean comesFromSubquery;

	public List<SelectColumnsHolder> getFroms() {
		return froms;
	}

	public List<SelectColumn> getCols() {
		return cols;
	}

	/**
	 * Wraps each named source alias and each select-list column in a ColumnFrom that points back
	 * at holder, skipping aliases whose name is null. Without source aliases, all entries go into
	 * the caller's list and the returned list stays empty.
	 */
	public static List<ColumnFrom> getColumns(SelectColumnsHolder holder, List<ColumnFrom> cols) {
		List<ColumnFrom> cols2 = new ArrayList<>();

		if (holder.tableSourceColumnAliases.size() > 0) {
			for (ColumnAlias x: holder.tableSourceColumnAliases) {
				if (x.getName() == null) {
					continue;
				}
				
				ColumnFrom cf = new ColumnFrom();
				cf.setColumn(new SelectColumn(x.getName()));
				cf.holder = holder;
				cols.add(cf);
			}
			// From here on, additions go to the fresh list that is returned, while the alias
			// entries above went into the caller's list.
			cols = cols2;
		}

		for (SelectColumn sl : holder.getCols()) {
			ColumnFrom cf = new ColumnFrom();
			cf.setColumn(sl);
			cf.holder = holder;
			cols.add(cf);
		}

		return cols2;
	}

	public String getName() {
		return name;
	}

	/**
	 * A new child's prev is set only when earlier children exist. After adding A, B and C, C.prev
	 * is B and B.prev is A, while A keeps any prev it already had.
	 */
	public void addFrom(SelectColumnsHolder holder) {
		froms.add(holder);
		if (froms.size() > 1) {
			holder.prev = froms.get(froms.size() - 2);
		}
        holder.parent = this;
	}

	public String getAlias() {
		return alias;
	}

	public int getSelectListFrom() {
		return selectListFrom;
	}

	public int getSelectListTo() {
		return selectListTo;
	}

	public int getWhereListFrom() {
		return whereListFrom;
	}

	public int getWhereListTo() {
		return whereListTo;
	}

	public int getGroupListFrom() {
		return groupListFrom;
	}

	public int getGroupListTo() {
		return groupListTo;
	}

	public int getOrderByListFrom() {
		return orderByListFrom;
	}

	public int getOrderByListTo() {
		return orderByListTo;
	}

	public int getHavingListTo() {
		return havingListTo;
	}

	public int getHavingListFrom() {
		return havingListFrom;
	}

	public void printHolder() {
		printHolder(this, 1);
	}

	public static void printHolder(SelectColumnsHolder holder) {
		printHolder(holder, 1);
	}

	/**
	 * Indents by level plus one pairs of spaces, so the top level starts at four spaces. Child
	 * lists are printed through their toString before each child recurses on its own line.
	 */
	private static void printHolder(SelectColumnsHolder holder, int level) {
		System.out.print(StringUtils.repeat("  ", level + 1));
		if (holder == null) {
			System.out.println("NULL");
			return;
		}
		System.out.print(holder.getFroms() + ", " + holder.getName() + ", AS " + holder.getAlias() + ", ");
		if (holder.getContext() != null) {
			System.out.print(holder.getContext().start);
			System.out.print(" - ");
			System.out.print(holder.getContext().stop);
		}
		System.out.println();

		for (SelectColumnsHolder h : holder.getFroms()) {
			printHolder(h, level + 1);
		}
	}

	public void setPrev(SelectColumnsHolder holder) {
		prev = holder;
	}

    public List<ColumnAlias> getTableSourceColumnAliases() {
        return tableSourceColumnAliases;
    }

	public String getFullName() {
		return fullName;
	}

	public ParserRuleContext getContext() {
		return context;
	}

	public void setContext(ParserRuleContext context) {
		this.context = context;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

    public SelectColumnsHolder getParent() {
        return parent;
    }

    public SelectColumnsHolder getPrev() {
        return prev;
    }

    public JoinExpression getJoin() {
        return join;
    }

	@Override
	public String toString() {
		// Prefixes CTEs with their name and appends Object's identity string, so distinct holders
		// print differently.
		return (cte ? "CTE: " + getName() : "") + "{" + source + "}, " + super.toString();
	}

	public void setCTE(boolean b) {
		cte = b;
	}

	public boolean isCTE() {
		return cte;
	}

	public SearchConditionNot getHaving() {
		return having;
	}

	public void setHaving(SearchConditionNot having) {
		this.having = having;
	}

	public SearchConditionNot getWhere() {
		return where;
	}

	public void setWhere(SearchConditionNot where) {
		this.where = where;
	}

	public List<Expression> getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(List<Expression> groupBy) {
		this.groupBy = groupBy;
	}

	public OrderByClauseExpression getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(OrderByClauseExpression orderBy) {
		this.orderBy = orderBy;
	}

    public void addUnion(SelectColumnsHolder holder) {
        unions.add(holder);
        // Hantera order by - flytta upp ordern uppåt i kedjan / vänster - höger
        if (holder.getOrderBy() != null) {
            // A branch's ORDER BY replaces this holder's and is cleared on the branch, so the last
            // added branch that carries one wins.
            orderBy = holder.getOrderBy();
            holder.orderBy = null;
        } else if (orderBy != null) {
            
        }
	}

	public List<SelectColumnsHolder> getUnions() {
		return unions;
	}

    public void setComesFromSubquery(boolean comesFromSubquery) {
        this.comesFromSubquery = comesFromSubquery;
    }

    public boolean isComesFromSubquery() {
        return comesFromSubquery;
    }
    
}
