/*
 * Turns a table source parse node into one base Source plus a flat list of join parts. The
 * constructor walks the nested table_source_item_joined nodes down to the innermost one and takes
 * that node's table_source_item as the base. It then collects join_part nodes from every level,
 * wrapping each in a JoinPart that gets this object as parent. The second constructor wraps a
 * ready-built Source and leaves the join list empty.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;

public class TableSource extends BaseExpression {
	/**
	 * Filled by the parse constructor, and callers can append to it later through getJoins, which
	 * returns this same list.
	 */
	private final List<JoinPart> joins = new ArrayList<JoinPart>();
	private final Source tableSourceItem;
	
	public TableSource(TSqlParser.Table_sourceContext pt) {
		super(pt);
		
	    TSqlParser.Table_source_item_joinedContext table_source_item_joined = pt.table_source_item_joined();
	    TSqlParser.Table_source_item_joinedContext lastTable_source_item_joined = table_source_item_joined;
	    TSqlParser.Table_source_item_joinedContext table_source_item_final = null;
	    List<TSqlParser.Table_source_item_joinedContext> chain = new ArrayList<TSqlParser.Table_source_item_joinedContext>();
	    while (table_source_item_joined != null) {
	    	table_source_item_final = table_source_item_joined;
	    	chain.add(0, table_source_item_joined);
	        table_source_item_joined = table_source_item_joined.table_source_item_joined();
	    }
	    
	    // When pt has no table_source_item_joined, the base Source is null and the join list stays
	    // empty.
	    if (table_source_item_final != null) {
		    TSqlParser.Table_source_itemContext table_source_item = table_source_item_final.table_source_item();
		    if (table_source_item != null) {
		        this.tableSourceItem = new Source(table_source_item);
		    } else {
		        this.tableSourceItem = null;
		    }
	
	        
		    // The innermost node's joins go in first, followed by each enclosing level's out to the outermost node's.
		    for (TSqlParser.Join_partContext part : table_source_item_final.joins) {
				this.joins.add(new JoinPart(part, this));
		    }
		    for (int i = 1; i < chain.size() - 1; i++) {
			    for (TSqlParser.Join_partContext part : chain.get(i).joins) {
					this.joins.add(new JoinPart(part, this));
			    }
		    }
		    // With a single level, the outermost node is the innermost one, and its joins were
		    // already added above.
		    if (lastTable_source_item_joined != table_source_item_final) {
			    for (TSqlParser.Join_partContext part : lastTable_source_item_joined.joins) {
					this.joins.add(new JoinPart(part, this));
			    }
		    }

	    } else {
	        this.tableSourceItem = null;
	    }
	}
	
	public TableSource(ParseTree pt, Source item) {
		super(pt);
		this.tableSourceItem = item;
	}

	public Source getTableSourceItem() {
		return tableSourceItem;
	}

	public List<JoinPart> getJoins() {
		return joins;
	}
	
	public String toString() {
		return tableSourceItem.toString() + " " + joins;
	}
}
