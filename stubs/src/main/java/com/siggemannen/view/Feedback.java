// Stand-in for the outside library com.siggemannen.view: error dialogs with details.
package com.siggemannen.view;

import java.awt.Component;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

public class Feedback {

	public Feedback() {
	}

	/**
	 * Shows title and message in an error dialog over parent; the exception (may be null) is under
	 * its details button.
	 */
	public void showError(Component parent, String title, String message, Exception ex) {
		ErrorInfo info = new ErrorInfo(title, message, null, null, ex, Level.SEVERE, null);
		if (SwingUtilities.isEventDispatchThread()) {
			JXErrorPane.showDialog(parent, info);
		} else {
			SwingUtilities.invokeLater(() -> JXErrorPane.showDialog(parent, info));
		}
	}
}
