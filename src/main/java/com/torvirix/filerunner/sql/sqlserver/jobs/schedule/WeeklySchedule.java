/*
 * Translates SQL Server Agent's weekly freq_interval day bitmask to and from a list of days plus
 * one summary value. Decoding fills both, using a single day or a named group when one fits
 * exactly and the SPECIFIC_DAYS marker otherwise. Encoding reads the summary, or reads the day
 * list when the summary is the marker.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;

import java.util.ArrayList;
import java.util.List;

public class WeeklySchedule implements ICopyable<WeeklySchedule>{

	public static final String SPECIFIC_DAYS = "Specific days...";
	private final List<TimePeriod> weekDays = new ArrayList<>();
	private Comparable timePeriod;

	@Override
	public WeeklySchedule createCopy() {
		// The copy gets its own list, so adding days to one schedule leaves the other's list
		// unchanged.
		WeeklySchedule schedule = new WeeklySchedule();
		schedule.weekDays.addAll(weekDays);
		schedule.timePeriod = timePeriod;
		return schedule;
	}

	public List<TimePeriod> getWeekDays() {
		return weekDays;
	}

	public Comparable getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(Comparable timePeriod) {
		this.timePeriod = timePeriod;
	}

	/**
	 * A String summary sums the day list. Any other summary is encoded on its own, so
	 * MONDAY_TO_FRIDAY gives 62 whatever the list holds.
	 */
	int getFreqInterval() {
		if (timePeriod == null)
			return 0;
		if (timePeriod instanceof String) {
			int t = 0;
			for (TimePeriod tp : weekDays) {
				t += getFromTimePeriod(tp);
			}
			return t;
		} else {
			return getFromTimePeriod((TimePeriod) timePeriod);
		}
	}

	public void setFromFreq_interval(int freq_interval) {

		List<TimePeriod> tp = new ArrayList<>();

		int weekdays = 0, weekend = 0;

		// Bitmask: Sunday = 1, Monday = 2, ... Saturday = 64
		if ((freq_interval & 1) == 1) {
			tp.add(TimePeriod.SUNDAY);
			weekend += 1;
		}
		if ((freq_interval & 2) == 2) {
			tp.add(TimePeriod.MONDAY);
			weekdays += 1;
		}
		if ((freq_interval & 4) == 4) {
			tp.add(TimePeriod.TUESDAY);
			weekdays += 1;
		}
		if ((freq_interval & 8) == 8) {
			tp.add(TimePeriod.WEDNESDAY);
			weekdays += 1;
		}
		if ((freq_interval & 16) == 16) {
			tp.add(TimePeriod.THURSDAY);
			weekdays += 1;
		}
		if ((freq_interval & 32) == 32) {
			tp.add(TimePeriod.FRIDAY);
			weekdays += 1;
		}
		if ((freq_interval & 64) == 64) {
			tp.add(TimePeriod.SATURDAY);
			weekend += 1;
		}

		// For example, 62 is five weekdays and no weekend days, which gives MONDAY_TO_FRIDAY, and
		// 65 gives SATURDAY_SUNDAY. A mask of 3 mixes Sunday and Monday and gives SPECIFIC_DAYS,
		// and so does 0.
		if (weekdays + weekend == 1)
			timePeriod = tp.get(0);
		else if (weekdays * weekend == 0) {
			if (weekdays > 0)
				timePeriod = weekdays == 5 ? TimePeriod.MONDAY_TO_FRIDAY : SPECIFIC_DAYS;
			else
				timePeriod = weekend == 2 ? TimePeriod.SATURDAY_SUNDAY : SPECIFIC_DAYS;
		} else {
			timePeriod = SPECIFIC_DAYS;
		}
		weekDays.addAll(tp);
	}

	/**
	 * The groups are sums of day bits: MONDAY_TO_FRIDAY is 62 and SATURDAY_SUNDAY is 65 (64 + 1).
	 * Any other period, such as HOUR, gives 0.
	 */
	public int getFromTimePeriod(TimePeriod tp) {
		int number = 0;
		switch (tp) {
		case SUNDAY:
			number++;
			break;
		case MONDAY:
			number += 2;
			break;
		case TUESDAY:
			number += 4;
			break;
		case WEDNESDAY:
			number += 8;
			break;
		case THURSDAY:
			number += 16;
			break;
		case FRIDAY:
			number += 32;
			break;
		case SATURDAY:
			number += 64;
			break;
		case MONDAY_TO_FRIDAY:
			number += 2 + 4 + 8 + 16 + 32;
			break;
		case SATURDAY_SUNDAY:
			number += 65;
			break;

		default:
			break;
		}
		return number;
	}
}
