/*
 * Three file-level commands that only delegate: two open recent-file views through RecentPresenter
 * and RecentExplorer, and exit runs the Runnable bound under the name "EXIT". Their key strokes
 * combine the menu shortcut modifier with Alt.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.recent.RecentExplorer;
import com.torvirix.filerunner.recent.RecentPresenter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class FileCommands {

	@Singleton
	public static class OpenHistoryAction implements FileRunnerAction {

		
		@Inject 
		RecentPresenter recentPresenter;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			recentPresenter.present();
		}
		
		@Override
		public KeyStroke getDefaultKeyStroke() {
			// Menu shortcut plus Alt plus Z, so it does not clash with undo on menu shortcut plus
			// Z.
			return KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.ALT_DOWN_MASK);
		}
		
		@Override
		public String id() {
			return "open_history";
		}

	}

	@Singleton
	public static class BrowseFileHistoryAction implements FileRunnerAction {

		
		@Inject 
		RecentExplorer recentPresenter;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			recentPresenter.present();
		}
		
		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.ALT_DOWN_MASK);
		}
		
		@Override
		public String id() {
			return "browse_recent_files";
		}

	}

	@Singleton
	static public class ExitAction implements FileRunnerAction {

		/**
		 * What exiting does is decided entirely by the Runnable bound to "EXIT"; this command only
		 * runs it.
		 */
		@Inject
		@Named("EXIT")
		Runnable exitRunnable;

		@Override
		public void actionPerformed(ActionEvent e) {
			exitRunnable.run();
		}

		@Override
		public String id() {
			return "exit";
		}

	}
}
