/*
 * Checks DateUtils' duration strings, the millisecond difference between two times, date-time
 * formatting with and without milliseconds, the shared formatters, and the age check against the
 * UTC clock, including null, negative and over-a-day cases.
 */
package com.torvirix.filerunner.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	@Test
	void durationsShowHoursMinutesSecondsAndMillis() {
		assertEquals("00:00:00.000", DateUtils.getDuration(0L));
		assertEquals("00:00:00.045", DateUtils.getDuration(45));
		assertEquals("00:01:05.000", DateUtils.getDuration(65_000L));
		// 3,723,150 ms is 3,600,000 (1 h) + 120,000 (2 min) + 3,000 (3 s) + 150 ms.
		assertEquals("01:02:03.150", DateUtils.getDuration(3_723_150L));
		// 90,000,000 ms is 25 hours: hours are not wrapped at a day. Long.valueOf picks the boxed
		// overload, as the null cast does below.
		assertEquals("25:00:00.000", DateUtils.getDuration(Long.valueOf(90_000_000L)));
		// A negative duration is the formatted absolute value with a leading minus.
		assertEquals("-00:00:01.500", DateUtils.getDuration(-1_500L));
		assertNull(DateUtils.getDuration((Long) null));
	}

	@Test
	void durationBetweenTimesIsInMillisAndNullWhenOpen() {
		LocalDateTime start = LocalDateTime.of(2024, 3, 5, 23, 59, 58, 500_000_000);
		LocalDateTime end = LocalDateTime.of(2024, 3, 6, 0, 0, 1);
		// Start is half a second before midnight and end one second after, so 0.5 s + 1 s across
		// the day change gives 2,500 ms.
		assertEquals(2_500L, DateUtils.getDuration(start, end));
		assertNull(DateUtils.getDuration(start, null));
		assertNull(DateUtils.getDuration(null, end));
		assertEquals("00:00:02.500", DateUtils.dateDiff(start, end));
	}

	@Test
	void datesAreFormattedWithOrWithoutMillis() {
		LocalDateTime time = LocalDateTime.of(2024, 3, 5, 14, 7, 9, 42_000_000);
		assertEquals("2024-03-05 14:07:09", DateUtils.formatLocalDate(time, false));
		// 42,000,000 ns is 42 ms, shown as .042; the one-argument overload below includes the
		// milliseconds too.
		assertEquals("2024-03-05 14:07:09.042", DateUtils.formatLocalDate(time, true));
		assertEquals("2024-03-05 14:07:09.042", DateUtils.formatLocalDate(time));
	}

	@Test
	void timestampFormatsAcceptDatesAndMillis() {
		Timestamp ts = Timestamp.valueOf("2024-03-05 14:07:09.042");
		assertEquals("2024-03-05", DateUtils.FORMAT_YYYYMMDD.format(ts.getTime()));
		assertEquals("2024-03-05 14:07:09", DateUtils.FORMAT_WITH_TIME_COMPACT.format(ts));
		assertEquals("2024-03-05 14:07:09.042", DateUtils.FORMAT_WITH_TIME_AND_MS.format(ts));
	}

	@Test
	void olderThanComparesWithTheUtcClock() {
		LocalDateTime tenSecondsAgo = DateUtils.getTimeAtUTC().minusSeconds(10);
		// A time ten seconds back is older than 5,000 ms but not than 60,000 ms, and the current
		// UTC time is not older than 3,000 ms.
		assertTrue(DateUtils.isOlderThan(tenSecondsAgo, 5_000));
		assertFalse(DateUtils.isOlderThan(tenSecondsAgo, 60_000));
		assertFalse(DateUtils.isOlderThan(DateUtils.getTimeAtUTC(), 3_000));
	}
}
