/*
 * Reads date-time columns from JDBC result sets as epoch milliseconds held in a Long, falling back
 * to plain text. It also turns such values back into Timestamps and display text. Values at
 * midnight with no fractional seconds count as date-only, both when checking for time information
 * and when formatting.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.filerunner.core.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class TimeStampWrapperHandler {
    /**
     * Returns a Long of epoch milliseconds or null from getTimestamp; if that throws, it returns a
     * String when no LocalDateTime can be read either.
     */
    public static Object get(ResultSet rs, int column) throws SQLException {

        try {
            Timestamp ts = rs.getTimestamp(column);
            if (ts == null) {
                return null;
            }
            return ts.getTime();
        } catch (SQLException e)  {
            // fall back to reading the value as a LocalDateTime, then as plain text
            try {
                LocalDateTime lds = rs.getObject(column, LocalDateTime.class);
                if (lds == null) {
                    return rs.getString(column);
                }
                // Timestamp.valueOf reads the LocalDateTime in the JVM default time zone.
                return Timestamp.valueOf(lds).getTime();
            } catch (Exception e1) {
                return rs.getString(column);
            }


        }

    }
    /**
     * Only Long values convert; anything else, including a Timestamp, yields null.
     */
    public static Timestamp getFromObject(Object o)
    {
        if (o instanceof Long) {
            return new Timestamp((Long)o);
        }
        return null;
    }
    public static boolean containsTimeInfo(Object o)
    {
        if (o instanceof Long) {
           return containsTimeInfo(new Timestamp((Long)o));
        }
        return false;
    }
    public static boolean containsTimeInfo(Timestamp ts)
    {
        if (ts == null) {
            return false;
        }

        // The field getters read the time in the JVM default time zone, so a value at local
        // midnight with zero nanos counts as having no time.
        if (ts.getNanos() == 0 && ts.getSeconds() == 0 && ts.getMinutes()== 0 && ts.getHours()== 0) {
            return false;
        }
        return true;
    }

    public static String getValue(Object o) {
        if (o==null)
            return null;
        if (o instanceof Long) {
            return getTimestampValue(new Timestamp((Long)o),false);
        }
        if (o instanceof Timestamp) {
            return getTimestampValue((Timestamp)o,false);
        }
        if (o instanceof String) {
            return (String)o;
        }
        return null;
    }
    public static String getTimestampValue(Timestamp ts, boolean abbr) {

        // Date-only values use FORMAT_YYYYMMDD; otherwise abbr chooses the compact time format
        // over the one with milliseconds. ts must not be null.
        if (ts.getNanos()==0 && ts.getSeconds()==0 && ts.getMinutes()==0 && ts.getHours()==0) {


                String format = DateUtils.FORMAT_YYYYMMDD.format(ts.getTime());
                return format;



        }
        else if (abbr) {
            return DateUtils.FORMAT_WITH_TIME_COMPACT.format(ts);
        }
        else {
            return DateUtils.FORMAT_WITH_TIME_AND_MS.format(ts);
        }

    }

    /**
     * Two Longs or two Timestamps are compared directly; mixed or other types are compared by
     * display text, so getValue must not return null for o.
     */
    public static int compareTo(Object o, Object o2)
    {

        if (o instanceof Long && o2 instanceof Long) {
            return ((Long)o).compareTo((Long)o2);
        }
        else if (o instanceof Timestamp && o2 instanceof Timestamp) {
            return ((Timestamp)o).compareTo((Timestamp)o2);
        }
        else {
            return getValue(o).compareTo(getValue(o2));
        }

    }
}
