/*
 * A Swing form that holds the CSV export options, built entirely by initComponents when the panel
 * is constructed. It has a row of separator choices, a row of quotation characters, a quote-style
 * combo box and a row of line endings. Each radio row sits in its own ButtonGroup and ends in an
 * "Other" button beside a free-text field. The panel only lays the controls out: it reads no
 * values and attaches no listeners. CsvExportAction reaches the package-private fields directly to
 * bind them, prefill them from config and read the user's choices after the dialog closes.
 */
package com.torvirix.filerunner.export.csv;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.supercsv.quote.QuoteMode;

/**
 * JPanel is Serializable, and no serialVersionUID is declared, so the warning is silenced here.
 */
@SuppressWarnings("serial")
public class CSVPanel extends JPanel {

	// Variables declaration - do not modify

	JLabel jLabel1;

	/**
	 * Package-private like the other unmodified fields, so CsvExportAction in the same package can
	 * reach it.
	 */
	JLabel jLabel2;

	private JLabel jLabel3;

	private JLabel jLabel4;

	private JPanel jPanel4;

	/**
	 * Free-text separator next to separatorOther; CsvExportAction keeps only the first character
	 * of the chosen separator, so typing "||" yields '|'.
	 */
	JTextField separatorOtherText;
	/**
	 * Free-text quote next to quoteOther; as with the separator, only its first character reaches
	 * the CSV preference.
	 */
	JTextField quoteOtherText;

	/**
	 * Makes the four separator radio buttons mutually exclusive; without it several could be
	 * selected at once.
	 */
	private ButtonGroup sepGroup;

	/**
	 * Same exclusivity for the three quotation-character buttons.
	 */
	private ButtonGroup quoteGroup;

	/**
	 * Same exclusivity for the four line-ending buttons.
	 */
	private ButtonGroup lineEndingGroup;

	JRadioButton separatorComma;

	/**
	 * Created empty; CsvExportAction fills it with QuoteMode instances and installs a renderer
	 * that gives them readable names.
	 */
	JComboBox<QuoteMode> quoteStyleCombo;

	/**
	 * The last button of the separator row, paired with separatorOtherText rather than a fixed
	 * value.
	 */
	JRadioButton separatorOther;

	JRadioButton separatorSemiComma;

	JRadioButton separatorTab;

	JRadioButton quoteDoubleQuote;

	JRadioButton quoteOther;

	JRadioButton quoteSingleQuote;

	/**
	 * Line-ending buttons map in order to "\n", "\r" and "\r\n" in CsvExportAction; eolOther takes
	 * its text from eolOtherText.
	 */
	JRadioButton eolN;

	JRadioButton eolR;

	JRadioButton eolRN;

	JRadioButton eolOther;

	/**
	 * Unlike the separator and quote fields, its whole text is used as the end-of-line string, not
	 * just the first character.
	 */
	JTextField eolOtherText;

	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form CSVPanel
	 */
	public CSVPanel() {
		// Every field is non-null once the constructor returns, which CsvExportAction relies on
		// when it binds them.
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// The groups are created first because the buttons are added to them as each one is
		// configured below.
		sepGroup = new ButtonGroup();
		quoteGroup = new ButtonGroup();
		lineEndingGroup = new ButtonGroup();
		jPanel4 = new JPanel();
		jLabel1 = new JLabel();
		separatorTab = new JRadioButton();
		separatorComma = new JRadioButton();
		separatorSemiComma = new JRadioButton();
		separatorOther = new JRadioButton();
		separatorOtherText = new JTextField();
		jLabel2 = new JLabel();
		quoteDoubleQuote = new JRadioButton();
		quoteSingleQuote = new JRadioButton();
		quoteOther = new JRadioButton();
		quoteOtherText = new JTextField();
		jLabel3 = new JLabel();

		// Typed to QuoteMode so the selected item can be cast back to a quote mode without
		// conversion.
		quoteStyleCombo = new JComboBox<>();

		jLabel4 = new JLabel();
		eolN = new JRadioButton();
		eolR = new JRadioButton();
		eolRN = new JRadioButton();
		eolOther = new JRadioButton();
		eolOtherText = new JTextField();

		jLabel1.setText("Separator char");

		sepGroup.add(separatorTab);
		// The escaped backslash shows the two characters \t as text, not an actual tab character.
		separatorTab.setText("Tab \\t");

		sepGroup.add(separatorComma);
		separatorComma.setText("Comma \",\"");

		sepGroup.add(separatorSemiComma);
		separatorSemiComma.setText("Semicolon \";\"");

		sepGroup.add(separatorOther);
		separatorOther.setText("Other:");

		jLabel2.setText("Quotation character");

		quoteGroup.add(quoteDoubleQuote);
		quoteDoubleQuote.setText("Double-quote \"");

		quoteGroup.add(quoteSingleQuote);
		quoteSingleQuote.setText("Single-quote '");

		quoteGroup.add(quoteOther);
		quoteOther.setText("Other:");

		jLabel3.setText("Quote style");

		jLabel4.setText("End of line character");

		lineEndingGroup.add(eolN);
		// These labels also show escape sequences as literal text; the real line-ending strings
		// are supplied by CsvExportAction.
		eolN.setText("\\n");

		lineEndingGroup.add(eolR);
		eolR.setText("\\r");

		lineEndingGroup.add(eolRN);
		eolRN.setText("\\r\\n");

		lineEndingGroup.add(eolOther);
		eolOther.setText("Other");

		// The inner panel holds every control; the outer layout further down only places this
		// panel.
		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		// Everything hangs in one left-aligned column; the quote and separator rows share a
		// non-resizable parallel group, so the wider of the two sets their common width;
		// separatorOtherText is fixed at 41 pixels and eolOtherText at 35; the quote-style combo
		// shares a group with the line-ending row and stretches to that row's width.
		jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup().addContainerGap()
						.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabel1).addComponent(jLabel2)
								.addGroup(jPanel4Layout.createSequentialGroup()
										.addGroup(jPanel4Layout
												.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
												.addGroup(
														jPanel4Layout.createSequentialGroup().addComponent(quoteDoubleQuote)
																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(quoteSingleQuote)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(quoteOther)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(quoteOtherText))
												.addGroup(jPanel4Layout.createSequentialGroup().addComponent(separatorTab)
														.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(separatorComma)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(separatorSemiComma)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(separatorOther)))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(separatorOtherText, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE))
								.addComponent(jLabel3)
								.addComponent(jLabel4)
								.addGroup(jPanel4Layout.createSequentialGroup()
										.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
												.addComponent(quoteStyleCombo,
														GroupLayout.Alignment.LEADING,
														0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addGroup(GroupLayout.Alignment.LEADING,
														jPanel4Layout.createSequentialGroup().addComponent(eolN)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(eolR)
																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(eolRN)
																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(eolOther)))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(eolOtherText, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// Vertically the order is label, separator row, label, quote row, label, combo, label,
		// line-ending row; each row is baseline-aligned so the text fields line up with the button
		// captions, and the bottom gap is at least 23 and may grow.
		jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup()
						.addContainerGap().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(separatorTab).addComponent(separatorComma).addComponent(separatorSemiComma).addComponent(separatorOther).addComponent(separatorOtherText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jLabel2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(quoteDoubleQuote).addComponent(quoteSingleQuote).addComponent(quoteOther).addComponent(quoteOtherText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel3).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(quoteStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel4).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(eolN).addComponent(eolR).addComponent(eolRN).addComponent(eolOther).addComponent(eolOtherText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(23, Short.MAX_VALUE)));

		// The outer layout lets jPanel4 fill the full width but keeps it at its preferred height;
		// a gap with zero minimum below it takes any extra height, so the controls stay at the
		// top.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents
}
