/*
 * Edits how a recurring schedule repeats within a day: every N hours, minutes or seconds, between
 * a start time and an end time. Four presenters each back one control, a count spinner, a unit
 * combo and two time spinners, and each writes its changes into the bound schedule's
 * DailyRecurringTimeSchedule. bind makes sure that sub-schedule exists and loads its four values
 * into the controls.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailyRecurringTimeSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.RecurringSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.TimePeriod;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.time.LocalTime;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class DailyRecurringPanel extends JPanel implements IScheduleBinder {

	private SQLServerSchedule schedule;
	private Binder.Presenter<Integer> dailyRecPres;
	private Binder.Presenter<TimePeriod> dailyXpresenter;
	private Binder.Presenter<LocalTime> startingPres;
	private Binder.Presenter<LocalTime> finishingPres;

	public DailyRecurringPanel() {

		// JPanel's default FlowLayout places the controls in the order they are added, so the row
		// reads "Occurs every: N unit run between: start and end".
		JLabel occurs = new JLabel("Occurs every: ");
		add(occurs);

		JSpinner dailyEveryX = new JSpinner();
		// The presenter starts at 1 until a schedule is bound.
		dailyRecPres = Binder.genericBind(dailyEveryX,
						(binding, property) -> binding.bind(dailyEveryX).to(property, null, 1, 1), 1)
						.addValueChangedListener(newValue -> {
							// Every listener here relies on bind having created the
							// DailyRecurringTimeSchedule. Each one drops edits while no schedule
							// is bound.
							if (schedule != null)
								schedule.getRecurringSchedule().getDailyRecurringTimeSchedule().setEveryNth((Integer) newValue);
						}, true);

		JComboBox<TimePeriod> dailyEveryXFreq = new JComboBox<>();
		// Only these three units are offered, so other TimePeriod values cannot be chosen here.
		dailyXpresenter = Binder.bindToCombo(dailyEveryXFreq,
						Arrays.asList(TimePeriod.HOUR, TimePeriod.MINUTE, TimePeriod.SECOND))
						.addValueChangedListener(newValue -> {
							if (schedule != null)
								schedule.getRecurringSchedule().getDailyRecurringTimeSchedule().setEveryNthType((TimePeriod) newValue);
						}, true);

		add(dailyEveryX);
		add(dailyEveryXFreq);
		JSpinner startingAt = new JSpinner();
		JSpinner finishingAt = new JSpinner();

		// Both time spinners start at the current time until bind loads the stored values.
		startingPres = Binder.genericBind(startingAt,
						(binding, property) -> binding.bind(startingAt).to(property), LocalTime.now())
						.addValueChangedListener(newValue -> {
							if (schedule != null)
								schedule.getRecurringSchedule().getDailyRecurringTimeSchedule().setStart((LocalTime) newValue);
						}, true);
		finishingPres = Binder.genericBind(finishingAt,
						(binding, property) -> binding.bind(finishingAt).to(property), LocalTime.now())
						.addValueChangedListener(newValue -> {
							if (schedule != null)
								schedule.getRecurringSchedule().getDailyRecurringTimeSchedule().setEnd((LocalTime) newValue);
						}, true);

		JLabel between = new JLabel("run between: ");

		add(between);
		add(startingAt);
		add(new JLabel("and"));
		add(finishingAt);
	}

	@Override
	public void bind(SQLServerSchedule initial) {
		// The field is assigned before the null check, so binding null stops the listeners from
		// writing to an earlier schedule.
		schedule = initial;
		if (initial == null)
			return;
		RecurringSchedule recurringSchedule = initial.getRecurringSchedule();
		DailyRecurringTimeSchedule dailyRecurringTimeSchedule = recurringSchedule.getDailyRecurringTimeSchedule();
		// A missing sub-schedule is replaced by a new one that is not filled in, and whatever its
		// getters return is loaded as it is.
		if (dailyRecurringTimeSchedule == null) {
			recurringSchedule.setDailyRecurringTimeSchedule(dailyRecurringTimeSchedule = new DailyRecurringTimeSchedule());
		}
		dailyRecPres.setObject(new ValueHolder<>(dailyRecurringTimeSchedule.getEveryNth()));
		dailyXpresenter.setObject(new ValueHolder<>(dailyRecurringTimeSchedule.getEveryNthType()));
		startingPres.setObject(new ValueHolder<>(dailyRecurringTimeSchedule.getStart()));
		finishingPres.setObject(new ValueHolder<>(dailyRecurringTimeSchedule.getEnd()));
	}
}
