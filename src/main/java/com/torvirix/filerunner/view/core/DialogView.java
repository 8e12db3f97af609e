/*
 * Base for the application's dialogs: it sets the shared icon on each dialog and builds the
 * content, optionally with an OK/Cancel row wired to the actions of ADialogView.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.view.IconUtils;
import com.siggemannen.view.ADialogView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.JPanel;

public class DialogView extends ADialogView {

	/**
	 * Loaded once when the class initialises and shared by all instances.
	 */
	public static final Image			DEFAULT_ICON	= IconUtils.getIcon("flash.png").getImage();

	public DialogView(final java.awt.Frame parent, final boolean modal) {
		super(parent, modal);
		setIconImage(DEFAULT_ICON);
	}

	/**
	 * The title is applied after the two-argument constructor has set the icon.
	 */
	public DialogView(final java.awt.Frame parent, final String title, final boolean modal) {
		this(parent, modal);
		setTitle(title);
	}

	/**
	 * Returns the OK/Cancel panel when addButtons is true, and null otherwise. With buttons, jp
	 * fills the center and the buttons sit at the right end of a strip along the bottom. pack
	 * sizes the dialog to the result, so jp should be complete before this call.
	 */
	public OKCancelPanel setContent(final JPanel jp, final boolean addButtons) {
		OKCancelPanel standardButtons = null;
		if (addButtons) {
			JPanel j = new JPanel();
			j.setLayout(new BorderLayout());
			j.add(jp, BorderLayout.CENTER);
			JPanel p3 = new JPanel(new BorderLayout());
			j.add(p3, BorderLayout.SOUTH);
			standardButtons = createStandardButtons();
			p3.add(standardButtons, BorderLayout.EAST);
			getContentPane().add(j);
		} else {
			getContentPane().add(jp);
		}
		pack();
		return standardButtons;
	}

	/**
	 * Hooks the panel's two buttons to the cancel and OK handling of ADialogView.
	 */
	private OKCancelPanel createStandardButtons() {
		OKCancelPanel ok = new OKCancelPanel();
		addCancelAction(ok.getCancelButton());
		addOKAction(ok.getOkButton());
		return ok;
	}
}
