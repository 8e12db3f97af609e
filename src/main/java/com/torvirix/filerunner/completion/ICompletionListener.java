/*
 * Callback that SQLAutoCompletion invokes after it inserts a completion. One overload takes a
 * plain SQL completion, the other a database object with an optional sub-object; both receive the
 * current database context.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.completion.domain.BasicSQLCompletion;
import com.torvirix.filerunner.completion.domain.IUsageObject;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.sql.DatabaseContext;

import java.util.Optional;

public interface ICompletionListener {

	public void completionPerformed(BasicSQLCompletion completion, DatabaseContext context);
	
	public void completionPerformed(SQLObject object, Optional<IUsageObject> subobject, DatabaseContext context);
}
