/*
 * Builds a dialog for adding and editing database server entries. It has a left column of captions
 * and a right panel with a saved-entries combo, a server type combo, the address, login, password,
 * display name, color swatch, enabled flag, JDBC URL entry with a read-only preview, a database
 * list and a column of action buttons. The constructor builds the components, sets the title,
 * packs the dialog and centers it, and chooseDatabases then shows it. No listeners or data are
 * attached here, so the package-private component fields are the way for other code in this
 * package to fill the dialog and react to it.
 */
package com.torvirix.filerunner.view.database;

import com.torvirix.filerunner.view.core.HintTextField;
import com.siggemannen.view.ADialogView;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Every component field is assigned exactly once, in initComponents, so none is null once the
 * constructor returns.
 */
public class AddDatabaseView extends ADialogView {

	/**
	 * Passes the frame and true to the parent constructor, then builds, sizes and positions the
	 * dialog in that order.
	 */
	public AddDatabaseView(final JFrame mainframe) {
		super(mainframe, true);

		// Components and layouts must exist before pack, because pack sizes the dialog from their
		// preferred sizes.
		initComponents();

		setTitle("Add/edit database servers");
		// Packing happens before centering, so the centering call works from the dialog's final
		// size rather than an empty one.
		pack();

		centerOnCorrectScreen(mainframe);
	}

	/**
	 * Only makes the dialog visible; it neither loads nor returns any entries, so callers must
	 * fill the fields before calling it.
	 */
	public void chooseDatabases() {
		setVisible(true);
	}

	/**
	 * Creates every component, sets captions, hints and a few properties, then builds three
	 * GroupLayouts: jPanel1 for the caption column, jPanel2 for inputs and buttons, and jPanel3
	 * placing the two side by side. The unchecked suppression covers setModel on the raw-typed
	 * JComboBox fields.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// All components are created before any layout is built, because the GroupLayout groups
		// below take these references and need them non-null.
		jPanel3 = new JPanel();
		jPanel1 = new JPanel();
		savedConfigLabel = new JLabel();
		loginLabel = new JLabel();
		serverLabel = new JLabel();
		dbLabel = new JLabel();
		jLabel1 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		jPanel2 = new JPanel();
		savedConfigCombo = new JComboBox<>();
		passText = new JPasswordField();
		jScrollPane1 = new JScrollPane();
		dbList = new JList<>();
		newButton = new JButton();
		refreshButton = new JButton();
		saveButton = new JButton();
		removeButton = new JButton();
		revertChangesButton = new JButton();
		goButton = new JButton();
		adLoginCheckbox = new JCheckBox();
		serverTypeCombobox = new JComboBox<>();
		chkBoxURL = new JCheckBox();
		urlTextField = new HintTextField();
		serverDisplayNameText = new HintTextField();
		jLabel2 = new JLabel();
		colorLabel = new JLabel();
		changeColor = new JButton();
		serverEnabled = new JCheckBox();
		loginText = new HintTextField();
		serverText = new HintTextField();
		duplicateButton = new JButton();
		urlPreview = new HintTextField();
		passLabel = new JLabel();
		jLabel3 = new JLabel();

		savedConfigLabel.setText("Saved");

		loginLabel.setText("Login");

		serverLabel.setText("Server");

		dbLabel.setText("DBs");

		jLabel1.setText("URL");

		jLabel4.setText("Label");

		jLabel5.setText("Preview");

		// jLabel4 stretches across the full column width, while the other captions sit
		// left-aligned in a nested group with a zero-minimum trailing gap that absorbs any extra
		// width.
		final GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel1Layout
				.createSequentialGroup().addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
						.addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(jPanel1Layout.createSequentialGroup()
								.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING).addComponent(loginLabel)
										.addComponent(savedConfigLabel).addComponent(dbLabel).addComponent(serverLabel)
										.addComponent(jLabel1).addComponent(jLabel5))
								.addGap(0, 0, Short.MAX_VALUE)))));
		// Caption positions depend only on these fixed gaps and heights and are not tied to the
		// rows of jPanel2, so any change to row heights there needs a matching change here. For
		// example, serverLabel's top sits at 13 plus savedConfigLabel's height plus 18, and the
		// trailing container gap keeps at least 190 pixels below dbLabel.
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup().addGap(13, 13, 13).addComponent(savedConfigLabel)
						.addGap(18, 18, 18).addComponent(serverLabel).addGap(27, 27, 27).addComponent(loginLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
						.addGap(23, 23, 23).addComponent(jLabel4).addGap(18, 18, 18).addComponent(jLabel1)
						.addGap(18, 18, 18).addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(dbLabel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(190, Short.MAX_VALUE)));

		passText.setText("jPasswordField1");

		// The list is placed in the scroll pane's viewport, and only the scroll pane goes into the
		// layout, so a long list scrolls instead of growing the dialog.
		jScrollPane1.setViewportView(dbList);

		newButton.setText("New");

		refreshButton.setText("Test connection");

		saveButton.setText("Save");

		removeButton.setText("Remove");

		revertChangesButton.setText("Revert");

		goButton.setText("Close");

		adLoginCheckbox.setText("Use AD login");

		// DefaultComboBoxModel built from a non-empty array selects its first entry, so the combo
		// is never shown without a selection.
		serverTypeCombobox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		urlTextField.setHint("JDBC url like: jdbc:mysql://host1:33060/db");

		serverDisplayNameText.setHint("Server display name (my server... production)");

		jLabel2.setText("Color");

		// The etched border and hand cursor make the swatch read as a clickable box.
		colorLabel.setBorder(BorderFactory.createEtchedBorder());
		colorLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// A JLabel is transparent by default, so without this call any background color set on the
		// swatch would not paint.
		colorLabel.setOpaque(true);

		changeColor.setText("Change");

		loginText.setHint("Login user name");

		serverText.setHint("Server address / name:port, eg. localhost:1433");

		duplicateButton.setText("Duplicate");

		// Read-only, so the preview only displays a URL and cannot be typed into.
		urlPreview.setEditable(false);
		urlPreview.setHint("Url preview...");

		passLabel.setText("Pass");

		jLabel3.setText("Enabled");

		final GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// Rows run top to bottom: the saved combo at full width; type combo beside the address; AD
		// checkbox beside a 187-wide login field, the Pass caption and a password field that takes
		// the remaining width; a 307-wide display name, the Color caption, a 54-wide swatch and
		// the Change button. Below them, the URL checkbox and field, the preview and the list
		// share a column, with a 10-pixel gap before the button column. Each button has a
		// Short.MAX_VALUE maximum inside one parallel group, so all buttons stretch to the width
		// of the widest one.
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel2Layout
				.createSequentialGroup().addContainerGap()
				.addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
						.addComponent(savedConfigCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(jPanel2Layout.createSequentialGroup()
								.addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
										.addComponent(urlPreview, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(
												Alignment.LEADING, jPanel2Layout
														.createSequentialGroup().addComponent(chkBoxURL)
														.addPreferredGap(ComponentPlacement.RELATED).addComponent(urlTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addComponent(jScrollPane1))
								.addGap(10, 10, 10)
								.addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
										.addComponent(goButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(refreshButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(removeButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(saveButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(newButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(revertChangesButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(duplicateButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(jPanel2Layout.createSequentialGroup().addComponent(jLabel3)
												.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(serverEnabled)
												.addGap(0, 0, Short.MAX_VALUE))))
						.addGroup(jPanel2Layout.createSequentialGroup()
								.addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
										.addComponent(adLoginCheckbox, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(serverTypeCombobox, Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
										.addComponent(serverText, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(jPanel2Layout.createSequentialGroup()
												.addComponent(loginText, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(passLabel)
												.addPreferredGap(ComponentPlacement.RELATED).addComponent(passText))))
						.addGroup(jPanel2Layout.createSequentialGroup()
								.addComponent(serverDisplayNameText, GroupLayout.PREFERRED_SIZE, 307, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jLabel2)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(colorLabel, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
								.addGap(6, 6, 6).addComponent(changeColor).addGap(0, 0, Short.MAX_VALUE)))
				.addContainerGap()));
		// Fixed heights keep the input rows even: 32 for the type combo and address, 33, 29 and 31
		// for the login row, and 28 for the swatch, Change button and display name. The
		// non-resizable parallel group lines up the enabled flag, New button and preview against
		// the URL row plus a 47-pixel gap. In the last row the button stack runs beside the list,
		// and its flexible gap of at least 23 pushes Close to the bottom when the list is taller
		// than the buttons.
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel2Layout
				.createSequentialGroup().addContainerGap()
				.addComponent(savedConfigCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(
						jPanel2Layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(serverTypeCombobox, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
								.addComponent(serverText, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.UNRELATED)
				.addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(adLoginCheckbox, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
						.addComponent(loginText, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE).addComponent(passLabel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
						.addComponent(passText, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
				.addGap(5, 5, 5)
				.addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING, jPanel2Layout.createParallelGroup(Alignment.LEADING)
								.addComponent(colorLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
								.addComponent(changeColor, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
						.addGroup(Alignment.TRAILING, jPanel2Layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(serverDisplayNameText, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE).addComponent(jLabel2)))
				.addPreferredGap(ComponentPlacement.UNRELATED)
				.addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING, false)
						.addGroup(jPanel2Layout.createSequentialGroup().addComponent(serverEnabled)
								.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE).addComponent(newButton)
										.addComponent(urlPreview, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.UNRELATED))
						.addGroup(jPanel2Layout.createSequentialGroup().addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING).addComponent(chkBoxURL)
								.addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(urlTextField, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE).addComponent(jLabel3)))
								.addGap(47, 47, 47)))
				.addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel2Layout.createSequentialGroup().addComponent(duplicateButton).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(refreshButton).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(saveButton).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(removeButton).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(revertChangesButton).addPreferredGap(ComponentPlacement.RELATED, 23, Short.MAX_VALUE)
								.addComponent(goButton))
						.addComponent(jScrollPane1))
				.addGap(5, 5, 5)));

		final GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// jPanel1 keeps its preferred width, and jPanel2 takes any extra width when the dialog is
		// widened.
		jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel3Layout
				.createSequentialGroup().addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// The caption column stretches to the full height, while jPanel2 stays at its preferred
		// height.
		jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

		// The whole layout goes into the center region of the content pane.
		getContentPane().add(jPanel3, BorderLayout.CENTER);
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	JCheckBox adLoginCheckbox;
	JButton changeColor;
	JCheckBox chkBoxURL;
	JLabel colorLabel;
	JLabel dbLabel;
	/**
	 * Holds String entries and is shown through jScrollPane1 rather than being added to a layout
	 * directly.
	 */
	JList<String> dbList;
	JButton duplicateButton;
	JButton goButton;
	JLabel jLabel1;
	JLabel jLabel2;
	JLabel jLabel3;
	JLabel jLabel4;
	JLabel jLabel5;
	JPanel jPanel1;
	JPanel jPanel2;
	JPanel jPanel3;
	JScrollPane jScrollPane1;
	JLabel loginLabel;
	HintTextField loginText;
	JButton newButton;
	JLabel passLabel;
	JPasswordField passText;
	JButton refreshButton;
	JButton removeButton;
	JButton revertChangesButton;
	JButton saveButton;
	/**
	 * Raw-typed, so its items are untyped Objects and setModel on it is an unchecked call.
	 */
	JComboBox savedConfigCombo;
	JLabel savedConfigLabel;
	HintTextField serverDisplayNameText;
	JCheckBox serverEnabled;
	JLabel serverLabel;
	HintTextField serverText;
	JComboBox serverTypeCombobox;
	HintTextField urlPreview;
	HintTextField urlTextField;
	// End of variables declaration//GEN-END:variables
}
