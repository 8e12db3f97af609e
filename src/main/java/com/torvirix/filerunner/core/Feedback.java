package com.torvirix.filerunner.core;

import javax.swing.JComponent;

/**
 * Shows messages as modal dialogs over the target component.
 */
public class Feedback implements IFeedback {

	@Override
	public IFeedbackResult showMessage(JComponent target, String message) {
		return new Feedbacker(message, target).display();
	}
}
