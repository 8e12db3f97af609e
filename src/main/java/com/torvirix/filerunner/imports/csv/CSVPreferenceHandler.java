/*
 * Lets the user pick CSV parsing options (quote, separator, header row, skipped rows, row limit)
 * and shows a live sample of the file parsed with them. The sample appears either embedded in the
 * main frame through preview or in a dialog through getPreferences. Both paths call initBindings,
 * which wires the panel controls to a CSVImportSettings object and fills it from stored config.
 * They then register a listener that re-parses the file on a SwingWorker whenever a setting
 * changes. The volatile ready flag stops a new re-parse from starting while one runs, and the
 * panel buttons run type detection, type reset and column editing on the preview table.
 */
package com.torvirix.filerunner.imports.csv;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.imports.core.FileImporterModel;
import com.torvirix.filerunner.imports.core.ImportTablePreview;
import com.torvirix.filerunner.imports.core.MainFrame;
import com.torvirix.filerunner.imports.core.PreviewTableModel;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.fileutils.EncodingDetector;
import com.torvirix.fileutils.SkipBOMReader;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.SoftCopy;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableModel;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class CSVPreferenceHandler {

	private static final String	IMPORT_CSV_QUOTE				= "imports.csv.quote";
	private static final String	IMPORT_CSV_SEPARATOR			= "imports.csv.separator";
	private static final String	IMPORT_CSV_FIRST_LINE_HEADER	= "imports.csv.first_line_header";
	private static final String	IMPORT_CSV_INCLUDE_ROW_NUMBER	= "imports.csv.include_row_id";
	private final static String	QUOTED_CHAR_NO_QUOTE			= "";
	private final static String	QUOTED_CHAR_SINGLE_QUOTE		= "'";
	private final static String	QUOTED_CHAR_DOUBLE_QUOTE		= "\"";
	private final static String	CHAR_SEPARATOR_SEMI_COMMA		= ";";
	private final static String	CHAR_SEPARATOR_COMMA			= ",";
	private final static String	CHAR_SEPARATOR_TAB				= "\t";
	private final static String	CHAR_SEPARATOR_PIPE				= "|";
	/**
	 * Upper bound on sampled data rows: a larger maxRows setting is cut down to this, and a
	 * maxRows of zero or less means this many.
	 */
	private final static int	MAX_ROWS						= 200;
	private final FileImporterModel model;
	private final MainFrame view;
	/**
	 * Set by the OK button listener and read by getPreferences after the dialog is hidden; cancel
	 * leaves it false.
	 */
	private boolean result;
	/**
	 * The settings being edited, shared by the listeners, previewInternal, getPrefs and the
	 * edit-columns action; each preview or getPreferences call replaces it.
	 */
	private CSVImportSettings	settings;
	private final EncodingDetector encodingDetector;
	/**
	 * True when no preview parse is running: set by initBindings and at the end of
	 * previewInternal, cleared just before a worker starts, and written from worker threads.
	 */
	private volatile boolean ready;

	public CSVPreferenceHandler(final FileImporterModel model, final MainFrame view) {
		this.model = model;
		this.view = view;
		this.encodingDetector = new EncodingDetector();
	}

	/**
	 * Show the preview panel for the current file.
	 * 
	 * @param settings
	 *            the import settings
	 */
	public void preview(final CSVImportSettings settings) {
		this.settings = settings;
		final JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		final CSVPanel cvsp = new CSVPanel();
		cvsp.autoDetectBusyLabel.setVisible(false);
		cvsp.autoDetectBusyLabel.setBusy(false);
		// initBindings overwrites the separator, quote, header and row-number fields of the passed
		// settings with stored config values.
		initBindings(settings, cvsp);
		final JScrollPane tablePane = new JScrollPane();
		final VTable prePreviewTable = new VTable();
		prePreviewTable.setSortOrderCycle(new SortOrder[] {SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED});
		tablePane.add(prePreviewTable);
		tablePane.setViewportView(prePreviewTable);
		prePreviewTable.setFillsViewportHeight(true);
		jp.add(cvsp);
		jp.add(tablePane);
		view.addPreviewPane(jp);
		view.getSplitPane().setDividerLocation(-1);
		// Re-parse on every settings change except the properties named in
		// IGNORE_VISUAL_PROPERTIES.
		this.settings.addListener((final String property, final Object oldValue, final Object newValue) -> {
			if (!CSVPreferenceHandler.this.settings.IGNORE_VISUAL_PROPERTIES.contains(property)) {
				enableControls2(prePreviewTable);
			}
		});
		// First preview; it can start because initBindings has just set ready.
		enableControls2(prePreviewTable);
		// Widen the frame to at least 700 pixels and set its height to 550.
		view.setSize(Math.max(700, view.getWidth()), 550);
		view.setPreferredSize(new Dimension(Math.max(700, view.getWidth()), 550));
		view.revalidate();
		view.pack();
		view.getFrame().setLocationRelativeTo(null);
		bindActions(cvsp, prePreviewTable);
	}

	private void enableControls2(final JTable prePreviewTable) {
		// No preview without a separator, because getPrefs reads the separator's first code point.
		final boolean enabled = settings != null && settings.getCharSeparator().length() > 0;
		// Clearing ready before the worker starts means a change that arrives during the parse
		// launches no second worker; previewInternal sets it back when done.
		if (enabled && ready) {
			ready = false;
			new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					try {
						view.getFrame().getGlassPane().setVisible(true);
						view.getFrame().getGlassPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
						previewInternal(prePreviewTable);
					} finally {
						// The finally block removes the wait cursor even if the parse throws.
						view.getFrame().getGlassPane().setVisible(false);
						view.getFrame().getGlassPane().setCursor(null);
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Open the preferences dialog for csv files.
	 * 
	 * @return the import settings
	 */
	public CSVImportSettings getPreferences() {
		// Must start false, so that closing the dialog any way other than OK returns null.
		result = false;
		final CSVPreferenceDialog cpg = new CSVPreferenceDialog(view.getFrame(), true);
		// Each call edits a fresh settings object, which becomes the shared field used by the
		// listeners and the preview.
		settings = new CSVImportSettings();
		cpg.tablePane.setViewportView(cpg.prePreviewTable);
		cpg.cancelButton.addActionListener((final ActionEvent l) -> {
			cpg.setVisible(false);
		});
		cpg.okButton.addActionListener((final ActionEvent l) -> {
			result = true;
			cpg.setVisible(false);
		});
		initBindings(settings, cpg.getCSVPanel());
		// Sets the OK button state and draws the first preview before the change listener is
		// attached.
		enableControls(cpg);
		settings.addListener((final String property, final Object oldValue, final Object newValue) -> {
			if (!settings.IGNORE_VISUAL_PROPERTIES.contains(property)) {
				enableControls(cpg);
			}
		});
		cpg.setTitle(model.getFileName());
		cpg.getCSVPanel().setVisible(true);
		cpg.setLocationRelativeTo(new JFrame(view.getGraphicsConfiguration()));
		bindActions(cpg.getCSVPanel(), cpg.prePreviewTable);
		cpg.setVisible(true);
		// result is read once setVisible returns; OK sets it before hiding the dialog.
		if (result) {
			return settings;
		}
		return null;
	}

	/**
	 * Each call adds new listeners to the panel's buttons; the actions read the table's current
	 * model at click time.
	 */
	private void bindActions(final CSVPanel panel, final JTable previewTable) {
		panel.autoDetectDatatypesButton.addActionListener((final ActionEvent al) -> {
			final TableModel m = previewTable.getModel();
			// Type detection runs only once a preview has put a PreviewTableModel into the table;
			// otherwise the click does nothing.
			if (m instanceof PreviewTableModel) {
				// Detection runs in the background; the button is disabled and the busy label is
				// shown through invokeLater, and the finally block restores them even if detection
				// throws.
				new BackgroundRunner(() -> {
					SwingUtilities.invokeLater(() -> {
						panel.autoDetectDatatypesButton.setEnabled(false);
						panel.autoDetectBusyLabel.setBusy(true);
						panel.autoDetectBusyLabel.setVisible(true);
					});
					try {
						new ImportTablePreview().detectTypes(previewTable);
					} finally {
						SwingUtilities.invokeLater(() -> {
							panel.autoDetectBusyLabel.setBusy(false);
							panel.autoDetectBusyLabel.setVisible(false);
							panel.autoDetectDatatypesButton.setEnabled(true);
						});
					}
				}).execute();

			}
		});
		panel.resetDataTypes.addActionListener((final ActionEvent al) -> {
			new ImportTablePreview().resetDataTypes(previewTable);
		});
		panel.editColumnsButton.addActionListener((final ActionEvent al) -> {
			// Column editing receives the shared settings field, which is the object most recently
			// set by preview or getPreferences.
			new ImportTablePreview().editColumns(settings, previewTable);
		});
	}

	/**
	 * Stores, under the same keys, the four values that initBindings reads back; skip-row and
	 * max-row settings are not stored.
	 */
	static void saveSettingsToConfig(final CSVImportSettings settings) {
		final Config config = ConfigHandler.getConfig();
		config.setConfigValue(IMPORT_CSV_SEPARATOR, settings.getCharSeparator());
		config.setConfigValue(IMPORT_CSV_QUOTE, settings.getQuotedChar());
		config.setConfigValue(IMPORT_CSV_FIRST_LINE_HEADER, settings.isFirstRowHeaders());
		config.setConfigValue(IMPORT_CSV_INCLUDE_ROW_NUMBER, settings.isIncludeRowNumberColumn());
	}

	/**
	 * Binding model that exposes CSVImportSettings properties to the presenter by name.
	 */
	@SoftCopy
	private class CsvImportSettingModel extends AModel<CSVImportSettings> {

		IProperty<String>	quotedChar					= getProperty("quotedChar");
		IProperty<String>	charSeparator				= getProperty("charSeparator");
		IProperty<Boolean>	firstRowHeaders				= getProperty("firstRowHeaders");
		IProperty<Boolean>	includeRowNumberColumn		= getProperty("includeRowNumberColumn");
		IProperty<Integer>	maxRows						= getProperty("maxRows");
		IProperty<Integer>	skipRowsBeforeHeader		= getProperty("skipRowsBeforeHeader");
		IProperty<Integer>	skipRowsAfterHeader			= getProperty("skipRowsAfterHeader");

		@Override
		protected void copyObject(final CSVImportSettings object) {
			// Keeps the given settings object itself as copy rather than a duplicate, so control
			// edits land on the caller's settings.
			copy = object;
		}
	}

	private void initBindings(final CSVImportSettings settings, final CSVPanel panel) {
		final APresenter<CSVImportSettings, CsvImportSettingModel, CSVPanel> presenter = new APresenter<CSVImportSettings, CsvImportSettingModel, CSVPanel>(new CsvImportSettingModel(), panel) {

			@Override
			protected void initBindings() {
				bind(view.firstLineHeaders).to(model.firstRowHeaders);
				bind(view.includeRowColumn).to(model.includeRowNumberColumn);
				bind(view.maxRowsSpinner).to(model.maxRows, Integer.MAX_VALUE, 0, 1);
				bind(view.skipRowsBeforeHeaderSpinner).to(model.skipRowsBeforeHeader, Integer.MAX_VALUE, 0, 1);
				bind(view.skipRowsAfterHeaderSpinner).to(model.skipRowsAfterHeader, Integer.MAX_VALUE, 0, 1);
				// The fixed quote radios map in order to double quote, single quote and no quote;
				// the other radio takes its text field, limited to one character.
				bind(view.quoteOther, view.quoteOtherText, view.quoteDoubleQuote, view.quoteSingleQuote, view.noQuoteRadio).to(model.quotedChar, CSVPreferenceHandler.QUOTED_CHAR_DOUBLE_QUOTE, CSVPreferenceHandler.QUOTED_CHAR_SINGLE_QUOTE, CSVPreferenceHandler.QUOTED_CHAR_NO_QUOTE).withMaxLength(1);
				// The fixed separator radios map in order to comma, pipe, semicolon and tab; the
				// other radio takes its one-character text field.
				bind(view.separatorOther, view.separatorOtherText, view.separatorComma, view.separatorPipe, view.separatorSemiComma, view.separatorTab).to(model.charSeparator, CSVPreferenceHandler.CHAR_SEPARATOR_COMMA, CSVPreferenceHandler.CHAR_SEPARATOR_PIPE, CSVPreferenceHandler.CHAR_SEPARATOR_SEMI_COMMA, CSVPreferenceHandler.CHAR_SEPARATOR_TAB).withMaxLength(1);
			}
		};
		final Config config = ConfigHandler.getConfig();
		// Defaults when nothing is stored: tab separator, double quote, header row on, row-number
		// column on.
		settings.setCharSeparator(config.getStringConfigValue(IMPORT_CSV_SEPARATOR, CSVPreferenceHandler.CHAR_SEPARATOR_TAB));
		settings.setQuotedChar(config.getStringConfigValue(IMPORT_CSV_QUOTE, CSVPreferenceHandler.QUOTED_CHAR_DOUBLE_QUOTE));
		settings.setFirstRowHeaders(config.getBooleanConfigValue(IMPORT_CSV_FIRST_LINE_HEADER, true));
		settings.setIncludeRowNumberColumn(config.getBooleanConfigValue(IMPORT_CSV_INCLUDE_ROW_NUMBER, true));
		presenter.setObject(settings);
		// Allows the preview calls that follow in preview and getPreferences.
		ready = true;
	}

	private void enableControls(final CSVPreferenceDialog cpg) {
		final boolean enabled = settings != null && settings.getCharSeparator().length() > 0;
		// OK is enabled only while the separator is non-empty.
		cpg.okButton.setEnabled(enabled);
		if (enabled && ready) {
			ready = false;
			new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					try {
						cpg.getGlassPane().setVisible(true);
						cpg.getGlassPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
						previewInternal(cpg.prePreviewTable);
					} finally {
						// packAll runs in finally, so the columns are resized even if parsing
						// failed.
						cpg.prePreviewTable.packAll();
						cpg.getGlassPane().setVisible(false);
						cpg.getGlassPane().setCursor(null);
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Reads a sample of the file with the current settings into a new ImportTablePreview and
	 * installs it on the table. Errors are printed and shown in a dialog on the UI thread, and the
	 * outer finally always restores ready.
	 */
	private void previewInternal(final JTable previewTable) {
		try {
			ready = false;
			final File file = new File(model.getFileName());
			// Encoding is detected again on each preview and used to decode the file.
			final String encodingReal = encodingDetector.detectFileEncodingFast(file);
			final ImportTablePreview imp = new ImportTablePreview();
			final Vector data = imp.getData();
			final Vector headers = imp.getHeaders();
			String[] header = new String[] {};
			int rows = 0;
			int maxCols = 0;
			// The reader subclass overrides read to return getColumns once readRow finds a row,
			// and null at end of file.
			try (final Reader r = new SkipBOMReader(new FileInputStream(file), encodingReal); final CsvListReader csv = new CsvListReader(r, getPrefs()) {
				@Override
				public List<String> read() throws IOException {
					if (readRow()) {
						return getColumns();
					}
					return null;
				}
			}) {
				// Rows before the header are read and discarded; past end of file read returns
				// null and the loop carries on.
				for (int i = 0; i < settings.getSkipRowsBeforeHeader(); i++) {
					csv.read();
				}
				if (settings.isFirstRowHeaders()) {
					// Without a header row, header stays empty and every column is named by its
					// index.
					header = csv.getHeader(false);
				}
				for (int i = 0; i < settings.getSkipRowsAfterHeader(); i++) {
					csv.read();
				}

				// Row limit: a maxRows of 50 reads 50 rows, 1000 is capped to 200, and 0 means
				// 200. The loop runs that many times even past end of file, where nothing is
				// added.
				while (rows++ < (settings.getMaxRows() > 0 ? Math.min(MAX_ROWS, settings.getMaxRows()) : MAX_ROWS)) {
					final List<String> strings = csv.read();
					if (strings != null) {
						// Rows may differ in width; the widest row sets the column count.
						maxCols = Math.max(maxCols, strings.size());
						data.add(new Vector<Object>(strings));
					}
				}
				// columns without a header name are labelled by their index
				for (int i = 0; i < maxCols; i++) {
					// Example: header a,b,c with a widest row of 5 gives "a","b","c",3,4; a null
					// header cell becomes the text "null".
					if (i <= header.length - 1) {
						headers.add("" + header[i]);
					} else {
						headers.add(i);
					}
				}
				imp.setModelData(previewTable, settings, 8);
			} catch (final Exception ex) {
				ex.printStackTrace();
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(previewTable, "Could not read the file: " + ex.getMessage(), "Preview", JOptionPane.ERROR_MESSAGE));
			}
		} finally {
			ready = true;
		}
	}

	private CsvPreference getPrefs() {
		// The delimiter is the separator's first code point and the quote comes from getQuoteChar;
		// callers check that the separator is non-empty first.
		return new CsvPreference.Builder(getQuoteChar(), settings.getCharSeparator().codePointAt(0), "").build();
	}

	private char getQuoteChar() {
		// An empty quote setting gives char 0 as the quote character.
		if (settings.getQuotedChar().length() == 0) {
			return 0;
		}
		return settings.getQuotedChar().charAt(0);
	}
}
