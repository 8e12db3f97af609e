package com.torvirix.filerunner.core;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public final class DateUtils {

	/**
	 * These accept a java.util.Date or a millisecond Number, as SimpleDateFormat does. Each thread
	 * formats with its own SimpleDateFormat, since results are formatted both on the event thread
	 * and by background exports.
	 */
	public static final Format FORMAT_YYYYMMDD = new ThreadSafeDateFormat("yyyy-MM-dd");
	public static final Format FORMAT_WITH_TIME_COMPACT = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final Format FORMAT_WITH_TIME_AND_MS = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter LOCAL_DATE_TIME_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private DateUtils() {
	}

	/**
	 * The clock every elapsed-time check in the program uses, so it does not jump with daylight
	 * saving changes.
	 */
	public static LocalDateTime getTimeAtUTC() {
		return LocalDateTime.now(ZoneOffset.UTC);
	}

	/**
	 * True when more than ms milliseconds have passed since time, measured against getTimeAtUTC().
	 */
	public static boolean isOlderThan(LocalDateTime time, long ms) {
		return ChronoUnit.MILLIS.between(time, getTimeAtUTC()) > ms;
	}

	/**
	 * Milliseconds from start to end, or null when either is missing (a job that has not run or
	 * not finished).
	 */
	public static Long getDuration(LocalDateTime start, LocalDateTime end) {
		if (start == null || end == null) {
			return null;
		}
		return ChronoUnit.MILLIS.between(start, end);
	}

	/**
	 * Elapsed time as hours:minutes:seconds.millis, the same layout as the run timer in the status
	 * bar: 3723150 gives "01:02:03.150". Hours go past 24 rather than rolling into days.
	 */
	public static String getDuration(long ms) {
		String sign = ms < 0 ? "-" : "";
		long abs = Math.abs(ms);
		return String.format("%s%02d:%02d:%02d.%03d", sign, abs / 3_600_000, abs / 60_000 % 60, abs / 1000 % 60, abs % 1000);
	}

	/**
	 * A missing duration gives null, which table cells show as empty.
	 */
	public static String getDuration(Long ms) {
		return ms == null ? null : getDuration(ms.longValue());
	}

	public static String dateDiff(LocalDateTime start, LocalDateTime end) {
		return getDuration(ChronoUnit.MILLIS.between(start, end));
	}

	/**
	 * "2024-03-05 14:07:09.042"
	 */
	public static String formatLocalDate(LocalDateTime time) {
		return formatLocalDate(time, true);
	}

	/**
	 * "2024-03-05 14:07:09", with ".042" added when withMs is set.
	 */
	public static String formatLocalDate(LocalDateTime time, boolean withMs) {
		return (withMs ? LOCAL_DATE_TIME_MS : LOCAL_DATE_TIME).format(time);
	}

	private static final class ThreadSafeDateFormat extends Format {
		private static final long serialVersionUID = 1L;
		private final String pattern;
		private final transient ThreadLocal<SimpleDateFormat> format;

		ThreadSafeDateFormat(String pattern) {
			this.pattern = pattern;
			this.format = ThreadLocal.withInitial(() -> new SimpleDateFormat(this.pattern));
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return format.get().format(obj, toAppendTo, pos);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return format.get().parseObject(source, pos);
		}
	}
}
