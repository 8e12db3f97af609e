/*
 * Extends the autocomplete controller to notify registered ICompletionListeners each time an SQL
 * completion is inserted. ISQLCompletion objects are reported with their object and sub-object.
 * Other BasicSQLCompletion instances are reported as themselves. Both kinds are reported with the
 * SQL manager's current database context.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.completion.domain.BasicSQLCompletion;
import com.torvirix.filerunner.completion.domain.ISQLCompletion;
import com.torvirix.filerunner.completion.domain.SQLObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;

public class SQLAutoCompletion extends AutoCompletion {

	List<ICompletionListener> listeners = new ArrayList<>();

	public SQLAutoCompletion(DBCompletion provider) {
		super(provider);

	}

	@Override
	protected void insertCompletion(Completion c, boolean typedParamListStartChar) {
		// The text is inserted before listeners hear of it.
		super.insertCompletion(c, typedParamListStartChar);
		if (c instanceof BasicSQLCompletion || c instanceof ISQLCompletion) {
			// Runs from last registered to first, so a listener that removes itself in its
			// callback doesn't shift those still to be called.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				// A completion that is both kinds goes through the object overload, and a null
				// sub-object arrives as an empty Optional.
				if (c instanceof ISQLCompletion) {
					ISQLCompletion cc = ((ISQLCompletion) c);
					SQLObject obj = cc.getObject();
					listeners.get(i).completionPerformed(
							obj,
							Optional.ofNullable(cc.getSubObject()),
							((DBCompletion) getCompletionProvider()).getSqlManager().getCurrentContext());
				} else {
					listeners.get(i).completionPerformed(
							(BasicSQLCompletion) c,
							((DBCompletion) getCompletionProvider()).getSqlManager().getCurrentContext());
				}
			}
		}
	}

	public void addCompletionListener(ICompletionListener listener) {
		listeners.add(listener);
	}

	public void removeCompletionListener(ICompletionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void uninstall() {
		super.uninstall();
		// Listeners are dropped along with the installation, so a reinstall starts with none.
		listeners.clear();
	}

}
