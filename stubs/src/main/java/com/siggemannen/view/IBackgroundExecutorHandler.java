// Stand-in for the outside library com.siggemannen.view: handle of a UIBackgroundRunner task that can be sent to the background.
package com.siggemannen.view;

public interface IBackgroundExecutorHandler {

	/**
	 * Shows the progress dialog of a task sent to the background again, while it still runs.
	 */
	void toForeground();

	boolean isInBackground();
}
