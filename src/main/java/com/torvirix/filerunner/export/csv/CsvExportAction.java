/*
 * Exports result tables to CSV as one Guice singleton. getPreferences shows CSVPanel in a dialog,
 * prefills it from the stored config and, on confirmation, saves the choices back and returns a
 * CsvPreference. getFile opens a file chooser only for a non-null preference, so a cancelled
 * dialog never reaches file selection. The preference goes to the CsvExporter given to the base
 * class, and more than one table means one file per table.
 */
package com.torvirix.filerunner.export.csv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.PreferenceHelper;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.supercsv.prefs.CsvPreference;
import org.supercsv.quote.AlwaysQuoteMode;
import org.supercsv.quote.NormalQuoteMode;
import org.supercsv.quote.QuoteMode;

@Singleton
public class CsvExportAction extends ExportAction<CsvPreference> {

	/**
	 * Config keys: the three character settings are stored as strings, and the quote mode as a
	 * number where 0 means always quote and 1 means quote when needed.
	 */
	private final static String EXPORTS_CSV_QUOTE_MODE = "exports.csv.quoteMode";
	private final static String EXPORTS_CSV_NL = "exports.csv.nl";
	private final static String EXPORTS_CSV_QUOTE = "exports.csv.quote";
	private final static String EXPORTS_CSV_SEPARATOR = "exports.csv.separator";

	/**
	 * These constants serve both as switch case labels and as the values bound to the radio
	 * buttons, so a stored string must equal one exactly to reselect its button.
	 */
	private final static String SINGLE_QUOTE = "'";
	private final static String SEMI_COMMA = ";";
	private final static String COMMA = ",";
	private final static String DOUBLE_QUOTE = "\"" ;
	private final static String TAB = "\t" ;

	@Inject
	public CsvExportAction(@Named("mainFrame") JFrame mainFrame) {
		// The exporter instance is created once here and, because the class is a singleton, shared
		// by every export.
		super("CSV", new CsvExporter(), mainFrame);
	}

	@Override
	public String getFile(CsvPreference preferences) {
		// A null here comes from getPreferences when the dialog was not confirmed, so no file is
		// chosen.
		if (preferences == null) {
			return null;
		}
		return getFileToExportTo(new FileNameExtensionFilter("Text (*.txt)", "txt"),
								 new FileNameExtensionFilter("CSV (*.csv)", "csv"));
	}

	@Override
	public CsvPreference getPreferences(List<IResultSetTable> model, boolean selectionOnly) {
		// setVisible further down is followed directly by reading the return status, so the dialog
		// has to block until it closes.
		DialogView dv = new DialogView(container, true);
		CSVPanel csv = new CSVPanel();
		dv.setContent(csv, true);

		dv.pack();
		dv.setTitle("Get csv preferences");
		dv.centerOnCorrectScreen(container);

		Config config = ConfigHandler.getConfig();
		// getDelimiterChar returns an int, so the cast is needed: without it a tab would be stored
		// as the digits "9" instead of the tab character; the quote default takes the standard
		// preference's quote char and the line ending defaults to the platform separator.
		String defaultSeparator = config.getStringConfigValue(EXPORTS_CSV_SEPARATOR, (char) CsvPreference.TAB_PREFERENCE.getDelimiterChar() + "") ;
		String defaultQuote = config.getStringConfigValue(EXPORTS_CSV_QUOTE, CsvPreference.STANDARD_PREFERENCE.getQuoteChar() + "");
		String nl = config.getStringConfigValue(EXPORTS_CSV_NL, System.getProperty("line.separator"));
		int quoteStyle = config.getNumberConfigValue(EXPORTS_CSV_QUOTE_MODE, 0).intValue();
		// Each value list is one shorter than its button list: the last button pairs with the text
		// field instead of a fixed value.
		PreferenceHelper.PreferenceValue sep = PreferenceHelper
				.bind(Arrays.asList(new JRadioButton[]{csv.separatorTab, csv.separatorComma, csv.separatorSemiComma, csv.separatorOther}),
					  Arrays.asList(TAB, COMMA, SEMI_COMMA), csv.separatorOtherText, 1);
		PreferenceHelper.PreferenceValue quote = PreferenceHelper.bind(
				Arrays.asList(new JRadioButton[]{csv.quoteDoubleQuote, csv.quoteSingleQuote, csv.quoteOther}), Arrays.asList(DOUBLE_QUOTE, SINGLE_QUOTE),
				csv.quoteOtherText, 1);
		PreferenceHelper.PreferenceValue eol = PreferenceHelper.bind(Arrays.asList(new JRadioButton[]{csv.eolN, csv.eolR, csv.eolRN, csv.eolOther}),
													Arrays.asList("\n", "\r", "\r\n"), csv.eolOtherText, -1);

		// doClick fires the button's action listeners like a real click; an unrecognised stored
		// string selects Other and copies the string into its field, and an empty one leaves no
		// button selected.
		switch (nl) {
			case "\n":
				csv.eolN.doClick();
				break;
			case "\r":
				csv.eolR.doClick();
				break;
			case "\r\n":
				csv.eolRN.doClick();
				break;
			case "":
				break;
			default: {
				csv.eolOther.setSelected(true);
				csv.eolOtherText.setEnabled(true);
				csv.eolOtherText.setText(nl);
				break;
			}
		}

		// These two instances are kept so the renderer and the saving code can compare against the
		// exact objects placed in the combo.
		AlwaysQuoteMode alwaysQuoteMode = new AlwaysQuoteMode();
		NormalQuoteMode normalQuoteMode = new NormalQuoteMode();
		Binder.Presenter<QuoteMode> qm = Binder.bindToCombo(csv.quoteStyleCombo, Arrays.asList(new QuoteMode[]{alwaysQuoteMode, normalQuoteMode}));

		// Only alwaysQuoteMode gets "Always quote"; every other mode is shown as "Quote when
		// needed".
		csv.quoteStyleCombo.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				QuoteMode mode = (QuoteMode) value;

				if (mode.equals(alwaysQuoteMode)) {
					setText("Always quote");
				} else {
					setText("Quote when needed");
				}

				return this;
			}
		});

		// if we are not on default values..
		switch (defaultSeparator) {
			case "":
				break;
			case TAB:
				csv.separatorTab.doClick();
				break;
			case COMMA:
				csv.separatorComma.doClick();
				break;
			case SEMI_COMMA:
				csv.separatorSemiComma.doClick();
				break;
			// Any stored separator that isn't one of the three presets is restored through the
			// Other field, for example "|".
			default:
				// other
				csv.separatorOther.setSelected(true);
				csv.separatorOtherText.setEnabled(true);
				csv.separatorOtherText.setText(defaultSeparator);
				break;
		}

		switch (defaultQuote) {
			case "":    break;
			case DOUBLE_QUOTE:
				csv.quoteDoubleQuote.doClick();
				break;
			case SINGLE_QUOTE:
				csv.quoteSingleQuote.doClick();
				break;
			default:
				// other
				csv.quoteOther.setSelected(true);
				csv.quoteOtherText.setEnabled(true);
				csv.quoteOtherText.setText(defaultQuote);
				break;
		}

		// Any number other than 0 or 1 leaves the combo as the binding set it.
		switch (quoteStyle) {
			case 0:
				csv.quoteStyleCombo.setSelectedItem(alwaysQuoteMode);
				break;
			case 1:
				csv.quoteStyleCombo.setSelectedItem(normalQuoteMode);
				break;
		}

		dv.setVisible(true);

		// 1 means the dialog was confirmed
		if (dv.getReturnStatus() == 1) {

			// Only the first character of each chosen value is kept, so "ab" as a quote becomes
			// 'a'.
			char quoteChar = quote.getValue().charAt(0);
			char delimiterChar = sep.getValue().charAt(0);
			String endOfLineSymbols = eol.getValue();

			// The combo model holds wrappers, so the QuoteMode is unwrapped from its ValueHolder.
			QuoteMode quoteMode = (QuoteMode) ((ValueHolder) qm.getModel().getObject()).getValue();

			config.setConfigValue(EXPORTS_CSV_QUOTE, String.valueOf(quoteChar ));
			config.setConfigValue(EXPORTS_CSV_SEPARATOR, String.valueOf(delimiterChar));
			config.setConfigValue(EXPORTS_CSV_NL, endOfLineSymbols);
			// Stored with the same 0 and 1 codes that the quoteStyle switch reads on the next
			// export.
			config.setConfigValue(EXPORTS_CSV_QUOTE_MODE, quoteMode.equals(normalQuoteMode) ? 1: 0);

			return new CsvPreference.Builder(quoteChar, delimiterChar, endOfLineSymbols).useQuoteMode(quoteMode).build();
		}

		// Any return status other than 1 counts as cancelled, and getFile turns the null into no
		// file.
		return null;
	}

	@Override
	protected boolean isFilePerModel(List<IResultSetTable> model, boolean selectionOnly) {
		// With two or more tables each gets its own file; a single table gets one.
		if (model.size() > 1) {
			return true;
		}
		return false;
	}

	@Override
	public String getIcon() {
		return "csv.png";
	}

}
