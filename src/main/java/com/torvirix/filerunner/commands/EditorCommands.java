/*
 * Basic editing commands (undo, redo, copy, cut, paste, special paste, paste history) and a
 * database switch, each a Guice singleton. Most call a static RTextArea action with a new
 * ActionEvent whose source is the current tab, so the shared action is told which editor to act
 * on. Paste and special paste set a mode flag on the injected TextTransformer just before pasting
 * and clear it in a finally block, so the flag is set only during that one paste and is reset even
 * if pasting throws.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.ABaseAction;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.EditorManager;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.changedb.ChangeDatabasePresenter;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TextTransformer;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.inject.Named;
import javax.swing.KeyStroke;

import org.fife.ui.rtextarea.RTextArea;

public class EditorCommands {

	@Singleton
	public static class UndoAction implements FileRunnerAction {

		@Inject
		private EditorManager manager;

		@Override
		public void actionPerformed(ActionEvent e) {
			// RTextArea.getAction returns an action shared by all editors; passing the current tab
			// as source selects the editor that undoes.
			RTextArea.getAction(RTextArea.UNDO_ACTION).actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, "undo"));
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		}

		@Override
		public String id() {
			return "undo";
		}
	}

	@Singleton
	public static class RedoAction implements FileRunnerAction {

		@Inject
		private EditorManager manager;

		@Override
		public void actionPerformed(ActionEvent e) {
			RTextArea.getAction(RTextArea.REDO_ACTION).actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, "redo"));
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			// Same key as undo; Shift is what selects redo.
			return KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}

		@Override
		public String id() {
			return "redo";
		}
	}

	@Singleton
	public static class CopyAction implements FileRunnerAction {

		@Inject
		private EditorManager manager;

		@Override
		public void actionPerformed(ActionEvent e) {
			RTextArea.getAction(RTextArea.COPY_ACTION).actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, "copy"));
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		}

		@Override
		public String id() {
			return "copy";
		}
	}

	@Singleton
	public static class CutAction implements FileRunnerAction {

		@Inject
		private EditorManager manager;

		@Override
		public void actionPerformed(ActionEvent e) {
			RTextArea.getAction(RTextArea.CUT_ACTION).actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, "cut"));
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		}

		@Override
		public String id() {
			return "cut";
		}
	}

	@Singleton
	@Named("PASTE")
	public static class PasteAction implements FileRunnerAction {

		@Inject
		private TextTransformer transformer;
		
		@Inject
		private IEditorManager manager;

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The flag must be set before the paste runs so the transformer sees it while the
				// clipboard text is inserted; finally clears it even on failure, so later typing
				// or pasting does not run in paste mode.
				transformer.activateViaPaste(true);
				RTextArea.getAction(RTextArea.PASTE_ACTION).actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, "paste"));
			}
			finally {
				transformer.activateViaPaste(false);
			}	
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		}
		
		@Override
		public String id() {
			return "paste";
		}
	}

	@Singleton
	public static class PasteHistoryAction implements FileRunnerAction {

		@Inject
		private EditorManager manager;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Unlike the other commands this uses the current tab's own action map, looking the
			// action up by the key "RTA.PasteHistoryAction" and passing the tab as source.
			manager.getCurrentTab().getActionMap().get("RTA.PasteHistoryAction").actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, "RTA.PasteHistoryAction"));
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}

		@Override
		public String id() {
			return "pasteHistory";
		}
	}

	@Singleton
	public static class SpecialPasteAction implements FileRunnerAction {

		@Inject
		private TextTransformer transformer;
		@Inject
		private EditorManager manager;

		@Override
		public void actionPerformed(ActionEvent e) {
			try {				
				// Same pattern as the plain paste, but sets the special-paste flag instead.
				transformer.activateViaSpecialPaste(true);
				RTextArea.getAction(RTextArea.PASTE_ACTION).actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, "paste"));
			}
			finally {
				transformer.activateViaSpecialPaste(false);
			}	
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			// Shift distinguishes this from the plain paste on the same key.
			return KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}

		@Override
		public String id() {
			return "special_paste";
		}
	}

	@Singleton
	public static class ChangeDatabaseAction extends ABaseAction {

		private final ChangeDatabasePresenter presenter;

		@Inject
		public ChangeDatabaseAction(ChangeDatabasePresenter presenter) {
			this.presenter = presenter;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			presenter.present();
		}

		@Override
		public String id() {
			return "change_database";
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			// Alt+G with no menu shortcut modifier, unlike the other editor commands.
			return KeyStroke.getKeyStroke(KeyEvent.VK_G, java.awt.event.InputEvent.ALT_DOWN_MASK);
		}
	}
}
