/*
 * Moves the selection in the current editor to the next or previous occurrence of the T-SQL
 * variable under the caret, wrapping around at either end. move reads the current tab's parse tree
 * from the completion map and finds the token covering the caret or selection. It hands off to
 * getOccurances only when that token is a local variable. The direction is fixed for each instance
 * by the forward flag.
 */
package com.torvirix.filerunner.commands;

import com.torvirix.filerunner.completion.CompletionUtils;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.completion.TokenFinder;
import com.torvirix.filerunner.sql.sqlserver.SQLServerSQLService;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.view.IEditorManager;
import com.siggemannen.core.Tuple;
import com.siggemannen.sql.antler.TSqlLexer;

import java.util.List;
import java.util.Map;

import javax.swing.text.JTextComponent;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public abstract class ARotateOccurancesAction {
	protected final IEditorManager manager;
	protected final Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap;
	private final boolean forward;
	
	ARotateOccurancesAction(IEditorManager manager,Map<RSyntaxTextArea,Tuple<List<AutoCompletion>,DBCompletion>> completionMap,boolean forward) {
		this.manager = manager;
		this.completionMap = completionMap;
		this.forward=forward;
	}

	protected void move() {
		RSyntaxTextArea currentTextArea=manager.getCurrentTab();
		// Expects the current tab to have an entry in completionMap. Without a parse tree there is
		// nothing to search, so the caret stays put.
		DBCompletion provider = completionMap.get(currentTextArea).second();
		SQLFile file=provider.getParseTree();
		if (file==null)
			return;
		// The selection is passed as ordered start and end, because the mark can lie before or
		// after the dot.
		TokenFinder tokenFinder = CompletionUtils.getTokenAtPosition(file.getContext(),Math.min(currentTextArea.getCaret().getDot(),currentTextArea.getCaret().getMark()),Math.max(currentTextArea.getCaret().getDot(),currentTextArea.getCaret().getMark()));
		if (tokenFinder==null||tokenFinder.getRule()==null)
			return;
		// only rotate when the caret is on a variable token
		if (tokenFinder.getRule()!=null && tokenFinder.getNode().getSymbol().getType()==TSqlLexer.LOCAL_ID){
			getOccurances(file, tokenFinder, currentTextArea, tokenFinder.getNode().getText(),forward);
		}
	}
	public static void getOccurances(SQLFile file,
			TokenFinder tokenFinder, JTextComponent currentTextArea, String text,boolean forward) {
		// caretpos is the start of the variable token, so the loop below finds the occurrence
		// containing it. If none matches, index 0 is treated as the current one.
		int caretpos = tokenFinder.getNode().getSymbol().getStartIndex();
		List<TerminalNode> params = SQLServerSQLService.getVariableOccurences(file, caretpos,
				text,true);
		if (params.size()>0){
			int token=0;
			for (int i=0;i<params.size();i++){
				Token paramToken = params.get(i).getSymbol();
				if (caretpos >= paramToken.getStartIndex() && caretpos <=paramToken.getStopIndex()){
					token=i;
					break;
				}
			}
			// Example with three occurrences: moving forward from index 2 wraps to 0, and moving
			// backward from index 0 wraps to 2.
			if (forward){
				token++;
				if (token==params.size())
					token=0;
			}else{
				token--;
				if (token<0)
					token=params.size()-1;
			}
			// setDot followed by moveDot selects the whole token. The stop index is inclusive,
			// hence the +1.
			currentTextArea.getCaret().setDot(params.get(token).getSymbol().getStartIndex());
			currentTextArea.getCaret().moveDot(params.get(token).getSymbol().getStopIndex()+1);
		}
	}
}
