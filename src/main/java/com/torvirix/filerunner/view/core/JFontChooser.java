/*
 * Font chooser panel whose two combo boxes and colour button all feed updatePreview, which redraws
 * the preview and the colour swatch from the current choice. The setters fill the controls and
 * then refresh the preview, and the getters read the controls back, with fallbacks when nothing is
 * selected. showDialog places this same component in a new modal dialog, blocks until that dialog
 * closes, and then takes the component out again so it can be shown another time; status records
 * which button closed it.
 */
package com.torvirix.filerunner.view.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Picks a font family, a size out of the given ones and a text colour, with a preview. The
 * first family entry is the standard font.
 */
public class JFontChooser extends JComponent {

	public static final int OK_OPTION = 0;
	public static final int CANCEL_OPTION = 1;
	public static final int ERROR_OPTION = -1;

	private static final String PREVIEW_TEXT = "AaBbYyZz 0123";
	private static final Integer DEFAULT_SIZE = 12;

	private final FontComboBox familyCombo = new FontComboBox();
	private final JComboBox<Integer> sizeCombo = new JComboBox<>();
	private final JLabel colorLabel = new JLabel();
	private final JButton colorButton = new JButton("Choose...");
	private final JLabel preview = new JLabel(PREVIEW_TEXT, SwingConstants.CENTER);
	private Color fontColor = Color.BLACK;
	/**
	 * ERROR_OPTION until showDialog first runs; each showDialog call resets it to CANCEL_OPTION.
	 */
	private int status = ERROR_OPTION;

	@SuppressWarnings("unchecked")
	public JFontChooser(int[] sizes) {
		familyCombo.setModel(new DefaultComboBoxModel<>(new Vector<>(familyCombo.getFonts())));
		familyCombo.adjustDropDownMenuWidth();
		for (int size : sizes) {
			sizeCombo.addItem(size);
		}
		// Selects 12 only when it is among the given sizes; otherwise the combo keeps the first
		// size added, or nothing for an empty array.
		sizeCombo.setSelectedItem(DEFAULT_SIZE);
		colorLabel.setOpaque(true);
		colorLabel.setPreferredSize(new Dimension(40, 18));
		colorLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		preview.setBorder(BorderFactory.createTitledBorder("Preview"));
		preview.setPreferredSize(new Dimension(320, 80));

		setLayout(new GridBagLayout());
		addRow(0, "Font:", familyCombo);
		addRow(1, "Size:", sizeCombo);
		JPanel colorRow = new JPanel(new BorderLayout(6, 0));
		colorRow.add(colorLabel, BorderLayout.WEST);
		colorRow.add(colorButton, BorderLayout.CENTER);
		addRow(2, "Color:", colorRow);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(6, 6, 6, 6);
		add(preview, c);

		// Listeners are added after the controls are filled, so filling them triggers no update;
		// the final updatePreview call paints the initial state.
		familyCombo.addActionListener(e -> updatePreview());
		sizeCombo.addActionListener(e -> updatePreview());
		colorButton.addActionListener(e -> {
			// A cancelled colour dialog returns null and leaves the colour as it was.
			Color chosen = JColorChooser.showDialog(this, "Font color", fontColor);
			if (chosen != null) {
				setSelectedFontColor(chosen);
			}
		});
		updatePreview();
	}

	private void addRow(int row, String label, JComponent component) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 6, 4, 6);
		add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		add(component, c);
	}

	private void updatePreview() {
		preview.setFont(getSelectedFont());
		preview.setForeground(fontColor);
		colorLabel.setBackground(fontColor);
	}

	/**
	 * The chosen family (the dialog font for the standard entry) in plain style at the chosen
	 * size.
	 */
	public Font getSelectedFont() {
		Object family = familyCombo.getSelectedItem();
		// Style is fixed to plain; a null family falls back to the dialog font.
		return new Font(family == null ? Font.DIALOG : family.toString(), Font.PLAIN, getSelectedFontSize());
	}

	/**
	 * Takes a family or a font name (as Font.getFontName gives it); an unknown name selects the
	 * standard font.
	 */
	public void setSelectedFontFamily(String name) {
		String family = name;
		// A name that isn't a listed family, such as a face name, is mapped to its family through
		// a Font built from it; Font maps an unknown name to the Dialog family, which is selected
		// only if the list holds it, and otherwise the selection is cleared.
		if (name != null && !familyCombo.getFonts().contains(name)) {
			family = new Font(name, Font.PLAIN, 1).getFamily();
		}
		familyCombo.setSelectedItem(family != null && familyCombo.getFonts().contains(family) ? family : null);
		updatePreview();
	}

	public int getSelectedFontSize() {
		Integer size = (Integer) sizeCombo.getSelectedItem();
		// Falls back to 12 when nothing is selected, as with an empty size list.
		return size == null ? DEFAULT_SIZE : size;
	}

	/**
	 * A size missing from the list is added to it.
	 */
	public void setSelectedFontSize(int size) {
		// Inserts before the first larger entry, keeping an ascending list ascending. Example:
		// into 8, 10, 14, size 12 goes at index 2.
		if (((DefaultComboBoxModel<Integer>) sizeCombo.getModel()).getIndexOf(size) < 0) {
			int at = 0;
			while (at < sizeCombo.getItemCount() && sizeCombo.getItemAt(at) < size) {
				at++;
			}
			sizeCombo.insertItemAt(size, at);
		}
		sizeCombo.setSelectedItem(size);
		updatePreview();
	}

	public Color getSelectedFontColor() {
		return fontColor;
	}

	public void setSelectedFontColor(Color color) {
		// Null means black, so the preview and the getter never see a null colour.
		this.fontColor = color == null ? Color.BLACK : color;
		updatePreview();
	}

	/**
	 * Shows the chooser in a modal dialog and returns OK_OPTION, or CANCEL_OPTION when the dialog
	 * is cancelled or closed.
	 */
	public int showDialog(Component parent) {
		// The owner is the parent itself when it is a window, else its enclosing window, or none
		// without a parent.
		Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(owner, "Select font", JDialog.ModalityType.APPLICATION_MODAL);
		OKCancelPanel buttons = new OKCancelPanel();
		// Reset before showing, so Cancel or the window's close box reports CANCEL_OPTION and only
		// the OK listener changes it.
		status = CANCEL_OPTION;
		buttons.getOkButton().addActionListener(e -> {
			status = OK_OPTION;
			dialog.dispose();
		});
		buttons.getCancelButton().addActionListener(e -> dialog.dispose());
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Enter presses OK.
		dialog.getRootPane().setDefaultButton(buttons.getOkButton());
		dialog.getContentPane().add(this, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// Blocks here until the dialog is disposed, because the dialog is application modal.
		dialog.setVisible(true);
		// Detaches this component from the disposed dialog so a later showDialog can add it to a
		// new one.
		dialog.getContentPane().remove(this);
		return status;
	}
}
