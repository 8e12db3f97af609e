/*
 * Menu action whose behaviour is either a Runnable or an ActionListener, chosen by constructor,
 * with the other left null. The shorter constructors chain down to the Runnable form and pass null
 * for icon, mnemonic and accelerator. No constructor sets a tooltip.
 */
package com.torvirix.filerunner.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class MenuAction extends AMenuAction {

	private final Runnable runnable;
	private final ActionListener listener;

	public MenuAction(String text, Runnable runnable) {
		this(text, null, null, runnable);
	}

	public MenuAction(String text, ImageIcon icon, Integer mnemonic,
			Runnable runnable) {
		this(text, icon, mnemonic, null, runnable);
	}

	public MenuAction(String text, ImageIcon icon, Integer mnemonic,
			KeyStroke accel, Runnable runnable) {
		super(text, mnemonic, accel, null);
		// The parent constructor used here takes no icon, so the icon is stored afterwards under
		// SMALL_ICON.
		putValue(SMALL_ICON, icon);
		this.runnable = runnable;
		this.listener = null;
	}

	public MenuAction(String text, ImageIcon icon, Integer mnemonic,
			KeyStroke accel, ActionListener listener) {
		super(text, mnemonic, accel, null);
		putValue(SMALL_ICON, icon);
		this.runnable = null;
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null listener means a Runnable constructor was used, so the event is ignored and the
		// Runnable runs instead.
		if (this.listener == null) {
			this.runnable.run();
		} else
			this.listener.actionPerformed(e);
	}

}
