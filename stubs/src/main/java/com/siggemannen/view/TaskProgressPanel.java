// Stand-in for the outside library com.siggemannen.view: the label, progress bar and buttons of one running UITask (internal).
package com.siggemannen.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the task's label, a bar (percent, or indeterminate for status-only tasks) carrying the
 * latest status message, a cancel button and, when given, a background button.
 */
public class TaskProgressPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final UITask<?> task;
	private final JProgressBar bar = new JProgressBar(0, 100);
	private final JButton cancelButton;

	/**
	 * @param onCancel runs after the task was marked cancelled, may be null
	 * @param backgroundText text of the background button, null for none
	 * @param onBackground runs when the background button is pressed
	 */
	public TaskProgressPanel(UITask<?> task, Runnable onCancel, String backgroundText, Runnable onBackground) {
		super(new BorderLayout(5, 5));
		this.task = task;
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (task.getLabel() != null) {
			add(new JLabel(task.getLabel()), BorderLayout.NORTH);
		}
		bar.setIndeterminate(!task.isDeterminate());
		bar.setStringPainted(true);
		bar.setString("");
		add(bar, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		if (backgroundText != null) {
			JButton background = new JButton(backgroundText);
			background.addActionListener(e -> onBackground.run());
			buttons.add(background);
		}
		cancelButton = new JButton(task.getCancelButtonText() != null ? task.getCancelButtonText() : "Cancel");
		cancelButton.addActionListener(e -> {
			task.getProgress().cancel();
			cancelButton.setEnabled(false);
			if (onCancel != null) {
				onCancel.run();
			}
		});
		buttons.add(cancelButton);
		add(buttons, BorderLayout.SOUTH);

		task.getProgress().addChangeListener(this::refresh);
		refresh();
	}

	private void refresh() {
		UITask.Progress p = task.getProgress();
		if (task.isDeterminate()) {
			bar.setValue(p.getPercent());
		}
		String message = p.getMessage();
		bar.setString(p.isCancelled() ? "Cancelling..." + (message != null ? " " + message : "") : message != null ? message : "");
	}

	/**
	 * Ends the display: stops the bar, shows text and disables cancelling.
	 */
	public void setFinished(String text) {
		bar.setIndeterminate(false);
		bar.setValue(100);
		bar.setString(text);
		cancelButton.setEnabled(false);
	}
}
