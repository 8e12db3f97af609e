/*
 * Base for Swing menu actions that fills AbstractAction's standard keys from constructor
 * arguments. One form sets name, icon, tooltip and mnemonic, and the other sets name, tooltip,
 * mnemonic and accelerator with no icon; subclasses supply actionPerformed.
 */
package com.torvirix.filerunner.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public abstract class AMenuAction extends AbstractAction {

	public AMenuAction(String text, ImageIcon icon, String desc,
			Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
	}

	public AMenuAction(String text, Integer mnemonic, KeyStroke accel,
			String desc) {
		super(text, null);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
		putValue(ACCELERATOR_KEY, accel);
	}

	public abstract void actionPerformed(ActionEvent e);

}
