/*
 * Swaps the list element under the caret with its neighbour in the same list. The supported lists
 * are select columns, insert columns, declared variables, procedure or function parameters, exec
 * arguments, expressions, group-by items, order-by expressions and table constraints. move finds
 * the token at the caret in the current tab's parse tree and walks up its ancestors to pick an
 * element rule whose matching container rule lies above it. The partner is the child two positions
 * away in the element's direct parent. Both texts are exchanged inside one atomic edit.
 */
package com.torvirix.filerunner.commands;

import com.torvirix.filerunner.completion.CompletionUtils;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.completion.TokenFinder;
import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.view.IEditorManager;
import com.siggemannen.core.Tuple;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class AShiftElementAction {
	protected final IEditorManager manager;
	protected final Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap;
	/**
	 * True swaps with the following element; false swaps with the preceding one.
	 */
	private final boolean forward;
	
	AShiftElementAction(IEditorManager manager,Map<RSyntaxTextArea,Tuple<List<AutoCompletion>,DBCompletion>> completionMap,boolean forward) {
		this.manager = manager;
		this.completionMap = completionMap;
		this.forward=forward;
	}
	/**
	 * Scratch state for one pair during a single search: the element found, that element's direct
	 * parent and the container above it.
	 */
	class RuleTriple{
		ParserRuleContext  childRule=null,secondRule=null,immediateParentRule=null,parentRule=null;
	}
	protected void move(){
		RSyntaxTextArea currentTextArea=manager.getCurrentTab();
		DBCompletion provider = this.completionMap.get(currentTextArea).second();
		SQLFile file=provider.getParseTree();
		if (file==null)
			return;
		// The selection is passed as ordered start and end, because the mark can lie before or
		// after the dot.
		TokenFinder tokenFinder = CompletionUtils.getTokenAtPosition(file.getContext(),Math.min(currentTextArea.getCaret().getDot(),currentTextArea.getCaret().getMark()),Math.max(currentTextArea.getCaret().getDot(),currentTextArea.getCaret().getMark()));
		if (tokenFinder==null||tokenFinder.getRule()==null)
			return;
		// Built fresh on each call, so matches from an earlier run never carry over.
		Map<RuleSubRulePair,RuleTriple> rulemap=new HashMap<>();
		
		// container rule, element rule and the two token types used for each kind of list
		RuleSubRulePair p1,p2,p3,p4,p5,p6,p7,p8,p9,p10;
		p1= new RuleSubRulePair(TSqlParser.Select_listContext.class, TSqlParser.Select_list_elemContext.class,TSqlParser.RULE_select_list,TSqlParser.RULE_select_list_elem);
		p2= new RuleSubRulePair(TSqlParser.Insert_column_name_listContext.class, TSqlParser.Insert_column_idContext.class,TSqlParser.RULE_insert_column_name_list,TSqlParser.RULE_insert_column_id);
		p3= new RuleSubRulePair(TSqlParser.Declare_statementContext.class, TSqlParser.Declare_localContext.class,TSqlParser.RULE_declare_statement,TSqlParser.RULE_declare_local);
		p4= new RuleSubRulePair(TSqlParser.Create_or_alter_procedureContext.class, TSqlParser.Procedure_paramContext.class,TSqlParser.RULE_create_or_alter_procedure,TSqlParser.RULE_procedure_param);
		p5= new RuleSubRulePair(TSqlParser.Create_or_alter_functionContext.class, TSqlParser.Procedure_paramContext.class,TSqlParser.RULE_create_or_alter_function,TSqlParser.RULE_procedure_param);
		p6= new RuleSubRulePair(TSqlParser.Execute_statement_argContext.class, TSqlParser.Execute_statement_arg_named_or_unnamedContext.class,TSqlParser.RULE_execute_statement_arg,TSqlParser.RULE_execute_statement_arg_named_or_unnamed);
		p7= new RuleSubRulePair(TSqlParser.Expression_listContext.class, TSqlParser.ExpressionContext.class,TSqlParser.RULE_expression_list,TSqlParser.RULE_expression);
		// Group-by items are matched against query_specification as their container rather than
		// against a separate group-by rule.
		p8= new RuleSubRulePair(TSqlParser.Query_specificationContext.class, TSqlParser.Group_by_itemContext.class,TSqlParser.RULE_query_specification,TSqlParser.RULE_group_by_item);
		p9= new RuleSubRulePair(TSqlParser.Order_by_clauseContext.class, TSqlParser.Order_by_expressionContext.class,TSqlParser.RULE_order_by_clause,TSqlParser.RULE_order_by_expression);
		p10= new RuleSubRulePair(TSqlParser.Column_def_table_constraintsContext.class, TSqlParser.Column_def_table_constraintContext.class,TSqlParser.RULE_column_def_table_constraints,TSqlParser.RULE_column_def_table_constraint);
		
		rulemap.put(p1, new RuleTriple());
		rulemap.put(p2, new RuleTriple());
		rulemap.put(p3, new RuleTriple());
		rulemap.put(p4, new RuleTriple());
		rulemap.put(p5, new RuleTriple());
		rulemap.put(p6, new RuleTriple());
		rulemap.put(p7, new RuleTriple());
		rulemap.put(p8, new RuleTriple());
		rulemap.put(p9, new RuleTriple());
		rulemap.put(p10, new RuleTriple());
		
		ParserRuleContext rule = tokenFinder.getRule();
		RuleTriple rpFinal=null;
		// Walks from the innermost rule at the caret up to the root. For each pair, the first
		// ancestor of the element class is recorded with its parent, and a later ancestor of the
		// container class completes that pair and ends the walk. The else-if means one node cannot
		// both record and complete the same pair. Example: with the caret on b in SELECT a, b, the
		// walk records the select_list_elem for p1 and stops at the enclosing select_list. p4 and
		// p5 share the parameter class, so both record the same parameter, and whichever container
		// is met first decides.
		while (rule!=null && rpFinal==null){
			for (RuleSubRulePair rp:rulemap.keySet()){
				if (rulemap.get(rp).childRule==null){
					if (rule.getClass()==rp.getSubRuleClass()){
						rulemap.get(rp).childRule=rule;
						rulemap.get(rp).immediateParentRule=rule.getParent();
					}
				}
				else if (rulemap.get(rp).parentRule==null && rule.getClass()==rp.getRuleClass()){
					rulemap.get(rp).parentRule=rule;
					rpFinal=rulemap.get(rp);
					break;
				}
			}
			rule = rule.getParent();
		}
		
		// When the caret is not inside any listed element and container, nothing is changed.
		if (rpFinal==null)
			return;
		
		ParserRuleContext childRule =  rpFinal.childRule;
		ParserRuleContext parentRule =  rpFinal.parentRule;
		ParserRuleContext immediateParentRule =  rpFinal.immediateParentRule;
		ParserRuleContext second =  rpFinal.secondRule;
		int ruleIndex=-1;
		// Identity comparison finds the element's index among its parent's children. The partner
		// must be a sibling under the same parent node, not merely under the container.
		for (int i=0;i<immediateParentRule.getChildCount();i++){
			ParseTree child = immediateParentRule.getChild(i);
			if (child == childRule){
				ruleIndex=i;
				break;
			}
		}
		if (ruleIndex>=0) {
			// neighbouring elements are separated by one token, hence the step of two
			int ruleNew=ruleIndex+(forward?2:-2);
			// Example: children a , b , c sit at indexes 0 to 4. With b at 2, forward gives 4 (c)
			// and backward gives 0 (a). The first element has no partner backward and the last has
			// none forward, so nothing changes.
			if (ruleNew < immediateParentRule.getChildCount() && ruleNew>=0){
				ParseTree sibling = immediateParentRule.getChild(ruleNew);
				// The class check stops a swap with a different kind of child that happens to sit
				// two positions away.
				if (sibling.getClass()==childRule.getClass())
					second=(ParserRuleContext) sibling;
			}
		}
		if (second!=null){
		
			try {
				// Grouping both replacements lets them be undone as one step.
				currentTextArea.beginAtomicEdit();
				// Both texts are taken before either range is replaced, because the parse tree's
				// offsets describe the text before editing.
				String childText = ClauseUtility.getTokenLoad(childRule,childRule.getStart().getStartIndex(),childRule.getStop().getStopIndex());
				String secondText = ClauseUtility.getTokenLoad(second,second.getStart().getStartIndex(),second.getStop().getStopIndex());
				// i is the distance from the element's start to tokenFinder's position. It is
				// reapplied at the partner's start so the caret follows the moved text.
				int i=tokenFinder.getPosition()-childRule.getStart().getStartIndex();
				// The later range is always replaced first, so the earlier range's offsets are
				// still valid when it is replaced.
				if (second.start.getStartIndex() > childRule.start.getStartIndex()){
					currentTextArea.replaceRange(childText,  second.getStart().getStartIndex(), second.getStop().getStopIndex()+1);
					currentTextArea.getCaret().setDot(second.getStart().getStartIndex()+i);
					currentTextArea.replaceRange(secondText, childRule.getStart().getStartIndex(),childRule.getStop().getStopIndex()+1);
				}else{
					currentTextArea.replaceRange(secondText, childRule.getStart().getStartIndex(),childRule.getStop().getStopIndex()+1);
					currentTextArea.replaceRange(childText,  second.getStart().getStartIndex(), second.getStop().getStopIndex()+1);
					currentTextArea.getCaret().setDot(second.getStart().getStartIndex()+i);
				}
			} finally {
				// In finally, so the atomic edit is closed even if a replacement throws.
				currentTextArea.endAtomicEdit();
			}
		}
	}
}
