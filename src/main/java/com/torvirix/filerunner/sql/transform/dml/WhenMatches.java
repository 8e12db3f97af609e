/*
 * Turns one WHEN clause of a MERGE statement into a model: which of the three WHEN forms it is,
 * its optional extra search condition, and the DELETE, UPDATE or INSERT action it carries. The
 * constructor does all the work. It picks the first alternative present in the parse context,
 * fills at most one of the three action fields, and records in action which one it filled. The
 * getters only expose that result, and any of them may return null.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;

public class WhenMatches extends BaseExpression {
	/**
	 * Set to UNKNOWN only when the context holds none of the three alternatives; innerContext and
	 * condition are then null as well.
	 */
	private final MergeWhen mergeType;
	private final SearchConditionNot condition;
	private final ParserRuleContext innerContext;
	private MergeInsert mergeInsert;
	private MergeDelete mergedelete;
	private MergeUpdate mergeUpdate;
	/**
	 * Names which of mergeInsert, mergedelete or mergeUpdate is non-null. It stays null when the
	 * clause carries no action, so check it before using those getters.
	 */
	private MergeAction action;

	public enum MergeAction {
		DELETE, INSERT, UPDATE
	}

	public enum MergeWhen {
		WHEN_MATCHES, WHEN_NOT_MATCHES_SOURCE, WHEN_NOT_MATCHES_TARGET, UNKNOWN
	}

	public WhenMatches(TSqlParser.When_matchesContext pt) {
		super(pt);
		TSqlParser.When_matchContext		wm		= pt.when_match();
		TSqlParser.When_not_match_sourceContext	wnms	= pt.when_not_match_source();
		TSqlParser.When_not_match_targetContext	wnmt	= pt.when_not_match_target();
		TSqlParser.Search_conditionContext cond = null;

		// The alternatives are tested in this order, so the matched form wins if more than one
		// were present.
		if (wm != null) {
			this.mergeType	= MergeWhen.WHEN_MATCHES;
			cond		= wm.search_condition();
			innerContext	= wm;
			setMergeMatched(wm.merge_matched());
		} else if (wnms != null) {
			this.mergeType	= MergeWhen.WHEN_NOT_MATCHES_SOURCE;
			cond		= wnms.search_condition();
			innerContext	= wnms;
			setMergeMatched(wnms.merge_matched());
		} else if (wnmt != null) {
			this.mergeType	= MergeWhen.WHEN_NOT_MATCHES_TARGET;
			cond		= wnmt.search_condition();
			innerContext	= wnmt;
			TSqlParser.Merge_not_matchedContext mm = wnmt.merge_not_matched();
			if (mm != null) {
				this.mergeInsert	= new MergeInsert(mm);
				this.action		= MergeAction.INSERT;
			}
		} else {
			this.mergeType	= MergeWhen.UNKNOWN;
			this.innerContext = null;
		}
		if (cond != null) {
			// The cast requires SearchConditionVisitor to return a SearchConditionNot for a search
			// condition; any other result type throws ClassCastException.
			condition = (SearchConditionNot) cond.accept(new SearchConditionVisitor());
		} else {
			condition = null;
		}
	}

	private void setMergeMatched(TSqlParser.Merge_matchedContext mm) {
		if (mm == null) {
			return;
		}
		// DELETE is checked before UPDATE. A merge_matched with neither leaves action null.
		if (mm.DELETE() != null) {
			this.mergedelete	= new MergeDelete(mm.DELETE());
			this.action		= MergeAction.DELETE;
		} else if (mm.UPDATE() != null) {
			this.mergeUpdate	= new MergeUpdate(mm.UPDATE(), mm.SET(), mm.update_element_merge);
			this.action		= MergeAction.UPDATE;
		}
	}

	public ParserRuleContext getInnerContext() {
		return innerContext;
	}

	public SearchConditionNot getCondition() {
		return condition;
	}

	public MergeWhen getMergeType() {
		return mergeType;
	}

	public MergeDelete getMergedelete() {
		return mergedelete;
	}

	public MergeInsert getMergeInsert() {
		return mergeInsert;
	}

	public MergeUpdate getMergeUpdate() {
		return mergeUpdate;
	}

	public MergeAction getAction() {
		return action;
	}

}
