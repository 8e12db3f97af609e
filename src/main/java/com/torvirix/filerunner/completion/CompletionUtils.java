/*
 * Shared helpers for SQL completion: icons per object type, a filter for objects that can be
 * selected from, and queries on an ANTLR parse tree. getTokenAtPosition drives a TokenFinder over
 * a subtree and treats its FinishedWalkingException as a normal early stop. isInExpression and
 * getContextEndIndex read rule contexts such as the one the finder returns.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectFilter;
import com.torvirix.filerunner.completion.domain.TextToken;
import com.torvirix.filerunner.view.IconUtils;
import com.siggemannen.core.ListUtils;

import java.util.function.Predicate;

import javax.swing.ImageIcon;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class CompletionUtils {

	final static String TABLE_NAME = "table.png";
	final static String VARIABLE_NAME = "variable.png";
	final static String PARAMETER_NAME = "param.png";
	final static String PROCEDURE_NAME = "procedure.png";
	final static String FUNCTION_NAME = "function.png";
	final static String VIEW_NAME = "view.png";
	final static String COLUMN_NAME = "column.png";
	final static String DATABASE_NAME = "data.png";
	final static String KEY_NAME = "key.png";
	final static String TRIGGER_NAME = "trigger.png";

	/**
	 * Icons are loaded once, when the class is first initialised, and shared by every caller.
	 */
	public final static ImageIcon TABLE_ICON = IconUtils.getSmallIcon(TABLE_NAME);
	public final static ImageIcon COLUMN_ICON = IconUtils.getSmallIcon(COLUMN_NAME);
	public final static ImageIcon DATABASE_ICON = IconUtils.getSmallIcon(DATABASE_NAME);
	public final static ImageIcon VIEW_ICON = IconUtils.getSmallIcon(VIEW_NAME);
	public final static ImageIcon FUNCTION_ICON = IconUtils.getSmallIcon(FUNCTION_NAME);
	public final static ImageIcon PROCEDURE_ICON = IconUtils.getSmallIcon(PROCEDURE_NAME);
	public final static ImageIcon VARIABLE_ICON = IconUtils.getSmallIcon(VARIABLE_NAME);
	public final static ImageIcon PARAMETER_ICON = IconUtils.getSmallIcon(PARAMETER_NAME);
	public final static ImageIcon KEY_ICON = IconUtils.getSmallIcon(KEY_NAME);
	public final static ImageIcon TRIGGER_ICON = IconUtils.getSmallIcon(TRIGGER_NAME);

	/**
	 * Accepts an object when any one of the table, table-function or view filters accepts it.
	 */
	public final static Predicate<SQLObject> SELECTABLE_PREDICATE = SQLObjectFilter.ofTables().
																	or(SQLObjectFilter.ofTableFunctions()).
																	or(SQLObjectFilter.ofViews());
	
	/**
	 * Climbs from the context through its parents and returns true as soon as one has a rule index
	 * among rules. It returns false once it passes the root or when started on null. Example: an
	 * id context nested inside a rule listed in rules gives true.
	 */
	public static  boolean isInExpression(ParserRuleContext  context, Integer... rules) {
		if (context == null) {
			return false;
		}
		
		if (ListUtils.in(context.getRuleIndex(), rules)) {
			return true;
		}
		
		return isInExpression(context.getParent(), rules);
	}
	
	/**
	 * The stop token's stop index is the inclusive character offset of the context's last
	 * character. With no context or no stop token, the caller's default comes back.
	 */
	public static  int getContextEndIndex(ParserRuleContext  context, int defaultIfMissing) {
		if ( context != null && context.getStop() != null) {
			return context.getStop().getStopIndex();
		}	
		return defaultIfMissing;
	}
	
	/**
	 * Comparison ignores case, so a token "select" matches "SELECT". With no candidates the result
	 * is false.
	 */
	public static boolean tokenMatches(TextToken t, String... texts) {
		for (String candidate : texts) {
			if (t.getText().equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		return false;
	}

	public static TokenFinder getTokenAtPosition(ParserRuleContext context, int position) {
		// Single-caret form: start and end are both the position.
		return getTokenAtPosition(context, position, position);
	}
	
	public static TokenFinder getTokenAtPosition(ParserRuleContext context, int start, int end) {
		TokenFinder finder = new TokenFinder(start, end);
		ParseTreeWalker walker = new ParseTreeWalker();
		// The finder throws FinishedWalkingException once it has found its token or passed the
		// position, cutting the walk short. Catching it here turns that into a normal return with
		// the finder's state filled in.
		try {
			walker.walk(finder, context);
		} catch (FinishedWalkingException e) {
			// OK, we can stop
		}
		return finder;
	}
	
	/**
	 * Types with no case here return null, so callers must cope with an object that has no icon.
	 */
	public static ImageIcon getIconForType(SQLObject obj) {
		switch (obj.getSQLType()) {
		case STORED_PROCEDURE:
			return PROCEDURE_ICON;
		case INLINE_TABLE_FUNCTION:
		case TABLE_FUNCTION:
		case SCALAR_FUNCTION:
			return FUNCTION_ICON;
		case TABLE:
			return TABLE_ICON;
		case VIEW:
			return VIEW_ICON;
		case DATABASE:
			return DATABASE_ICON;
		case TRIGGER:
			return TRIGGER_ICON;
		default:
			break;
		}
		return null;
	}
}
