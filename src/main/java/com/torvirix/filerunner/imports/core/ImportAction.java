/*
 * Handles the Import button. While an import runs, a click cancels it. Otherwise the click picks
 * the first importer whose canImport accepts the chosen file, trying Excel before CSV, locks the
 * form and starts that importer with an ExecutionContext. The context's progress holder reveals
 * the progress bar and mirrors status messages into it, and its handler holder lets the progress
 * button bring background work to the foreground. finishImport, the result callback, resets the
 * mode, reports the outcome and unlocks the form.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.imports.csv.CSVImporter;
import com.torvirix.filerunner.imports.excel.ExcelImporter;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.siggemannen.binding.ValueHolder;
import com.siggemannen.view.Feedback;
import com.siggemannen.view.IBackgroundExecutorHandler;
import com.siggemannen.view.IStatusProgress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportAction extends AbstractAction
{
	private final FileImporterModel model;

	private final MainFrame view;

	private final List<IImporter> importers = new ArrayList<>();

	private static Logger LOGGER = LoggerFactory.getLogger(ImportAction.class);

	/**
	 * Set once a progress object arrives for the current import; together with that object it
	 * turns the Import button into a cancel button.
	 */
	private boolean importMode = false;

	private ValueHolder<IStatusProgress> statusProgress;

	public ImportAction(FileImporterModel model, MainFrame view, List<ServerDatabase> dataSupplier)
	{
		this.model = model;
		this.view = view;

		this.importers.add(new ExcelImporter(model, dataSupplier));
		this.importers.add(new CSVImporter(model, view, dataSupplier));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Cancelling needs a progress object from the importer; finishImport clears
		// statusProgress.
		if (importMode && statusProgress != null && statusProgress.getValue() != null)
		{
			statusProgress.getValue().cancel();
			importMode = true;
			return;
		}
		File f = new File(model.getFileName());
		IImporter imp = null;

		for (IImporter importer : importers)
		{
			if (importer.canImport(f))
			{
				imp = importer;
				break;
			}
		}

		// With no matching importer a message is shown and the form stays unlocked.
		if (imp == null)
		{
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(view,
					"No handlers could handle file: " + model.getFileName()));
			return;
		}

		view.importButton.setText("Cancel...");
		view.previewButton.setEnabled(false);
		view.browseButton.setEnabled(false);
		view.getCloseButton().setEnabled(false);
		view.txtFileName.setEnabled(false);
		view.txtTableName.setEnabled(false);

		// The importer delivers its progress object into this holder; the first one switches into
		// import mode and shows the progress button.
		statusProgress = new ValueHolder<IStatusProgress>()
		{
			@Override
			public void setValue(IStatusProgress value)
			{
				super.setValue(value);
				if (!view.importProgressBar.isVisible())
				{
					view.importProgressBar.setVisible(true);
				}

				if (!importMode)
				{
					view.progressButton.setVisible(true);
					view.progressButton.setEnabled(true);
					importMode = true;
				}
				view.importProgressBar.setIndeterminate(true);
				view.importProgressBar.setStringPainted(true);

				// Each status message becomes the bar text, and an attached exception becomes its
				// tooltip.
				value.addListener((message, ex) -> {
					view.importProgressBar.setString(message);
					if (ex.isPresent())
					{
						view.importProgressBar.setToolTipText(ex.get().toString());
					}
				});

			}
		};
		ValueHolder<IBackgroundExecutorHandler> bg = new ValueHolder<>();
		// A new listener is added for each import; finishImport removes all of them, so they do
		// not pile up across imports.
		view.progressButton.addActionListener(al -> {
			if (bg.getValue() != null)
			{
				bg.getValue().toForeground();
			}
		});

		imp.importFile(f, new ExecutionContext<>(this::finishImport, statusProgress, bg)
				.container(view.getFrame()));
	}

	private void finishImport(ImportResult result)
	{
		// These resets run on the caller's thread, before the dialog and form restore queued
		// below.
		view.importProgressBar.setIndeterminate(false);
		view.importProgressBar.setValue(100);
		importMode = false;
		statusProgress = null;

		SwingUtilities.invokeLater(() -> {
			// A cancelled import shows no dialog but still restores the form.
			if (!result.isCancelled())
			{
				// The error dialog appears only when a reason is given; any other result gets the
				// summary.
				if (!result.isSuccessful() && result.getFailureReason() != null)
				{
					new Feedback().showError(view, "Error occured when importing file",
							result.getFailureReason(), result.getException());
				}
				else
				{
					// For 2 files, 500 rows and 2500 ms this shows "2 files were imported. Rows
					// imported: 500. Took: " followed by DateUtils' duration; at 1000 ms or less
					// the duration is left out.
					JOptionPane.showMessageDialog(view,
							result.getFilesProcessed().size() + " file"
									+ (result.getFilesProcessed().size() > 1 ? "s were" : " was") + " imported."
									+ " Rows imported: " + result.getRowsImported() + "."
									+ (result.getDurationMs() > 1000
											? " Took: " + DateUtils.getDuration(result.getDurationMs())
											: ""),
							"Import results", JOptionPane.INFORMATION_MESSAGE);
				}
			}

			view.importButton.setText("Import");
			view.previewButton.setEnabled(true);
			view.browseButton.setEnabled(true);
			view.progressButton.setEnabled(false);
			view.getCloseButton().setEnabled(true);
			view.txtFileName.setEnabled(true);
			view.txtTableName.setEnabled(true);
			view.importProgressBar.setIndeterminate(false);

			for (ActionListener l : Arrays.asList(view.progressButton.getActionListeners()))
			{
				view.progressButton.removeActionListener(l);
			}
		});

	}

}
