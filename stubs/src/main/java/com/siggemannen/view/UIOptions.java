// Stand-in for the outside library com.siggemannen.view: the settings a UIOption builder collects (internal).
package com.siggemannen.view;

import java.awt.Image;
import java.util.function.Consumer;

import javax.swing.RootPaneContainer;

/**
 * Dialog owner, texts, icon, error callback and the consumers that receive the progress and
 * background handles. Unset entries stay null.
 */
final class UIOptions {

	RootPaneContainer owner;
	String title;
	String label;
	String cancelButtonText;
	Image icon;
	Consumer<Exception> exceptionCallback;
	Consumer<ICompletionProgress> completionProgress;
	Consumer<IStatusProgress> progress;
	Consumer<IBackgroundExecutorHandler> backgroundHandler;
	String backgroundButtonText;

	UIOptions copy() {
		UIOptions c = new UIOptions();
		c.owner = owner;
		c.title = title;
		c.label = label;
		c.cancelButtonText = cancelButtonText;
		c.icon = icon;
		c.exceptionCallback = exceptionCallback;
		c.completionProgress = completionProgress;
		c.progress = progress;
		c.backgroundHandler = backgroundHandler;
		c.backgroundButtonText = backgroundButtonText;
		return c;
	}
}
