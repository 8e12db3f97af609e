package com.torvirix.filerunner.view.core;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Button bar with an OK and a Cancel button, right aligned. The owner wires the buttons.
 */
public class OKCancelPanel extends JPanel {

	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");

	public OKCancelPanel() {
		super(new FlowLayout(FlowLayout.RIGHT));
		add(okButton);
		add(cancelButton);
	}

	public JButton getOkButton() {
		return okButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}
}
