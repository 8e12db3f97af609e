/*
 * Command that moves to an occurrence in the backward direction of the rotation kept by
 * ARotateOccurancesAction. The constructor gives the editor manager and the per-editor completion
 * map to the shared base with the flag false, and each event just calls the inherited move. The
 * static getPreviousOccurance forwards to the shared getOccurances with false, mirroring
 * NextOccurancesAction, which passes true.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.completion.TokenFinder;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.view.IEditorManager;
import com.siggemannen.core.Tuple;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@Singleton
public class PreviousOccurancesAction extends ARotateOccurancesAction
    implements FileRunnerAction {
  @Inject
  PreviousOccurancesAction(IEditorManager manager,
      Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap) {
    // False marks the opposite direction from NextOccurancesAction.
    super(manager, completionMap, false);
  }

  @Override
  public String id() {
    return "occurances-prev";
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    move();
  }

  public static void getPreviousOccurance(SQLFile file, TokenFinder w, JTextComponent currentTextArea,
      String text) {
    getOccurances(file, w, currentTextArea, text, false);
  }
}
