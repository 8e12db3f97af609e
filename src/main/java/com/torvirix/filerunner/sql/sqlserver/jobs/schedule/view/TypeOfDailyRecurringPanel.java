/*
 * Edits the daily frequency and date range of a recurring schedule. A combo picks EVERY_NTH or
 * ONE_TIME and swaps the matching sub-panel into a holder, a picker sets the start date, and an
 * ending checkbox both records the flag and enables the end-date picker. Each presenter's listener
 * writes into schedule.getRecurringSchedule() once a schedule is bound. bind defaults a missing
 * sub-type to EVERY_NTH and missing dates to today before pushing values into the presenters.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.FrequencyType;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.time.LocalDate;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXDatePicker;

public class TypeOfDailyRecurringPanel extends JPanel implements IScheduleBinder {
	/**
	 * Schedule shared with the parent panel; null until bind, and the listeners skip their writes
	 * while it is null.
	 */
	private SQLServerSchedule schedule;
	private Binder.Presenter<FrequencyType> typeOfDailyBinder;
	private Binder.Presenter<LocalDate> startDatePresenter;
	private Binder.Presenter<LocalDate> endDatePresenter;
	private Binder.Presenter<Boolean> endingActiveBinder;

	public TypeOfDailyRecurringPanel() {
		super(new FlowLayout(FlowLayout.LEFT));

		DailyOneTimePanel oneTimePanel = new DailyOneTimePanel();
		DailyRecurringPanel occursEveryBluePanel = new DailyRecurringPanel();
		JPanel typeOfDailyPanel = new JPanel(new BorderLayout());
		JPanel innerTypeOfDailyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		typeOfDailyPanel.add(innerTypeOfDailyPanel, BorderLayout.NORTH);
		innerTypeOfDailyPanel.add(new JLabel("Daily schedule:"));
		JComboBox<FrequencyType> typeOfDaily = new JComboBox<FrequencyType>();
		innerTypeOfDailyPanel.add(typeOfDaily);

		JXDatePicker dateFrom = new JXDatePicker();
		innerTypeOfDailyPanel.add(new JLabel(" starting at: "));
		innerTypeOfDailyPanel.add(dateFrom);
		// The start-date picker opens on today, and each change is stored as the recurring
		// schedule's start date.
		startDatePresenter = Binder.genericBind(dateFrom, (ap, prop) -> {
			ap.bind(dateFrom).to(prop);
		}, LocalDate.now()).addValueChangedListener((LocalDate v) -> {
			if (schedule != null) {
				schedule.getRecurringSchedule().setStartDate(v);

			}
		}, true);

		JCheckBox endingActive = new JCheckBox("ending: ");
		innerTypeOfDailyPanel.add(endingActive);
		JXDatePicker dateTo = new JXDatePicker();
		innerTypeOfDailyPanel.add(dateTo);

		endDatePresenter = Binder.genericBind(dateTo, (ap, prop) -> {
			ap.bind(dateTo).to(prop);
		}, LocalDate.now()).addValueChangedListener((LocalDate v) -> {
			if (schedule != null) {
				schedule.getRecurringSchedule().setEndDate(v);

			}

		}, true);
		// The checkbox listener always sets the end picker's enabled state, even with no schedule
		// bound, so the end date is editable only while ending is ticked.
		endingActiveBinder = Binder.genericBind(endingActive, (ap, prop) -> {
			ap.bind(endingActive).to(prop);
		}, false).addValueChangedListener((Boolean v) -> {
			if (schedule != null) {
				schedule.getRecurringSchedule().setEnding(v);
			}
			dateTo.setEnabled(v);

		}, true);

		// Holder that shows exactly one of the two daily sub-panels at a time, cleared on each
		// combo change.
		JPanel oneDailyChoice = new JPanel();
		typeOfDailyPanel.add(oneDailyChoice, BorderLayout.WEST);
		this.add(typeOfDailyPanel);
		// Only EVERY_NTH and ONE_TIME are offered; the listener records the chosen sub-type and
		// swaps in the matching sub-panel.
		typeOfDailyBinder = Binder
				.bindToCombo(typeOfDaily,
						Arrays.asList(FrequencyType.EVERY_NTH, FrequencyType.ONE_TIME))
				.addValueChangedListener((FrequencyType f) -> {
					oneDailyChoice.removeAll();
					if (schedule != null) {
						schedule.getRecurringSchedule().setDailySubType(f);
					}
					switch (f) {
					case ONE_TIME:
						oneDailyChoice.add(oneTimePanel);
						// The sub-panel gets the same schedule so its edits land in the same
						// recurring schedule.
						oneTimePanel.bind(schedule);
						break;
					case EVERY_NTH:
						oneDailyChoice.add(occursEveryBluePanel);
						occursEveryBluePanel.bind(schedule);
						break;
					}
					oneDailyChoice.revalidate();
					// The holder is repainted as well as revalidated so the removed sub-panel does
					// not linger on screen.
					oneDailyChoice.repaint();

				}, true);

	}

	@Override
	public void bind(SQLServerSchedule initial) {
		// Assigned before the null check, so binding null detaches the panel from any earlier
		// schedule.
		this.schedule = initial;
		if (initial == null) {
			return;
		}
		// Expects getRecurringSchedule to be non-null; RecurringSchedulePanel.bind creates it
		// before calling here.
		var recurringSchedule = initial.getRecurringSchedule();
		// A schedule with no daily sub-type is defaulted to EVERY_NTH, so the every-nth sub-panel
		// is the one shown.
		if (recurringSchedule.getDailySubType() == null) {
			recurringSchedule.setDailySubType(FrequencyType.EVERY_NTH);
		}
		typeOfDailyBinder.setObject(new ValueHolder<FrequencyType>(recurringSchedule.getDailySubType()));
		endingActiveBinder.setObject(new ValueHolder<Boolean>(recurringSchedule.isEnding()));
		// A missing date is shown as today: a schedule with a null start date opens with the
		// picker on LocalDate.now().
		startDatePresenter.setObject(new ValueHolder<LocalDate>(
				recurringSchedule.getStartDate() != null ? recurringSchedule.getStartDate() : LocalDate.now()));
		endDatePresenter.setObject(new ValueHolder<LocalDate>(
				recurringSchedule.getEndDate() != null ? recurringSchedule.getEndDate() : LocalDate.now()));
	}
}
