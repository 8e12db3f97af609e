/*
 * Chooses the file a tab is saved to. A plain save of a file-backed tab reuses its path without
 * asking; otherwise a save chooser opens in the last used directory with the tab's file or title
 * preselected. Null is returned when the chooser is not approved or overwriting is declined.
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
public class TextFilePicker implements IFilePicker {

	private final DnDTabbedPane pane;

	@Inject
	public TextFilePicker(@Named("mainTab") final DnDTabbedPane pane) {
		this.pane = pane;
	}

	@Override
	public File save(final TabContent tc) {

		return getFile(tc, false);
	}

	@Override
	public File saveAs(final TabContent tc) {

		return getFile(tc, true);
	}

	private File getFile(final TabContent tc, final boolean saveAs) {
		File fileToSave = null;

		/*
		 * A tab backed by a file is saved directly to that file unless
		 * save-as was requested
		 */
		if (tc.isAFile() && !saveAs) {
			fileToSave = new File(tc.getFileName());

		} else {

			final JFileChooser fc = new JFileChooser();

			final FileNameExtensionFilter sqlFilter = new FileNameExtensionFilter("SQL-files (*.sql)", "sql");
			final FileFilter allFilter = fc.getAcceptAllFileFilter();
			// Removing the all-files filter and adding it back after the SQL filter lists it
			// second.
			fc.setAcceptAllFileFilterUsed(false);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.addChoosableFileFilter(sqlFilter);
			fc.addChoosableFileFilter(allFilter);
			fc.setMultiSelectionEnabled(false);

			/* Configure default directory */
			final File dir = new File(ConfigHandler.getConfig().getLastDirectory());
			// A configured directory that no longer exists is ignored, leaving the chooser at its
			// default directory.
			if (dir.exists() && dir.isDirectory()) {
				fc.setCurrentDirectory(dir);
			}

			/*
			 * Preselect the current file name, or the tab title with an .sql
			 * extension.
			 */
			fc.setSelectedFile(tc.isAFile() ? new File(tc.getFileName()) : new File(tc.getTitle() + ".sql"));

			final int result = fc.showSaveDialog(pane);

			if (result == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();

				// Only a bare name rejected by the active filter gets .sql appended: under the SQL
				// filter "notes" becomes "notes.sql", while the all-files filter accepts "notes"
				// unchanged.
				if (!fc.getFileFilter().accept(f) && FileUtils.hasNoExtension(f)) {
					f = new File(f.getAbsolutePath() + ".sql");
				}

				// Overwriting needs confirmation unless the file is new or is the tab's own file.
				if (!f.exists() || (tc.isAFile() && f.equals(new File(tc.getFileName()))) // Stop
						// confirmation
						// if saving
						// to itself.
						|| JOptionPane.showConfirmDialog(pane, "Do you want to overwrite file?" + f.getName(),
								"Are you sure?", JOptionPane.OK_OPTION) == JOptionPane.OK_OPTION) {
					fileToSave = f;
				}

			}

		}

		return fileToSave;

	}

}
