/*
 * Opens a job manager window that lists jobs from every registered job server manager in a
 * sortable, filterable table and applies run, stop, delete, edit and enable/disable actions to the
 * selected rows. actionPerformed builds the view, loads per-server settings from a JSON file into
 * the shared jobSettings field, wraps each loaded server in an ObjectMonitor and hands the list to
 * a JobHandler that fills the table model. Closing the window saves the table layout, closes the
 * handler, writes jobSettings back to disk and cleans up the managers. The selection helpers group
 * the selected rows by server, and executeCommand sends each group to its server. A text field
 * filters rows by matching job labels against a regex built from its text.
 */
package com.torvirix.filerunner.view.jobs;

import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.activity.ObjectMonitor;
import com.torvirix.filerunner.view.core.ITableSerializer;
import com.torvirix.filerunner.view.core.JListUtils;
import com.siggemannen.binding.ADocumentAdapter;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;
import com.siggemannen.view.multiple.MultipleUIBackgroundRunner;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.DefaultRowSorter;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXStatusBar;
import org.oxbow.swingbits.table.filter.TableRowFilterSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a singleton, jobSettings survives between openings of the window, so load reads the file only
 * the first time and later windows reuse the settings held in memory.
 */
@Singleton
public class JobAction implements FileRunnerAction {
	private final JFrame mainFrame;
	private final Map<String, IJobServerManager> managers;

	static final String VIEW_CONFIG_JOB_MONITOR_REFRESH_RATE = "viewConfig.Jobs.refreshRate";
	/**
	 * A relative path, so FileInputStream resolves it against the process working directory.
	 */
	private static final String FILENAME = "db/jobs.json";

	/**
	 * Null until load succeeds or actionPerformed creates defaults; togglePane and the server
	 * editor callback change it, and store persists it when the window closes.
	 */
	private JobSettings jobSettings;
	private static final Logger LOGGER = LoggerFactory.getLogger(JobAction.class);
	private final MultipleUIBackgroundRunner runner;
	private ITableSerializer serializer;

	@Inject
	JobAction(@Named("mainFrame") JFrame mainFrame, Map<String, IJobServerManager> managers,
			@Named("MULTIRUNNER") MultipleUIBackgroundRunner runner, ITableSerializer serializer) {
		this.mainFrame = mainFrame;
		this.managers = managers;
		this.runner = runner;
		this.serializer = serializer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JMemoryFrame jobFrame = new JMemoryFrame("Job manager", "job-manager");
		JobView view = new JobView();
		// The filter reads the field's current text on every include call, so it needs no update
		// when the text changes.
		FastTextFilter textFilter = new FastTextFilter(view.filterJobTextList);

		view.editPane.setSelected(false);

		jobFrame.getContentPane().add(view);

		// Packing only when no saved size was restored keeps a remembered window size from being
		// overwritten.
		if (!jobFrame.isSizeSetFromSettings()) {
			jobFrame.pack();
		}

		view.removeStep.setVisible(false);
		view.editPane.setVisible(false);

		// The throwaway frame is never shown, so Swing centers the window on the screen of that
		// frame's graphics configuration, which is the main frame's screen when there is one.
		jobFrame.setLocationRelativeTo(mainFrame != null ? new JFrame(mainFrame.getGraphicsConfiguration()) : new JFrame());
		view.runJobButton.setIcon(IconUtils.getSmallIcon("job_start.png"));
		view.stopJobButton.setIcon(IconUtils.getSmallIcon("job_stop.png"));
		view.addServerButton.setIcon(IconUtils.getSmallIcon("data_add.png"));
		view.addJobButton.setIcon(IconUtils.getSmallIcon("plus.png"));
		view.removeJobButton.setIcon(IconUtils.getSmallIcon("delete_trash.png"));
		view.enableDisableButton.setIcon(IconUtils.getSmallIcon("block.png"));
		view.editJobButton.setIcon(IconUtils.getSmallIcon("job_edit.png"));
		view.historyButton.setIcon(IconUtils.getSmallIcon("clock2.png"));

		JobViewModel model = new JobViewModel();
		model.setColumns(Arrays.asList("Server", "Job name", "Started", "Finished", "Duration", "Last result", "Next run"));

		JLabel refresh = new JLabel();

		view.jobStatusBar.add(refresh, new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL));
		view.jobStatusBar.setOpaque(false);
		view.jobStatusBar.repaint();
		view.jobTable.setModel(model);
		view.jobTable.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);

		// Any model change stamps the label with the current time, so it shows when data last
		// changed rather than when a poll ran.
		model.addTableModelListener(tl -> refresh.setText("Last refreshed: " + DateUtils.formatLocalDate(LocalDateTime.now(), true)));

		DefaultJobRenderer cellRenderer = new DefaultJobRenderer();

		for (int col = 0; col < model.getColumnCount(); col++) {
			if (view.jobTable.getRowSorter() instanceof DefaultRowSorter) {
				DefaultRowSorter sorter = (DefaultRowSorter) view.jobTable.getRowSorter();

				sorter.setComparator(col, col == 2 ? Comparator.reverseOrder() : Comparator.naturalOrder());
			}

			TableColumn tableColumn = view.jobTable.getColumn(col);

			if (col == 1) {
				tableColumn.setCellRenderer(new JobServerRenderer(model));
			} else if (col == 5) {
				tableColumn.setCellRenderer(new JobResultRenderer());
			} else if (col == 4) {
				tableColumn.setCellRenderer(new DefaultJobRenderer() {
					@Override
					public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
							int column) {
						super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

						if (value != null) {
							// The cell value is expected to be a boxed long that DateUtils formats
							// as a duration; a null leaves the text set by the parent renderer.
							setText(DateUtils.getDuration((long) value));
						}

						return this;
					}
				});
			} else {
				tableColumn.setCellRenderer(cellRenderer);
			}
		}

		load();

		// A missing or unreadable file leaves jobSettings null, so defaults are created here.
		if (jobSettings == null) {
			jobSettings = new JobSettings();
		}

		final List<ObjectMonitor<IJobServer>> servers = new ArrayList<>();

		for (IJobServerManager manager : managers.values()) {
			List<IJobServer> jobservers = manager.load();

			for (IJobServer server : jobservers) {
				ObjectMonitor<IJobServer> monitor = new ObjectMonitor<>(server);

				// Settings are matched to servers by id and the first match wins; a server with no
				// saved entry keeps the ObjectMonitor defaults.
				for (JobSetting setting : jobSettings.getJobSettings()) {
					if (setting.getId().equals(server.getId())) {
						monitor.setMonitor(setting.isEnabled());
						monitor.setRefreshRate(setting.getRefreshRate());
						break;
					}
				}

				servers.add(monitor);
			}
		}

		// A non-positive saved rate, such as 0, falls back to 5000.
		int refreshRate = jobSettings.getRefreshRate() > 0 ? jobSettings.getRefreshRate() : 5000;

		JobHandler handler = new JobHandler(model, servers, refreshRate, 0);

		// Closing is handled by the listener so teardown runs in order: table layout is saved
		// while the table exists, and the handler stops polling before the managers are cleaned up
		// and the frame is disposed.
		jobFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		jobFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				serializer.saveSettings(view.jobTable, "jobAction.jobTable");

				handler.close();

				jobFrame.setVisible(false);

				store();

				for (IJobServerManager manager : managers.values()) {
					manager.cleanup();
				}

				jobFrame.dispose();
			}
		});

		view.editPane.addActionListener(l -> togglePane(view));
		view.editPane.setSelected(jobSettings.isToggleEditPane());

		view.addJobButton.addActionListener(al -> {
			// The selected server is the first key of a HashMap, so when rows from several servers
			// are selected, which one the editor preselects depends on hash order.
			List<IJobServer> jobServers = new ArrayList<>(servers.stream().map(mo -> mo.getObject()).collect(Collectors.toList()));
			Optional<IJobServer> js = getSelectedJobs(view.jobTable, model).keySet().stream().findFirst();

			new JobEditor(jobFrame).edit(new ArrayList<IJobServerManager>(managers.values()), jobServers, js, true);
		});

		view.addServerButton.addActionListener(al -> {
			ArrayList<IJobServerManager> serversForEdit = new ArrayList<>(managers.values());

			// The callback refills the shared servers list in place, so the handler and the other
			// listeners that captured it see the new servers; jobSettings is rebuilt from the
			// monitors and written to disk when the window closes.
			new JobServerEditor(jobFrame).edit(serversForEdit, servers, given -> {
				JobServerResult result = (JobServerResult) given;

				List<ObjectMonitor<IJobServer>> resultServers = result.getServers();

				if (result.getFailed() > 0) {
					JOptionPane.showMessageDialog(jobFrame, result.getFailed() + " servers couldn't be saved");
				}

				servers.clear();
				servers.addAll(resultServers);

				handler.setMonitorServers(servers);

				jobSettings.getJobSettings().clear();
				jobSettings.getJobSettings().addAll(servers.stream().map(JobSetting::fromMonitorObject).collect(Collectors.toList()));
			});
		});

		Runnable runJob = () -> {
			executeCommand(jobFrame, StandardJobCommand.RUN, "Do you want to run: {count} jobs?", view.jobTable, model);
		};

		view.runJobButton.addActionListener(al -> runJob.run());
		view.stopJobButton.addActionListener(al -> {
			executeCommand(jobFrame, StandardJobCommand.STOP, "Do you want to stop: {count} jobs?", view.jobTable, model);
		});
		view.removeJobButton.addActionListener(al -> {
			executeCommand(jobFrame, StandardJobCommand.DELETE, "Do you want to delete: {count} jobs?", view.jobTable, model);
		});
		view.editJobButton.addActionListener(al -> {
			executeCommand(jobFrame, StandardJobCommand.EDIT, null, view.jobTable, model);
		});
		view.enableDisableButton.addActionListener(new EnableDisableJobAction(runner, jobFrame, view, model));

		view.jobTable.getSelectionModel().addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting()) {
				updateSelectionStatus(view);
			}
		});
		view.jobTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent mouseEvent) {
				Point point = mouseEvent.getPoint();
				int row = view.jobTable.rowAtPoint(point);

				// Only a left double click on a row with exactly one row selected opens the
				// editor, which matches the rule that enables the edit button.
				if (mouseEvent.getClickCount() >= 2 && mouseEvent.getButton() == MouseEvent.BUTTON1 && row != -1) {
					if (view.jobTable.getSelectedRow() != -1 && view.jobTable.getSelectedRowCount() == 1) {
						executeCommand(jobFrame, StandardJobCommand.EDIT, null, view.jobTable, model);
					}
				}
			}
		});

		TableRowFilterSupport.forTable(view.jobTable).useTableRenderers(true).searchable(true).apply();

		view.historyButton.addActionListener(al -> {
			// The history viewer receives the whole data vector along with the selected jobs.
			new JobHistoryViewer(model.getDataVector()).display(getSelectedJobList(view.jobTable, model));
		});

		updateSelectionStatus(view);

		view.filterJobTextList.getDocument().addDocumentListener(new ADocumentAdapter() {
			@Override
			protected void setValueFromDocument(DocumentEvent e) {
				filterFromText(view, view.filterJobTextList.getText(), true, textFilter);
			}
		});

		JListUtils.bindArrowsToFilter(view.filterJobTextList, view.jobTable, runJob);

		view.jobTable.setRowFilter(textFilter);

		// Restored after the renderers, sorter comparators and row filter are in place.
		serializer.restoreSettings(view.jobTable, "jobAction.jobTable");

		jobFrame.setVisible(true);

		// Deferred until the frame is visible because a proportional divider location has no
		// effect on a split pane that has not been laid out yet.
		SwingUtilities.invokeLater(() -> togglePane(view));
	}

	private void filterFromText(JobView view, String text, boolean scrollTo, FastTextFilter filter) {
		String regexFromString = FilterHelper.getRegexFromString2(text);

		int index = view.jobTable.getSelectedRow();
		JobViewModel jobViewModel = ((JobViewModel) view.jobTable.getModel());
		IJob selectedJob = index > -1 ? (IJob) jobViewModel.getValueAt(view.jobTable.convertRowIndexToModel(index)) : null;

		if (selectedJob != null && selectedJob.getLabel().matches(regexFromString)) {
			selectedJob = null;
		}

		// Setting the row filter again makes the sorter re-evaluate every row against the field's
		// new text.
		view.jobTable.setRowFilter(view.jobTable.getRowFilter() != null ? (RowFilter) view.jobTable.getRowFilter() : filter);

		// When nothing is selected but rows remain visible, the first row is selected so that
		// keyboard actions have a target.
		if (view.jobTable.getSelectedRow() == -1 && view.jobTable.getRowSorter().getViewRowCount() > 0) {
			view.jobTable.getSelectionModel().setSelectionInterval(0, 0);
		}

		if (scrollTo) {
			view.jobTable.scrollRowToVisible(view.jobTable.getSelectedRow());
		}
	}

	/**
	 * Sends the selected jobs, grouped by server, to each server. If any server needs parameters
	 * for the command, every group goes through the parameterised execute with the shared runner
	 * and no confirmation; the loop stops at the first cancelled result and shows the runner when
	 * a result is queued. Otherwise, when at least one job is selected and the user confirms or no
	 * prompt text is given, all groups run on a background runner. For example, 3 selected jobs on
	 * one server and 2 on another give the prompt "Do you want to run: 5 jobs?".
	 */
	private void executeCommand(Window window, ICommand command, String commandConfirmation, JTable jobTable, JobViewModel model) {
		Map<IJobServer, List<IJobObject>> jobs = getSelectedJobs(jobTable, model);

		int count = getJobCount(jobs);
		boolean advancedCommand = false;

		for (IJobServer server : jobs.keySet()) {
			if (server.needsParameters(command)) {
				advancedCommand = true;
				break;
			}
		}

		if (advancedCommand) {
			List<ICommandResult<IJobObject>> results = new ArrayList<>();

			for (IJobServer server : jobs.keySet()) {
				ICommandResult<IJobObject> result = server.execute(command, jobs.get(server), runner);

				results.add(result);

				if (result.isCancelled()) {
					break;
				}

				if (result.isQueued()) {
					runner.setVisible(true);
				}
			}
		} else if (count != 0 && (commandConfirmation == null
				|| JOptionPane.showConfirmDialog(window, commandConfirmation.replace("{count}", "" + count), "Confirm",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
			UIBackgroundRunner.execute(new UIOptionBuilderSupplier<List<ICommandResult<IJobObject>>>(() -> {
				List<ICommandResult<IJobObject>> results = new ArrayList<>();

				for (IJobServer server : jobs.keySet()) {
					ICommandResult<IJobObject> result = server.execute(command, jobs.get(server));

					results.add(result);
				}

				return results;
			}, given -> System.out.println(given)).build());
		}
	}

	private int getJobCount(Map<IJobServer, List<IJobObject>> jobs) {
		// Sums the list sizes across all servers; an empty map gives 0.
		int count = jobs.values().stream().map(list -> list.size()).reduce(0, (a, b) -> a + b);
		return count;
	}

	/**
	 * Selected view rows are converted to model rows because sorting and filtering reorder the
	 * view; a row whose value is not an IJob, or that throws, is skipped.
	 */
	public static List<IJobObject> getSelectedJobList(JTable table, JobViewModel model) {
		List<IJobObject> jobs = new ArrayList<>();

		for (int viewRow : table.getSelectedRows()) {
			try {
				IJob job = (IJob) model.getValueAt(table.convertRowIndexToModel(viewRow));

				jobs.add(job);
			} catch (Exception ex) {
				// ignore
			}
		}

		return jobs;
	}

	public static Map<IJobServer, List<IJobObject>> getSelectedJobs(JTable table, JobViewModel model) {
		Map<IJobServer, List<IJobObject>> jobs = new HashMap<>();

		for (int viewRow : table.getSelectedRows()) {
			try {
				IJob job = (IJob) model.getValueAt(table.convertRowIndexToModel(viewRow));

				// Groups jobs under their server key, so the grouping depends on how IJobServer
				// implements equals and hashCode.
				jobs.computeIfAbsent(job.getJobServer(), key -> new ArrayList<>()).add(job);
			} catch (Exception ex) {
				// ignore
			}
		}

		return jobs;
	}

	/**
	 * Editing needs exactly one selected row; the other actions need at least one.
	 */
	private void updateSelectionStatus(JobView view) {
		int selectedCount = view.jobTable.getSelectedRowCount();
		boolean selectedJobs = selectedCount > 0;

		view.editJobButton.setEnabled(selectedCount == 1);
		view.enableDisableButton.setEnabled(selectedJobs);
		view.removeJobButton.setEnabled(selectedJobs);
		view.runJobButton.setEnabled(selectedJobs);
		view.stopJobButton.setEnabled(selectedJobs);
	}

	/**
	 * Records the toggle in jobSettings so that it is saved, then either splits the space with the
	 * divider at 60% or gives all extra space to the table and moves the divider to the end.
	 */
	private void togglePane(JobView view) {
		if (jobSettings != null) {
			jobSettings.setToggleEditPane(view.editPane.isSelected());
		}

		if (view.editPane.isSelected()) {
			view.jobSplitPane.setResizeWeight(0.5);
			view.jobSplitPane.setDividerLocation(0.6);
		} else {
			view.jobSplitPane.setResizeWeight(1);
			view.jobSplitPane.setDividerLocation(1.0);
		}
	}

	/**
	 * Synchronized, and reads only while jobSettings is null. A missing file is silently ignored,
	 * while parse errors and other failures are logged; both leave the field null for the caller
	 * to replace with defaults.
	 */
	private synchronized void load() {
		if (jobSettings == null) {
			try (Reader reader = new InputStreamReader(new FileInputStream(FILENAME), "UTF-8")) {
				jobSettings = GsonFactory.forReading().fromJson(reader, JobSettings.class);
			} catch (JsonSyntaxException jsonE) {
				LOGGER.error("Couldn't load config file", jsonE);
			} catch (FileNotFoundException notFound) {
				// ignore
			} catch (Exception ex) {
				LOGGER.error("Couldn't load config file", ex);
			}
		}
	}

	private synchronized void store() {
		// Writes the whole settings object, including per-server monitor flags, refresh rates and
		// the edit pane toggle.
		GsonFactory.write(FILENAME, jobSettings);
	}

	@Override
	public String id() {
		return "jobs";
	}

	/**
	 * Includes every row while the field is empty, and includes rows with no job object; other
	 * rows must have a label that matches the regex built from the field's text, and that regex is
	 * rebuilt for each row.
	 */
	private final class FastTextFilter extends RowFilter<JobViewModel, Integer> {
		private final JTextField field;

		FastTextFilter(JTextField field) {
			this.field = field;
		}

		@Override
		public boolean include(Entry<? extends JobViewModel, ? extends Integer> entry) {
			String text = field.getText();

			if (text.isEmpty()) {
				return true;
			}

			// column index 999 yields the job object of the row
			IJob job = (IJob) entry.getValue(999);

			if (job != null) {
				if (!job.getLabel().matches(FilterHelper.getRegexFromString2(text))) {
					return false;
				}
			}

			return true;
		}
	}
}
