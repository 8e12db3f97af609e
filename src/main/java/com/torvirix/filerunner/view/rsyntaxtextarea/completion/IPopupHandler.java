/*
 * Contract for building popup actions for an identifier, given a token finder and the declared
 * tables in scope.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.completion;

import com.torvirix.filerunner.completion.TokenFinder;
import com.torvirix.filerunner.completion.domain.SQLObject;

import java.util.List;

public interface IPopupHandler {
    List<IPopupAction> getActionsForIdentifier(String word, TokenFinder finder, List<SQLObject> tables);
}
