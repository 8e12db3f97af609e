/*
 * Drives SQLServerAgentJobServer against a JDBC connection built from proxies that record each
 * batch executed and the parameters bound to it. A job built through its edit view is validated
 * and saved, and the test checks the order of script parts, the bound values and the schedule
 * values written into the text. Other tests show that bad step targets are refused with a message
 * and that a run given a runner is only queued.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.torvirix.dbrunner.sqlserver.SQLServerDatabase;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabaseConfig;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.AJobCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailyOneTimeSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.FrequencyType;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.JobScheduleModel;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.RecurringSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.ScheduleType;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.TimePeriod;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.WeeklySchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.JobStepTableModel;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerJobStep;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.StepAction;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.Subsystem;
import com.torvirix.filerunner.view.jobs.IJobObject;
import com.torvirix.filerunner.view.jobs.JobEditView;
import com.torvirix.filerunner.view.jobs.StandardJobCommand;
import com.siggemannen.view.UIOptionSupplier;
import com.siggemannen.view.multiple.MultipleUIBackgroundRunner;

import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SQLServerAgentJobServerTest {

	/**
	 * Every result set answers a lookup by column name with this id, so a saved job ends up with
	 * it as its native id.
	 */
	private static final String JOB_ID = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	/**
	 * Batches the commands sent, with the parameters bound to each by index.
	 */
	private final List<String> sent = new ArrayList<>();
	private final List<Map<Integer, Object>> bound = new ArrayList<>();

	/**
	 * Both constructor arguments are null, and the connection comes only from the database set in
	 * the constructor below.
	 */
	private final SQLServerAgentJobServer server = new SQLServerAgentJobServer(null, null);

	SQLServerAgentJobServerTest() {
		server.setServerDatabase(new SQLServerDatabase(new SQLServerDatabaseConfig("jdbc:sqlserver://agent", "agent")) {
			@Override
			public Connection createConnection(String databaseName, Object credential) {
				// prepareStatement and createStatement both return a recording statement, and
				// because createStatement has no arguments its SQL is taken later from execute.
				return proxy(Connection.class, (p, m, args) -> m.getName().equals("prepareStatement")
						|| m.getName().equals("createStatement") ? statement(args == null ? null : (String) args[0]) : empty(m.getReturnType()));
			}
		});
	}

	@Test
	void jobWithTwoStepsAndWeeklyScheduleIsValidatedAndSavedInOrder() {
		JPanel container = new JPanel();
		SQLServerJob job = (SQLServerJob) server.addJob(container);
		JobEditView view = (JobEditView) container.getComponent(0);
		view.getJobNameText().setText("Nightly");

		job.addStep(step("EXEC dbo.load"));
		job.addStep(step("EXEC dbo.report"));
		JobStepTableModel steps = (JobStepTableModel) view.getStepTable().getModel();
		// The steps were added to the job directly, so the table is told its data changed before
		// its rows are edited by index.
		steps.fireTableDataChanged();
		steps.setValueAt("Load", 0, JobStepTableModel.NAME);
		steps.setValueAt(new StepAction(2), 0, JobStepTableModel.ON_FAILURE);
		steps.setValueAt("Report", 1, JobStepTableModel.NAME);
		steps.setValueAt(new StepAction(StepAction.ActionType.QUIT_WITH_SUCCESS), 1, JobStepTableModel.ON_SUCCESS);
		((JobScheduleModel) view.getScheduleTable().getModel()).addRow(weekly());

		assertTrue(execute(StandardJobCommand.VALIDATE, job).isOK());
		assertTrue(execute(StandardJobCommand.SAVE, job).isOK());

		// One prepared batch: job, the two steps added in order, then the end part.
		String jobScript = sent.get(0);
		assertInOrder(jobScript, "sqlserver_job_save.sql", "sqlserver_jobstep_save_add.sql", "sqlserver_jobstep_save_add.sql", "sqlserver_job_end.sql");
		List<Object> params = new ArrayList<>(bound.get(0).values());
		// Step actions use sp_add_jobstep's codes: step one keeps 3 (go to next step) on success
		// and uses 4 (go to step) with target 2 on failure, and step two quits with success (1)
		// and keeps 2 (quit with failure).
		assertEquals(Arrays.asList(null, 1, "Nightly", true,
				1, "Load", 3, 0, 4, 2, 0, 0, "TSQL", "EXEC dbo.load", 0, "staging", null, null,
				2, "Report", 1, 0, 2, 0, 0, 0, "TSQL", "EXEC dbo.report", 0, "staging", null, null,
				"Nightly", true), params);
		assertEquals(params.size(), markers(jobScript));
		// With the check above, the highest index equals the count, so each marker got a value at
		// indexes 1 to n.
		assertEquals(params.size(), Collections.max(bound.get(0).keySet()));
		assertEquals(JOB_ID, job.getNativeId());

		// Then the schedule batch, with the values written into it.
		String scheduleScript = sent.get(1);
		assertInOrder(scheduleScript, "sqlserver_schedule_start.sql", "sqlserver_schedule_add.sql", "sqlserver_schedule_attach.sql",
				"sqlserver_schedule_end.sql");
		// Runs of whitespace are collapsed so the expected fragments don't depend on the scripts'
		// line breaks.
		String values = scheduleScript.replaceAll("\\s+", " ");
		// The id read back from the job batch is written into the schedule batch, so the two
		// batches must run in this order.
		assertTrue(values.contains("@schedule_job_id = N'" + JOB_ID + "', @schedule_id = NULL;"), values);
		// These follow sp_add_schedule: freq_type 8 is weekly, freq_interval adds the day bits
		// Monday 2 and Friday 32 to give 34, times are HHMMSS so 2:00 becomes 20000, and dates are
		// yyyymmdd.
		assertTrue(values.contains("@schedule_name = N'Mon+Fri', @enabled = 1, @freq_type = 8, @freq_interval = 34, @freq_subday_type = 1, "
				+ "@freq_subday_interval = 0, @freq_relative_interval = 0, @freq_recurrence_factor = 1, @active_start_date = 20250106, "
				+ "@active_end_date = 99991231, @active_start_time = 20000, @active_end_time = 235959,"), values);
		assertTrue(values.contains("sp_attach_schedule @job_id = @schedule_job_id, @schedule_id = @schedule_id;"), values);
		assertFalse(values.matches(".*\\$\\d.*"), values);
		assertEquals(2, sent.size());
	}

	@Test
	void stepTargetsThatDontExistAreRefused() throws Exception {
		SQLServerJob job = new SQLServerJob(server);
		job.setName("Broken");
		SQLServerJobStep step = step("SELECT 1");
		step.setOnSuccess(StepAction.QUIT_WITH_SUCCESS);
		job.addStep(step);

		step.setOnFailure(new StepAction(5));
		assertRefused(job, "Job to step doesn't exist: 5");
		step.setOnFailure(new StepAction(1));
		assertRefused(job, "Step cannot go to itself");
		assertTrue(sent.isEmpty());
	}

	@Test
	void runGivenARunnerIsQueuedOnIt() {
		SQLServerJob job = new SQLServerJob(server);
		job.setName("Nightly");
		List<UIOptionSupplier<?>> attached = new ArrayList<>();
		// The runner is subclassed only to capture what is attached instead of running it.
		MultipleUIBackgroundRunner runner = new MultipleUIBackgroundRunner(null) {
			@Override
			public <T> void attachJob(UIOptionSupplier<T> task) {
				attached.add(task);
			}
		};

		// With a runner the command reports itself as queued, and the task goes to attachJob
		// without touching the connection.
		assertTrue(server.execute(StandardJobCommand.RUN, Collections.<IJobObject>singletonList(job), runner).isQueued());
		assertEquals(1, attached.size());
		assertTrue(sent.isEmpty());
	}

	private void assertRefused(SQLServerJob job, String message) throws Exception {
		// Validation runs on a pool thread so that this thread can find and close the message it
		// shows; its result is read only after the dialog is gone, with a ten second limit.
		CompletableFuture<Boolean> valid = CompletableFuture.supplyAsync(() -> execute(StandardJobCommand.VALIDATE, job).isOK());
		assertEquals(message, closeMessage());
		assertFalse(valid.get(10, TimeUnit.SECONDS));
	}

	/**
	 * Waits for the message dialog, closes it and returns its text.
	 */
	private static String closeMessage() throws Exception {
		// It checks up to 200 times at 50 ms intervals, about ten seconds in all.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// The dialog's first content component is taken to be the option pane that
					// carries the message.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(window::dispose);
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(50);
		}
		return fail("No message shown");
	}

	private ICommandResult<IJobObject> execute(StandardJobCommand command, SQLServerJob job) {
		// No runner is passed, unlike the queued case, so the result tells whether validation or
		// save succeeded.
		return server.execute(command, null, Collections.<IJobObject>singletonList(job), null);
	}

	private static SQLServerJobStep step(String command) {
		SQLServerJobStep step = new SQLServerJobStep();
		step.setStepName(command);
		step.setSubsystem(Subsystem.TSQL_SUBSYSTEM);
		step.setCommand(command);
		step.setDatabase("staging");
		return step;
	}

	private static SQLServerSchedule weekly() {
		RecurringSchedule recurring = new RecurringSchedule();
		recurring.setScheduleType(ScheduleType.WEEK);
		recurring.setWeeklySchedule(new WeeklySchedule());
		recurring.getWeeklySchedule().getWeekDays().addAll(Arrays.asList(TimePeriod.MONDAY, TimePeriod.FRIDAY));
		recurring.getWeeklySchedule().setTimePeriod(WeeklySchedule.SPECIFIC_DAYS);
		recurring.setStartDate(LocalDate.of(2025, 1, 6));
		recurring.setDailySubType(FrequencyType.ONE_TIME);
		recurring.setDailyOneTimeSchedule(new DailyOneTimeSchedule());
		recurring.getDailyOneTimeSchedule().setTime(LocalTime.of(2, 0));
		SQLServerSchedule schedule = new SQLServerSchedule();
		schedule.setScheduleType(ScheduleType.FLUENT);
		schedule.setRecurringSchedule(recurring);
		schedule.setScheduleName("Mon+Fri");
		return schedule;
	}

	/**
	 * The scripts' texts follow one another in the batch.
	 */
	private static void assertInOrder(String batch, String... scripts) {
		// Each search starts after the previous match, so a script that is expected twice must
		// appear twice.
		int at = 0;
		for (String script : scripts) {
			String text = AJobCommand.readQueryString(script);
			// Only the first line of each script is looked for, and a script text without a line
			// break would make substring throw.
			String start = text.substring(0, text.indexOf('\n'));
			at = batch.indexOf(start, at);
			assertTrue(at >= 0, script + " missing in " + batch);
			at += start.length();
		}
	}

	/**
	 * Parameter markers outside comments and string literals.
	 */
	private static int markers(String sql) {
		// Line comments are removed first and quoted literals next, so a ? inside either is not
		// counted; a comment line holding ? followed by SELECT '?', ? counts 1.
		return (int) sql.replaceAll("--[^\n]*", "").replaceAll("'[^']*'", "").chars().filter(c -> c == '?').count();
	}

	/**
	 * A statement that records what it is sent; every batch returns one row with the job id and
	 * return value 0.
	 */
	private Object statement(String prepared) {
		// There is one parameter map per statement, and bound receives that same map object on
		// execute.
		Map<Integer, Object> params = new TreeMap<>();
		boolean[] read = { false };
		return proxy(PreparedStatement.class, (p, m, args) -> {
			switch (m.getName()) {
			case "setNull":
				params.put((Integer) args[0], null);
				return null;
			case "setString":
			case "setInt":
			case "setBoolean":
				params.put((Integer) args[0], args[1]);
				return null;
			case "execute":
				// A prepared statement uses the SQL it was created with, while a plain statement
				// takes its SQL from execute's argument.
				String sql = prepared != null ? prepared : (String) args[0];
				// The runner's own rollback of transactions left open isn't part of the commands.
				if (!sql.startsWith("IF @@TRANCOUNT > 0 ROLLBACK")) {
					sent.add(sql);
					bound.add(params);
				}
				return true;
			case "executeQuery":
				return resultSet();
			case "getResultSet":
				// The first getResultSet hands out a row and later calls return null, so a loop
				// over results ends.
				if (read[0]) {
					return null;
				}
				read[0] = true;
				return resultSet();
			case "getUpdateCount":
				// A value of -1 means there is no update count, which JDBC callers read together
				// with a null result set as no more results.
				return -1;
			default:
				return empty(m.getReturnType());
			}
		});
	}

	private static ResultSet resultSet() {
		boolean[] done = { false };
		return proxy(ResultSet.class, (p, m, args) -> {
			switch (m.getName()) {
			case "next":
				// This is true on the first call only: the assignment sets done and yields true,
				// and after that the negation short-circuits to false.
				return !done[0] && (done[0] = true);
			case "getString":
				// A lookup by column name gets the job id, and a lookup by index gets 0.
				return args[0] instanceof String ? JOB_ID : "0";
			default:
				return empty(m.getReturnType());
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object empty(Class<?> type) {
		// Primitive return types need a real value, because a proxy handler that returns null for
		// them throws NullPointerException, while other types get null.
		if (type == boolean.class) {
			return false;
		} else if (type == int.class) {
			return 0;
		}
		return type == long.class ? 0L : null;
	}
}
