/*
 * Edits the recurring part of a SQLServerSchedule: a spinner for the every-nth count, a combo
 * choosing day, week or month, a centre area that swaps in the matching sub-panel, and a
 * daily-frequency panel at the bottom. bind stores the schedule, fills in a missing recurring
 * schedule and type, then pushes the stored values into the presenters. The presenters' change
 * listeners write each edit straight back into that same schedule object. Each sub-panel is handed
 * the shared schedule through its own bind when it is shown, and owner.pack resizes the window
 * after every swap.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailySchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.RecurringSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.ScheduleType;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class RecurringSchedulePanel extends JPanel implements IScheduleBinder {
	private JComboBox<ScheduleType> scheduleType;
	private JSpinner spinner;
	private JPanel subTypePanel;
	private Binder.Presenter<ScheduleType> scheduleBinder;
	private Binder.Presenter<Integer> spinnerBinder;
	/**
	 * Schedule being edited; it is null until bind runs, and every listener skips its write-back
	 * while it is null.
	 */
	private SQLServerSchedule sqlServerSchedule;
	private TypeOfDailyRecurringPanel typeOfDailyMainPanel;

	public RecurringSchedulePanel(Window owner) {
		super(new BorderLayout());
		var runScheduleRedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		var label = new JLabel("Run schedule every: ");
		runScheduleRedPanel.add(label);
		spinner = new JSpinner();
		runScheduleRedPanel.add(spinner);
		runScheduleRedPanel.add(new JLabel(" nth"));

		scheduleType = new JComboBox<ScheduleType>();
		runScheduleRedPanel.add(scheduleType);
		this.add(runScheduleRedPanel, BorderLayout.NORTH);

		subTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		this.add(subTypePanel, BorderLayout.CENTER);

		var subtypeWeekly = new WeeklySchedulePanel(owner);

		var monthlysubType = new MonthlySchedulePanel();
		var dailyType = new DailySchedulePanel();
		// The combo offers only DAY, WEEK and MONTH; on change the listener empties the centre
		// area, records the new type, then adds and binds the matching sub-panel, which is built
		// once in the constructor and reused on every switch.
		scheduleBinder = Binder
				.bindToCombo(scheduleType,
						Arrays.asList(ScheduleType.DAY, ScheduleType.WEEK, ScheduleType.MONTH))
				.addValueChangedListener(s -> {
					getSubTypePanel().removeAll();
					if (sqlServerSchedule != null) {
						sqlServerSchedule.getRecurringSchedule().setScheduleType((ScheduleType) s);
					}
					switch ((ScheduleType) s) {
					case DAY:
						this.getSubTypePanel().add(dailyType);
						// Each sub-panel receives the shared schedule, possibly still null, so its
						// own listeners write into the same object.
						dailyType.bind(sqlServerSchedule);
						break;
					case WEEK:
						this.getSubTypePanel().add(subtypeWeekly);
						subtypeWeekly.bind(sqlServerSchedule);
						break;
					case MONTH:
						this.getSubTypePanel().add(monthlysubType);
						monthlysubType.bind(sqlServerSchedule);
						break;
					}
					this.getSubTypePanel().revalidate();
					// The parent is revalidated too because the swapped sub-panel changes this
					// panel's size, and owner.pack then grows or shrinks the window to fit.
					this.getSubTypePanel().getParent().revalidate();
					owner.pack();

				}, true);

		// The spinner starts at 1 and each new value is stored as the recurring schedule's
		// every-nth count.
		spinnerBinder = Binder.genericBind(spinner, (ap, prop) -> {
			ap.bind(spinner).to(prop, null, 1, 1);
		}, 1).addValueChangedListener((Integer v) -> {
			if (sqlServerSchedule != null) {
				sqlServerSchedule.getRecurringSchedule().setEveryNth(v);
			}
		}, true);
		typeOfDailyMainPanel = new TypeOfDailyRecurringPanel();
		this.add(typeOfDailyMainPanel, BorderLayout.SOUTH);
	}

	public JComboBox<ScheduleType> getScheduleType() {
		return scheduleType;
	}

	public JSpinner getSpinner() {
		return spinner;
	}

	public JPanel getSubTypePanel() {
		return subTypePanel;
	}

	@Override
	public void bind(SQLServerSchedule initial) {
		// The field is assigned before the null check, so binding null detaches the panel and
		// stops all write-backs.
		sqlServerSchedule = initial;
		if (initial == null) {
			return;
		}
		var recurringSchedule = initial.getRecurringSchedule();
		if (recurringSchedule == null) {
			recurringSchedule = new RecurringSchedule();
			initial.setRecurringSchedule(recurringSchedule);
		}
		// A schedule with no type is defaulted to DAY with a fresh DailySchedule, so a new
		// schedule opens on the daily sub-panel.
		if (recurringSchedule.getScheduleType() == null) {
			recurringSchedule.setScheduleType(ScheduleType.DAY);
			recurringSchedule.setDailySchedule(new DailySchedule());

		}
		// The presenters are set only after the defaults are in place, so the combo and spinner
		// show the stored type and count rather than the constructor's initial values.
		scheduleBinder.setObject(new ValueHolder<ScheduleType>(recurringSchedule.getScheduleType()));
		spinnerBinder.setObject(new ValueHolder<Integer>(recurringSchedule.getEveryNth()));

		// Bound last because TypeOfDailyRecurringPanel.bind reads getRecurringSchedule without a
		// null check, and the steps above guarantee it exists.
		typeOfDailyMainPanel.bind(sqlServerSchedule);
	}
}
