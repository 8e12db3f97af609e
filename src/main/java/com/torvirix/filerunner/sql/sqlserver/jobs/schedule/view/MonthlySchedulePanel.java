/*
 * Edits which day of the month a monthly schedule runs on. The first combo mixes RelativeFrequency
 * values with the day numbers 1 to 31. A number means that calendar day. A RelativeFrequency
 * brings up a second combo for the kind of day: a named weekday, DAY, WEEK_DAY or WEEKEND_DAY.
 * Both combos write into the bound schedule's MonthlySchedule, which bind creates when it is
 * missing.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.MonthlySchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.RelativeFrequency;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.TimePeriod;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;
import com.siggemannen.core.ListUtils;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MonthlySchedulePanel extends JPanel implements IScheduleBinder {

	private SQLServerSchedule schedule;
	private Binder.Presenter<Object> monthlyType;
	private Binder.Presenter<TimePeriod> monthlyDayBinder;

	public MonthlySchedulePanel() {
		super(new FlowLayout());
		List<TimePeriod> listOfDays = Arrays.asList(TimePeriod.MONDAY,
						TimePeriod.TUESDAY,
						TimePeriod.WEDNESDAY,
						TimePeriod.THURSDAY,
						TimePeriod.FRIDAY,
						TimePeriod.SATURDAY,
						TimePeriod.SUNDAY);

		add(new JLabel("On: "));

		JComboBox<Object> monthlyTypes = new JComboBox<>();
		add(monthlyTypes);
		JLabel labelDay = new JLabel(" day");
		JComboBox<TimePeriod> monthlyDay = new JComboBox<>();
		monthlyDayBinder = Binder.bindToCombo(monthlyDay,
						ListUtils.append(listOfDays, TimePeriod.DAY, TimePeriod.WEEK_DAY, TimePeriod.WEEKEND_DAY))
						.addValueChangedListener(newValue -> {
							// This relies on bind having created the MonthlySchedule, and edits
							// are dropped while no schedule is bound.
							if (schedule != null)
								schedule.getRecurringSchedule().getMonthySchedule().setTimeOfMonth(newValue);
						}, true);
		
		JPanel monthlySubSubType = new JPanel();
		add(monthlySubSubType);

		List<Object> values = new ArrayList<>();
		values.addAll(Arrays.stream(RelativeFrequency.values()).collect(Collectors.toList()));
		// range excludes its end value, so this adds the Integers 1 to 31 after the frequency
		// values.
		values.addAll(IntStream.range(1, 32).mapToObj(day -> day).collect(Collectors.toList()));
		monthlyType = Binder.bindToCombo(monthlyTypes, values)
						.addValueChangedListener(value -> {
							monthlySubSubType.removeAll();
							if (schedule != null) {
								schedule.getRecurringSchedule().getMonthySchedule().setRecurrencyType(value);
								// A day number always pairs with DAY, so picking 15 stores type 15
								// together with DAY. A RelativeFrequency instead takes whatever
								// the day-kind combo currently shows.
								if (value instanceof Integer)
									schedule.getRecurringSchedule().getMonthySchedule().setTimeOfMonth(TimePeriod.DAY);
								else
									schedule.getRecurringSchedule().getMonthySchedule().setTimeOfMonth((TimePeriod) monthlyDay.getSelectedItem());
							}
							// For relative types the second slot shows the day-kind combo, and for
							// numbers it shows the fixed " day" label.
							if (value instanceof RelativeFrequency) {
								monthlySubSubType.add(monthlyDay);
							} else {
								monthlySubSubType.add(labelDay);
							}
							monthlySubSubType.revalidate();
						}, true);
	}

	@Override
	public void bind(SQLServerSchedule initial) {
		schedule = initial;
		// Unlike the sibling panels, this method has no null check, so initial must be non-null.
		MonthlySchedule monthySchedule = initial.getRecurringSchedule().getMonthySchedule();
		// A new MonthlySchedule defaults to DAY with type 1, which means the first day of each
		// month. The same values fill in below when a stored field is null.
		if (monthySchedule == null) {
			initial.getRecurringSchedule().setMonthySchedule(monthySchedule = new MonthlySchedule());
			monthySchedule.setTimeOfMonth(TimePeriod.DAY);
			monthySchedule.setRecurrencyType(1);
		}
		// The day kind is loaded before the type. If the type listener runs during loading, it
		// reads the day combo's selection for relative types.
		monthlyDayBinder.setObject(
						new ValueHolder<>(monthySchedule.getTimeOfMonth() != null ? monthySchedule.getTimeOfMonth() : TimePeriod.DAY));
		monthlyType.setObject(
						new ValueHolder<>(monthySchedule.getRecurrencyType() != null ? monthySchedule.getRecurrencyType() : 1));

	}
}
