/*
 * Command that shifts an element to the right, with all the work in AShiftElementAction. The
 * constructor passes the editor manager and the per-editor completion map to that base with the
 * flag true, and each event calls the inherited move. ShiftLeftElementAction is identical except
 * that it passes false.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.view.IEditorManager;
import com.siggemannen.core.Tuple;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@Singleton
public class ShiftRightElementAction extends AShiftElementAction
    implements FileRunnerAction {
  @Inject
  ShiftRightElementAction(IEditorManager manager,
      Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap) {
    // True is the flag that selects the right shift in the shared base.
    super(manager, completionMap, true);
  }

  @Override
  public String id() {
    return "shift-right";
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    move();
  }
}
