/*
 * Builds one schedule of each kind (one-time, on start, on idle, and daily, weekly and monthly
 * recurring), loads them into a JobScheduleModel and checks the text its description column shows
 * for each row. Recurring schedules are wrapped in a FLUENT SQLServerSchedule. Their time of day
 * comes either from a repeat-every-N sub schedule or from a single time.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.filerunner.view.jobs.IJobSchedule;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JobScheduleModelTest {

	@Test
	void eachScheduleKindDescribesItselfAsTheTableShowsIt() {
		OneTimeSchedule once = new OneTimeSchedule();
		once.setDate(LocalDate.of(2025, 3, 1));
		once.setTime(LocalTime.of(14, 30));
		// Only the type and the one-time part are set, and the description prints the date and
		// time as "2025-03-01 14:30".
		SQLServerSchedule oneTime = schedule(ScheduleType.ONE_TIME);
		oneTime.setOneTimeSchedule(once);

		// Every 2 days, repeating every 15 minutes between 08:00 and 17:00, which the description
		// joins as "Every: 2 DAY every 15 MINUTE between: 08:00 and 17:00".
		RecurringSchedule daily = recurring(ScheduleType.DAY, 2);
		DailyRecurringTimeSchedule every15 = new DailyRecurringTimeSchedule();
		every15.setEveryNth(15);
		every15.setEveryNthType(TimePeriod.MINUTE);
		every15.setStart(LocalTime.of(8, 0));
		every15.setEnd(LocalTime.of(17, 0));
		daily.setDailySubType(FrequencyType.EVERY_NTH);
		daily.setDailyRecurringTimeSchedule(every15);

		RecurringSchedule weekly = recurring(ScheduleType.WEEK, 1);
		weekly.setWeeklySchedule(new WeeklySchedule());
		// The sum of two day values, 2 and 32, which the expected text lists as MONDAY,FRIDAY.
		weekly.getWeeklySchedule().setFromFreq_interval(2 + 32);
		atTime(weekly, LocalTime.of(2, 0));

		RecurringSchedule monthly = recurring(ScheduleType.MONTH, 3);
		monthly.setMonthySchedule(new MonthlySchedule());
		monthly.getMonthySchedule().setRecurrencyType(RelativeFrequency.LAST);
		monthly.getMonthySchedule().setTimeOfMonth(TimePeriod.FRIDAY);
		atTime(monthly, LocalTime.of(6, 0));

		JobScheduleModel model = new JobScheduleModel();
		// Rows follow the list order, so row i's description pairs with element i of the expected
		// list.
		model.setDataVector(new ArrayList<IJobSchedule>(Arrays.asList(oneTime, schedule(ScheduleType.ON_START), schedule(ScheduleType.ON_IDLE),
				fluent(daily), fluent(weekly), fluent(monthly))), Arrays.asList("Enabled", "Name", "Description"));

		List<Object> descriptions = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			descriptions.add(model.getValueAt(row, JobScheduleModel.DESCRIPTION));
		}
		assertEquals(Arrays.asList("ONE_TIME at: 2025-03-01 14:30", "ON_START", "ON_IDLE",
				"Every: 2 DAY every 15 MINUTE between: 08:00 and 17:00",
				"Every: 1 WEEK ON MONDAY,FRIDAY at 02:00",
				"Every: 3 MONTH ON LAST FRIDAY at 06:00"), descriptions);
	}

	private static SQLServerSchedule schedule(ScheduleType type) {
		SQLServerSchedule schedule = new SQLServerSchedule();
		schedule.setScheduleType(type);
		return schedule;
	}

	private static RecurringSchedule recurring(ScheduleType type, int everyNth) {
		RecurringSchedule recurring = new RecurringSchedule();
		recurring.setScheduleType(type);
		recurring.setEveryNth(everyNth);
		// The start date is fixed, but none of the expected descriptions shows it.
		recurring.setStartDate(LocalDate.of(2025, 1, 6));
		return recurring;
	}

	private static void atTime(RecurringSchedule recurring, LocalTime time) {
		DailyOneTimeSchedule at = new DailyOneTimeSchedule();
		at.setTime(time);
		// The ONE_TIME sub type goes together with its time, which the description prints as "at
		// 02:00" or "at 06:00".
		recurring.setDailySubType(FrequencyType.ONE_TIME);
		recurring.setDailyOneTimeSchedule(at);
	}

	private static SQLServerSchedule fluent(RecurringSchedule recurring) {
		SQLServerSchedule schedule = schedule(ScheduleType.FLUENT);
		schedule.setRecurringSchedule(recurring);
		return schedule;
	}
}
