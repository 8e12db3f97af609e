/*
 * Two editor commands that make the font of the current editor tab larger or smaller, each bound
 * by default to a Ctrl key chord. Each one is an injected singleton that keeps the editor manager
 * and one font-size action from the RSyntaxTextArea library, built once in its constructor. On
 * each event it asks the manager for the current tab and runs the library action on that tab
 * directly, so the action's own target lookup is never used. When there is no current tab, the
 * event is ignored.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.IEditorManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaEditorKit;
import org.fife.ui.rtextarea.RTextAreaEditorKit;

public class FontActions {
  @Singleton
  public static class IncreaseTextFontAction implements FileRunnerAction {
    private IEditorManager manager;
    /**
     * Built once with a name and null icon, description, mnemonic and accelerator; only its
     * actionPerformedImpl is called, with the tab passed in explicitly.
     */
    private RTextAreaEditorKit.IncreaseFontSizeAction inc;

    @Inject
    IncreaseTextFontAction(IEditorManager manager) {
      super();
      this.manager = manager;
      inc = new RTextAreaEditorKit.IncreaseFontSizeAction("increase", null, null, null, null);
    }

    @Override
    public String id() {
      return "increase-font";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Looked up on every event, so the command always acts on whichever tab is current at that
      // moment.
      RSyntaxTextArea currentTab = manager.getCurrentTab();

      if (currentTab != null) {
        inc.actionPerformedImpl(e, currentTab);
      }
    }

    @Override
    public KeyStroke getDefaultKeyStroke() {
      return KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, KeyEvent.CTRL_DOWN_MASK);
    }
  }

  @Singleton
  public static class DecreaseFontAction implements FileRunnerAction {
    private IEditorManager manager;
    /**
     * Comes from RSyntaxTextAreaEditorKit, while the increase action comes from
     * RTextAreaEditorKit; both are driven the same way here.
     */
    private RSyntaxTextAreaEditorKit.DecreaseFontSizeAction dec;

    @Inject
    DecreaseFontAction(IEditorManager manager) {
      super();
      this.manager = manager;
      dec = new RSyntaxTextAreaEditorKit.DecreaseFontSizeAction("decrease", null, null, null, null);
    }

    @Override
    public String id() {
      return "decrease-font";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      RSyntaxTextArea currentTab = manager.getCurrentTab();

      if (currentTab != null) {
        dec.actionPerformedImpl(e, currentTab);
      }
    }

    @Override
    public KeyStroke getDefaultKeyStroke() {
      return KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_DOWN_MASK);
    }
  }
}
