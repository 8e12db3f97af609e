/*
 * Asks the user how scripts should be delivered, through a modal settings dialog. Radio buttons
 * and text fields are bound to a ScriptOutputSettings object, and the OK button is enabled only
 * while the required text for the chosen options is filled in. Once the dialog closes with OK, the
 * chosen format becomes a ScriptOutput that wraps the injected scripter. Cancel leads to null.
 */
package com.torvirix.filerunner.view.results.export.scripter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.dbrunner.table.ScriptOptions;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.export.inserts.IScripter;
import com.torvirix.filerunner.sql.OutputBuilder;
import com.torvirix.filerunner.sql.OutputFormat;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.OKCancelPanel;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IProperty;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

@Singleton
public class ScriptOutputPresenter implements IScriptOutputPresenter {

	private final IScripter scripter;

	@Inject
	ScriptOutputPresenter(final IScripter scripter) {
		this.scripter = scripter;
	}

	@Override
	public OutputBuilder.ScriptOutput present(final JFrame mainFrame, final boolean fileOnly) {
		final DialogView dv = new DialogView(mainFrame, true);
		dv.setTitle("Scripting settings");

		final ScriptDialog jp = new ScriptDialog();

		final OKCancelPanel buttons = dv.setContent(jp, true);

		dv.centerOnCorrectScreen(mainFrame);

		final ScriptOutputSettingsModel md = new ScriptOutputSettingsModel();

		final APresenter<ScriptOutputSettings, AModel<ScriptOutputSettings>, ScriptDialog> presenter = new APresenter<ScriptOutputSettings, AModel<ScriptOutputSettings>, ScriptDialog>(md, jp) {
			@Override
			protected void initBindings() {
				// The three buttons map in order to FILE, NEW_WINDOW and CLIPBOARD, so each
				// selection writes one OutputFormat into the model.
				bind(view.outFile, view.outWindow, view.outClipboard).to(md.output, OutputFormat.FILE, OutputFormat.NEW_WINDOW, OutputFormat.CLIPBOARD);
				bind(view.tableFromQuery, view.tableSpecific).to(md.tableOutput, TableOutput.FROM_QUERY, TableOutput.SPECIFIC);
				bind(view.tableName).to(md.tableName);
				bind(view.filePath).to(md.filename);

				// Writing the chosen path through the model property updates both the text field
				// and the bound object.
				view.browseButton.addActionListener(al -> {
					// Create a file chooser
					final File f = FileUtils.saveFile(mainFrame, null, new FileNameExtensionFilter("SQL files (*.sql)", "sql"));

					if (f != null) {
						md.filename.setValue(f.getAbsolutePath());
					}
				});

				// Only file output uses the path, so the field is editable only after the file
				// button is chosen.
				view.outWindow.addActionListener(al -> view.filePath.setEditable(false));
				view.outClipboard.addActionListener(al -> view.filePath.setEditable(false));
				view.outFile.addActionListener(al -> view.filePath.setEditable(true));

				// With fileOnly, only the file button stays visible, matching the FILE default set
				// below.
				if (fileOnly) {
					view.outWindow.setVisible(false);
					view.outClipboard.setVisible(false);
				}
			}
		};

		// With fileName still empty, these defaults make the OK rule below false until a path is
		// entered.
		final ScriptOutputSettings object = new ScriptOutputSettings();
		object.output = OutputFormat.FILE;
		object.tableOutput = TableOutput.FROM_QUERY;

		md.addModelChangeListener(() -> {
			// The rule reads the bound object directly, for example FILE with an empty name gives
			// false, and CLIPBOARD with SPECIFIC and table name "t" gives true.
			buttons.getOkButton().setEnabled((object.output != OutputFormat.FILE || !StringUtils.isEmpty(object.fileName)) && (object.tableOutput != TableOutput.SPECIFIC || !StringUtils.isEmpty(object.tableName)));
		});

		presenter.setObject(object);

		// The return status is read right after this call, so the dialog must block until it
		// closes.
		dv.setVisible(true);

		// A status of 1 is taken as OK; any other status returns null.
		if (dv.getReturnStatus() == 1) {
			final ScriptOptions so = new ScriptOptions();
			// The table name is null unless one was typed.
			so.setTableName(object.tableName);

			switch (object.output) {
			case FILE:
				// The file name is non-empty here, because the OK rule requires it for FILE
				// output.
				return OutputBuilder.toScriptOutput(scripter, OutputBuilder.toFile(null, new File(object.fileName), null), so);
			case NEW_WINDOW:
				return OutputBuilder.toScriptOutput(scripter, OutputBuilder.toNewWindow(), so);
			case CLIPBOARD:
				return OutputBuilder.toScriptOutput(scripter, OutputBuilder.toClipboard(), so);
			default:
				break;
			}
		}

		// Reached on cancel, or on a format that has no case above.
		return null;

	}

	/**
	 * Mutable bean that the dialog edits; its property names must match the strings used in
	 * ScriptOutputSettingsModel.
	 */
	public class ScriptOutputSettings {
		private OutputFormat output;
		private String fileName;
		private TableOutput tableOutput;
		private String tableName;

		public OutputFormat getOutput() {
			return output;
		}

		public void setOutput(final OutputFormat output) {
			this.output = output;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(final String fileName) {
			this.fileName = fileName;
		}

		public TableOutput getTableOutput() {
			return tableOutput;
		}

		public void setTableOutput(final TableOutput tableOutput) {
			this.tableOutput = tableOutput;
		}

		public String getTableName() {
			return tableName;
		}

		public void setTableName(final String tableName) {
			this.tableName = tableName;
		}
	}

	public enum TableOutput {
		SPECIFIC, FROM_QUERY
	}

	public class ScriptOutputSettingsModel extends AModel<ScriptOutputSettings> {
		/**
		 * Each string must match a bean property name exactly, for example "fileName" even though
		 * this field is named filename.
		 */
		IProperty<String> filename = getProperty("fileName");
		IProperty<TableOutput> tableOutput = getProperty("tableOutput");
		IProperty<OutputFormat> output = getProperty("output");
		IProperty<String> tableName = getProperty("tableName");
	}
}
