/*
 * Runs a modal dialog that has a server combo on top and a container below it, which the chosen
 * server fills through addJob. A ValueHolder keeps the job returned by the latest addJob. The
 * combo listener, the dialog's close check and the later save all use it. edit blocks at
 * setVisible until the dialog closes, and only a return status of 1 leads to a save.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResultDetail;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog that creates a job on a chosen job server. The server puts its own job form into the
 * dialog; the job is validated by the server before the dialog closes and saved afterwards.
 */
public class JobEditor {

	private final JMemoryFrame owner;

	public JobEditor(JMemoryFrame owner) {
		this.owner = owner;
	}

	/**
	 * The selected server is preselected; choosing another server starts a new job there.
	 */
	public void edit(List<IJobServerManager> managers, List<IJobServer> servers, Optional<IJobServer> selected,
			boolean isNew) {
		// With no servers the combo would be empty and no form could be built, so the user is told
		// and no dialog opens.
		if (servers.isEmpty()) {
			JOptionPane.showMessageDialog(owner, "Add a job server first", "No job server", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		ValueHolder<IJob> job = new ValueHolder<>();
		JPanel jobContainer = new JPanel(new BorderLayout());
		JComboBox<IJobServer> serverCombo = new JComboBox<>(servers.toArray(new IJobServer[0]));
		serverCombo.setRenderer(new LabelledCellRenderer());
		// If the preselected server is not in the list, setSelectedItem leaves the first entry
		// selected.
		selected.ifPresent(serverCombo::setSelectedItem);

		JPanel serverPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		serverPanel.add(new JLabel("Job server"));
		serverPanel.add(serverCombo);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(serverPanel, BorderLayout.NORTH);
		mainPanel.add(jobContainer, BorderLayout.CENTER);

		// Modal, so setVisible below blocks until the dialog has closed.
		JMemoryDialog jd = new JMemoryDialog(owner, isNew ? "Add job" : "Edit job", true, "job-editor") {
			@Override
			protected void doClose(int retStatus) {
				// Saving is refused while the server finds the job invalid, so the dialog stays
				// open for corrections.
				if (retStatus != 1 || passesValidation(job.getValue())) {
					super.doClose(retStatus);
				}
			}
		};

		// The first form is built before the dialog shows. Each later change of server calls
		// addJob again on the same container and replaces the held job, so the job validated and
		// saved comes from the last server chosen.
		job.accept(((IJobServer) serverCombo.getSelectedItem()).addJob(jobContainer));
		serverCombo.addActionListener(al -> job.accept(((IJobServer) serverCombo.getSelectedItem()).addJob(jobContainer)));

		jd.setContent(mainPanel, true);
		jd.centerOnCorrectScreen(owner);
		jd.setVisible(true);

		// Any status other than 1 closes without saving and skips validation.
		if (jd.getReturnStatus() == 1) {
			save(job.getValue());
		}
	}

	private boolean passesValidation(IJob job) {
		// Sends VALIDATE for just this job to its own server; only the overall isOK decides
		// whether the dialog may close.
		return job.getJobServer().execute(StandardJobCommand.VALIDATE, Collections.<IJobObject>singletonList(job)).isOK();
	}

	private void save(IJob job) {
		// SAVE runs in the background with a cancellable progress title. When the result is not
		// OK, the messages of its failed details are joined one per line and shown in an error
		// box.
		UIBackgroundRunner.execute(new UIOptionBuilderSupplier<ICommandResult<IJobObject>>(
				() -> job.getJobServer().execute(StandardJobCommand.SAVE, Collections.<IJobObject>singletonList(job)), result -> {
					if (!result.isOK()) {
						String message = result.getDetails().stream().filter(d -> !d.isOK()).map(ICommandResultDetail::getMessage)
								.collect(Collectors.joining("\n"));
						JOptionPane.showMessageDialog(owner, message, "Job not saved", JOptionPane.ERROR_MESSAGE);
					}
				}).title("Saving job", "Saving job: " + job.getLabel(), "Cancel").mainPanel(owner).build());
	}
}
