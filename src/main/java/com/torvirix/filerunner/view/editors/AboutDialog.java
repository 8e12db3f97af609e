/*
 * Builds a fixed-size about dialog: a column of labels holding the program name with its icon, the
 * version, the Java runtime and a one-line description, above a Close button.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.core.DialogView;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Help > About: program name, version and the Java it runs on.
 */
public class AboutDialog extends DialogView {

	public AboutDialog(final java.awt.Frame parent, final boolean modal) {
		super(parent, "About FileRunner", modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		final JLabel name = new JLabel("FileRunner");
		name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize2D() * 1.6f));
		name.setIcon(new ImageIcon(DEFAULT_ICON));

		// The implementation version comes from the jar manifest; it is null when the code runs
		// without one, for example from compiled classes, hence the fallback text.
		final String version = getClass().getPackage().getImplementationVersion();
		final JPanel text = new JPanel(new GridLayout(0, 1, 0, 4));
		text.add(name);
		text.add(new JLabel("Version: " + (version != null ? version : "development build")));
		text.add(new JLabel("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
		text.add(new JLabel("SQL editor and script runner for several databases at once"));

		final JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		// Pressing Enter in the dialog presses Close.
		getRootPane().setDefaultButton(close);
		final JPanel buttons = new JPanel();
		buttons.add(close);

		final JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(16, 16, 10, 16));
		content.add(text, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContent(content, false);
		setResizable(false);
	}
}
