/*
 * Edits the time of day for a recurring schedule's single daily run through one time spinner. The
 * spinner's presenter writes each change into the bound schedule's DailyOneTimeSchedule. bind
 * supplies that sub-schedule, creating one set to the current time when it is missing, then loads
 * its time into the spinner.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailyOneTimeSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.RecurringSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.awt.FlowLayout;
import java.time.LocalTime;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class DailyOneTimePanel extends JPanel implements IScheduleBinder {

	private SQLServerSchedule schedule;
	private Binder.Presenter<LocalTime> tsPresenter;

	public DailyOneTimePanel() {
		super(new FlowLayout());
		JSpinner timespinner = new JSpinner();
		tsPresenter = Binder.genericBind(timespinner, (binding, property) -> binding.bind(timespinner).to(property),
						LocalTime.now()).addValueChangedListener(newValue -> {
			// This relies on bind having created the DailyOneTimeSchedule. While no schedule is
			// bound, the edit is dropped.
			if (schedule != null)
				schedule.getRecurringSchedule().getDailyOneTimeSchedule().setTime((LocalTime) newValue);
		}, true);

		add(new JLabel("One time occurance"));
		add(timespinner);
	}

	@Override
	public void bind(SQLServerSchedule initial) {
		// The field is assigned before the null check, so binding null detaches the panel from any
		// earlier schedule.
		schedule = initial;
		if (initial == null)
			return;
		RecurringSchedule recurringSchedule = initial.getRecurringSchedule();
		if (recurringSchedule.getDailyOneTimeSchedule() == null) {
			DailyOneTimeSchedule dailyOneTimeSchedule = new DailyOneTimeSchedule();
			recurringSchedule.setDailyOneTimeSchedule(dailyOneTimeSchedule);
			dailyOneTimeSchedule.setTime(LocalTime.now());
		}
		tsPresenter.setObject(new ValueHolder<>(recurringSchedule.getDailyOneTimeSchedule().getTime()));
	}
}
