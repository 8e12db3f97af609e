/*
 * An action that does nothing when performed and only carries an id and an optional default key
 * stroke, which stays null when it is built with the id alone.
 */
package com.torvirix.filerunner.action;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class AMarkerAction implements FileRunnerAction {
	private final String id;
	private final KeyStroke stroke;

	public AMarkerAction(String id, KeyStroke kstroke) {
		this.id = id;
		this.stroke = kstroke;
	}

	public AMarkerAction(String id) {
		this.id = id;
		this.stroke = null;
	}

	public void actionPerformed(ActionEvent event) {
	}

	public KeyStroke getDefaultKeyStroke() {
		return this.stroke;
	}

	public String id() {
		return this.id;
	}
}
