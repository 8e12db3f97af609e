/*
 * A CompletionProvider that can also parse SQL text into an SQLFile.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.filerunner.sql.transform.SQLFile;

import org.fife.ui.autocomplete.CompletionProvider;

public interface ISQLParser extends CompletionProvider {
  public SQLFile parse(String text);
}
