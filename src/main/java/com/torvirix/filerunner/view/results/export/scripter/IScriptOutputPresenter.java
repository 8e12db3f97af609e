/*
 * Contract for a dialog that asks where generated scripts go and returns the resulting
 * ScriptOutput.
 */
package com.torvirix.filerunner.view.results.export.scripter;

import com.torvirix.filerunner.sql.OutputBuilder;

import javax.swing.JFrame;

public interface IScriptOutputPresenter {
	OutputBuilder.ScriptOutput present(final JFrame mainFrame, final boolean fileOnly);
}
