/*
 * Edits the weekly schedule of a recurring schedule. A combo offers single days, Monday to Friday,
 * Saturday and Sunday, and a "Specific days..." text entry; choosing the text entry adds seven day
 * checkboxes below. The combo listener stores whatever is chosen as the weekly time period and
 * calls frame.pack after each layout change. bind creates a WeeklySchedule defaulting to MONDAY
 * when none exists, then loads its period and weekday list into the presenters.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.TimePeriod;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.WeeklySchedule;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WeeklySchedulePanel extends JPanel implements IScheduleBinder {
	private Binder.Presenter<List<TimePeriod>> listOfCheckBoxDays;
	/**
	 * Raw Comparable because the combo mixes TimePeriod values with a String entry.
	 */
	private Binder.Presenter<Comparable> timePresenter;
	private SQLServerSchedule schedule;

	public WeeklySchedulePanel(Window frame) {
		super(new BorderLayout());
		// The seven single days, in order, each becoming one checkbox labelled with its toString.
		var listOfDays = Arrays.asList(TimePeriod.MONDAY, TimePeriod.TUESDAY, TimePeriod.WEDNESDAY, TimePeriod.THURSDAY,
				TimePeriod.FRIDAY, TimePeriod.SATURDAY, TimePeriod.SUNDAY);
		var subTypeWeeklyInner1 = new JPanel();
		this.add(subTypeWeeklyInner1, BorderLayout.NORTH);
		subTypeWeeklyInner1.setLayout(new FlowLayout(FlowLayout.LEFT));
		subTypeWeeklyInner1.add(new JLabel("On: "));
		JComboBox<Comparable> timePeriodCombo = new JComboBox<Comparable>();
		subTypeWeeklyInner1.add(timePeriodCombo);
		// The combo order puts the single weekdays, then the two groups, then the weekend days,
		// with the String entry last.
		timePresenter = Binder
				.bindToCombo(timePeriodCombo, Arrays.asList(TimePeriod.MONDAY, TimePeriod.TUESDAY, TimePeriod.WEDNESDAY,
						TimePeriod.THURSDAY, TimePeriod.FRIDAY, TimePeriod.MONDAY_TO_FRIDAY,
						TimePeriod.SATURDAY_SUNDAY, TimePeriod.SATURDAY, TimePeriod.SUNDAY, "Specific days..."));

		JPanel checkboxesForWeek = new JPanel(new FlowLayout());

		List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
		listOfDays.forEach(f -> {
			JCheckBox jc = new JCheckBox(f.toString());
			checkBoxes.add(jc);
			checkboxesForWeek.add(jc);
		});
		// One checkbox per day in listOfDays order, bound together as a list of selected
		// TimePeriods.
		listOfCheckBoxDays = Binder.bindToCheckboxes(checkBoxes, listOfDays, listOfDays);

		timePresenter.addValueChangedListener((Comparable v) -> {
			// The checkboxes are removed first so they stay visible only while the String entry is
			// selected; removing them when absent does nothing.
			this.remove(checkboxesForWeek);
			if (schedule != null) {
				// The chosen value, including the String entry, is stored as the weekly time
				// period.
				schedule.getRecurringSchedule().getWeeklySchedule().setTimePeriod(v);

			}
			// the free-text entry in the combo shows the individual day checkboxes
			if (timePresenter.getValue() instanceof String) {
				this.add(checkboxesForWeek, BorderLayout.SOUTH);
			}
			this.revalidate();
			// pack resizes the window to fit the panel with or without the checkbox row.
			frame.pack();

		}, true);
	}

	@Override
	public void bind(SQLServerSchedule initial) {
		// Expects initial and its recurring schedule to be non-null, since both are dereferenced
		// without a check.
		this.schedule = initial;
		var weekly = initial.getRecurringSchedule().getWeeklySchedule();
		if (weekly == null) {
			// A missing WeeklySchedule is created, attached to the recurring schedule and
			// defaulted to MONDAY.
			initial.getRecurringSchedule().setWeeklySchedule(weekly = new WeeklySchedule());
			weekly.setTimePeriod(TimePeriod.MONDAY);
		}
		timePresenter.setObject(new ValueHolder<Comparable>(weekly.getTimePeriod()));
		// The stored weekday list drives which checkboxes are ticked.
		listOfCheckBoxDays.setObject(new ValueHolder<List<TimePeriod>>(weekly.getWeekDays()));
	}
}
