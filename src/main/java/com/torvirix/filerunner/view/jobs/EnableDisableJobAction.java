/*
 * Handles the enable/disable action for the selected jobs. JobAction.getSelectedJobs groups the
 * selected jobs by server, and the action counts how many are enabled and how many are disabled.
 * It then asks the user to confirm or to pick ENABLE or DISABLE. If any server needs parameters
 * for that command, each server is executed in turn on the calling thread with the shared runner.
 * Otherwise every server runs inside one UIBackgroundRunner task, and its results are printed.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;
import com.siggemannen.view.multiple.MultipleUIBackgroundRunner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

class EnableDisableJobAction implements ActionListener {
	private final MultipleUIBackgroundRunner runner;
	private final JMemoryFrame frame;
	private final JobView jobView;
	private final JobViewModel jobViewModel;

	EnableDisableJobAction(MultipleUIBackgroundRunner runner, JMemoryFrame frame, JobView jobView,
			JobViewModel jobViewModel) {
		this.runner = runner;
		this.frame = frame;
		this.jobView = jobView;
		this.jobViewModel = jobViewModel;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Map<IJobServer, List<IJobObject>> jobs = JobAction.getSelectedJobs(jobView.jobTable, jobViewModel);

		// AtomicInteger counters are used because the forEach lambda cannot reassign local ints.
		AtomicInteger enabledCount = new AtomicInteger(0);
		AtomicInteger disabledCount = new AtomicInteger(0);
		AtomicInteger count = new AtomicInteger(0);
		jobs.values().stream().flatMap(List::stream).forEach(jobObject -> {
			count.incrementAndGet();
			if (jobObject.isEnabled()) {
				enabledCount.incrementAndGet();
			} else {
				disabledCount.incrementAndGet();
			}
		});

		// If nothing is selected, the action returns before showing any dialog.
		if (count.get() == 0) {
			return;
		}

		ICommand command = null;
		// Only a mixed selection gets the three-way choice. For example, 3 selected jobs with 2
		// enabled and 1 disabled reach the else branch, while 3 disabled jobs get a yes/no dialog
		// to enable them.
		if (enabledCount.get() == 0) {
			// All selected jobs are disabled, so offer to enable them
			if (JOptionPane.showConfirmDialog(frame, "Do you want to enable " + count + " jobs?", "Confirm",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			command = StandardJobCommand.ENABLE;
		} else if (disabledCount.get() == 0) {
			// All selected jobs are enabled, so offer to disable them
			if (JOptionPane.showConfirmDialog(frame, "Do you want to disable " + count + " jobs?", "Confirm",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			command = StandardJobCommand.DISABLE;
		} else {
			// Ask what
			String[] options = { "Enable jobs", "Disable jobs", "Cancel" };
			int result = JOptionPane.showOptionDialog(frame, "Do you want to enable or disable " + count + " jobs?",
					"Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
					options[2]);
			// showOptionDialog returns the index of the chosen button: 0 (YES_OPTION) means
			// "Enable jobs" and 1 (NO_OPTION) means "Disable jobs". Index 2 for Cancel, or -1 when
			// the dialog is closed, falls to default and aborts.
			switch (result) {
			case JOptionPane.YES_OPTION:
				command = StandardJobCommand.ENABLE;
				break;
			case JOptionPane.NO_OPTION:
				command = StandardJobCommand.DISABLE;
				break;
			case JOptionPane.CANCEL_OPTION:
			default:
				return;
			}
		}

		// command is reassigned above, so it is not effectively final. This copy is what the
		// background lambda captures.
		ICommand finalCommand = command;

		boolean advancedCommand = false;
		// One server that requires parameters is enough to send every server down the runner-based
		// path.
		for (IJobServer server : jobs.keySet()) {
			if (server.needsParameters(finalCommand)) {
				advancedCommand = true;
				break;
			}
		}

		if (advancedCommand) {
			List<ICommandResult<IJobObject>> results = new ArrayList<>();
			for (IJobServer server : jobs.keySet()) {
				ICommandResult<IJobObject> result = server.execute(command, jobs.get(server), this.runner);
				results.add(result);

				// A cancelled result stops the loop, so later servers are not executed and the
				// runner is not shown again.
				if (result.isCancelled()) {
					break;
				}

				this.runner.setVisible(true);
			}

			// Returning here keeps the parameterised path from also running the background task
			// below.
			return;
		}

		// The supplier runs each server's two-argument execute, which passes a null runner. The
		// consumer receives the list of results.
		UIBackgroundRunner.execute(new UIOptionBuilderSupplier(
				() -> {
					List<ICommandResult<IJobObject>> lambdaResults = new ArrayList<>();
					for (IJobServer server : jobs.keySet()) {
						ICommandResult<IJobObject> result = server.execute(finalCommand, jobs.get(server));
						lambdaResults.add(result);
					}
					return lambdaResults;
				}, results -> {
					System.out.println(results);
				}).mainPanel(this.frame).build());
	}

}
