package com.torvirix.filerunner.core;

import com.torvirix.filerunner.core.IFeedback.IFeedbackResult;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Builds and shows a modal message or question. Custom button labels replace the buttons of the
 * button type; the answer is the position of the pressed button, or CLOSED.
 */
public class Feedbacker {

	public enum ButtonType {
		/** An information message with an OK button. */
		INFO(JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, "Message"),
		/** A question with Yes (FIRST) and No (SECOND). */
		YES_NO(JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, "Confirm");

		private final int optionType;
		private final int messageType;
		private final String defaultTitle;

		ButtonType(int optionType, int messageType, String defaultTitle) {
			this.optionType = optionType;
			this.messageType = messageType;
			this.defaultTitle = defaultTitle;
		}
	}

	private final String message;
	private final Component parent;
	private String title;
	private ButtonType buttonType;
	private String[] buttons;

	public Feedbacker(String message) {
		this(message, null);
	}

	public Feedbacker(String message, Component parent) {
		this.message = message;
		this.parent = parent;
	}

	public Feedbacker title(String title) {
		this.title = title;
		return this;
	}

	public Feedbacker messageType(ButtonType buttonType) {
		this.buttonType = buttonType;
		return this;
	}

	public Feedbacker buttons(String... labels) {
		this.buttons = labels;
		return this;
	}

	public IFeedbackResult display() {
		// Custom buttons without a type ask a question; otherwise the default is a plain message.
		ButtonType type = buttonType != null ? buttonType : buttons != null ? ButtonType.YES_NO : ButtonType.INFO;
		int optionType = buttons != null ? JOptionPane.DEFAULT_OPTION : type.optionType;
		int answer = JOptionPane.showOptionDialog(parent, message, title != null ? title : type.defaultTitle, optionType,
				type.messageType, null, buttons, buttons != null ? buttons[0] : null);
		switch (answer) {
		case 0:
			return IFeedbackResult.FIRST;
		case 1:
			return IFeedbackResult.SECOND;
		case 2:
			return IFeedbackResult.THIRD;
		default:
			return IFeedbackResult.CLOSED;
		}
	}
}
