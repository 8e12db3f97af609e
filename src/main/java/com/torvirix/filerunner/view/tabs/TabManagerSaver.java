/*
 * Decides which file a tab's content is saved to. save reuses the tab's own file when it has one.
 * Otherwise save, and saveAs every time, show a Swing save dialog over the injected main tab pane.
 * The result is null on cancel or when the user declines to overwrite an existing file.
 */
package com.torvirix.filerunner.view.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.FileUtils;
import com.siggemannen.view.DnDTabbedPane;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

@Singleton
public class TabManagerSaver implements ITabSaver {
	private final DnDTabbedPane pane;

	@Inject
	public TabManagerSaver(@Named(value = "mainTab") DnDTabbedPane pane) {
		this.pane = pane;
	}

	@Override
	public File save(TabContent tc) {
		return getFile(tc, false);
	}

	@Override
	public File saveAs(TabContent tc) {
		return getFile(tc, true);
	}

	private File getFile(TabContent tc, boolean saveAs) {
		File fileToSave = null;
		if (!tc.isAFile() || saveAs) {
			JFileChooser fc = new JFileChooser();
			FileNameExtensionFilter fs = new FileNameExtensionFilter("SQL-files (*.sql)", "sql");
			FileFilter ff = fc.getAcceptAllFileFilter();

			// Removing the accept-all filter and adding it back after the SQL filter puts SQL
			// first in the list.
			fc.setAcceptAllFileFilterUsed(false);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.addChoosableFileFilter(fs);
			fc.addChoosableFileFilter(ff);
			fc.setMultiSelectionEnabled(false);
			// Starts in the last used directory from the config, but only if it still exists as a
			// directory.
			File dir = new File(ConfigHandler.getConfig().getLastDirectory());
			if (dir.exists() && dir.isDirectory()) {
				fc.setCurrentDirectory(dir);
			}

			fc.setSelectedFile(tc.isAFile() ? new File(tc.getFileName()) : new File(tc.getTitle() + ".sql"));
			int result = fc.showSaveDialog(pane);
			if (result == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				// A name without an extension that the chosen filter rejects gets .sql appended.
				// For example, "report" under the SQL filter becomes report.sql, while under
				// accept-all it stays as typed.
				if (!fc.getFileFilter().accept(f) && FileUtils.hasNoExtension(f)) {
					f = new File(f.getAbsolutePath() + ".sql");
				}
				// Overwrite is asked only for an existing file other than the tab's own; 0 is the
				// Yes answer.
				if (!f.exists() || (tc.isAFile() && f.equals(new File(tc.getFileName())))
						|| JOptionPane
								.showConfirmDialog(pane, "Do you want to overwrite file?" + f.getName(), "Are you sure?",
										JOptionPane.YES_NO_OPTION) == 0) {
					fileToSave = f;

				}
			}
		} else {
			fileToSave = new File(tc.getFileName());
		}
		return fileToSave;

	}

}
