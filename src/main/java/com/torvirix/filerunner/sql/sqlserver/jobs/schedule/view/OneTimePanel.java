/*
 * Edits a single run at a fixed date and time, using a date picker and a time spinner. Each
 * control's presenter writes changes into the bound schedule's OneTimeSchedule. bind creates that
 * sub-schedule when it is missing, then loads its stored date and time into the controls.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.OneTimeSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.awt.FlowLayout;
import java.time.LocalDate;
import java.time.LocalTime;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import org.jdesktop.swingx.JXDatePicker;

public class OneTimePanel extends JPanel implements IScheduleBinder {
	private SQLServerSchedule schedule;
	private Binder.Presenter<LocalDate> oneTimeDatePresenter;
	private Binder.Presenter<LocalTime> oneTimeTimePresenter;

	public OneTimePanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		add(new JLabel("At: "));
		JXDatePicker oneTimepicker = new JXDatePicker();
		add(oneTimepicker);
		add(new JLabel(":"));
		JSpinner oneTimeTimePicker = new JSpinner();
		add(oneTimeTimePicker);
		{
			oneTimeDatePresenter = Binder.genericBind(
							oneTimepicker, (binding, property) -> binding.bind(oneTimepicker).to(property), LocalDate.now())
							.addValueChangedListener(newValue -> {
								// Both listeners rely on bind having created the OneTimeSchedule,
								// and both drop edits while no schedule is bound.
								if (schedule != null)
									schedule.getOneTimeSchedule().setDate((LocalDate) newValue);
							}, true);
		}
		{
			oneTimeTimePresenter = Binder.genericBind(
							oneTimeTimePicker, (binding, property) -> binding.bind(oneTimeTimePicker).to(property),
							LocalTime.now()).addValueChangedListener(newValue -> {
								if (schedule != null)
									schedule.getOneTimeSchedule().setTime((LocalTime) newValue);
							}, true);
		}
	}

	@Override
	public void bind(SQLServerSchedule initial) {
		// The field is assigned before the null check, so binding null detaches the panel from any
		// earlier schedule.
		schedule = initial;
		if (initial == null)
			return;
		OneTimeSchedule oneTimeSchedule = initial.getOneTimeSchedule();
		if (oneTimeSchedule == null)
			initial.setOneTimeSchedule(oneTimeSchedule = new OneTimeSchedule());
		// A null stored date or time is shown as today or the current time. This method writes
		// nothing back, so here the stored field stays null.
		oneTimeDatePresenter.setObject(
						new ValueHolder<LocalDate>(oneTimeSchedule.getDate() == null ? LocalDate.now() : oneTimeSchedule.getDate()));
		oneTimeTimePresenter.setObject(
						new ValueHolder<LocalTime>(oneTimeSchedule.getTime() == null ? LocalTime.now() : oneTimeSchedule.getTime()));
	}

}
