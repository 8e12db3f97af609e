/*
 * Infers a column type from sample text values: each addValue call trims the value, tests it
 * against a date regex and a number regex, and parses it to narrow four independent flags (date,
 * int, long, float). The flags only ever go from true to false, so the result reflects every value
 * seen so far. getTypesDetected lists the types still possible, with TEXT always last.
 * getPreferredType picks one of them and treats a column that could be both a number and a date as
 * TEXT. The formatters are static and shared; the flags and the counter belong to each instance.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.table.ColumnType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringDataTypeDetector {
    //yyyymmddhhmmss, yyyymmdd, yyymmdd

    //Examples:
    //-1200
    //30000.00
    //30000.000

    private final int guessMax;
    /**
     * Counts the non-empty values examined, so sampling stops after guessMax of them.
     */
    private int guessed = 0;
    private boolean datePossible = true;
    private boolean intPossible = true;
    private boolean longPossible = true;
    private boolean floatPossible = true;

    /**
     * Year of two to four digits, then month and day of two digits each, an optional dash after
     * year and after month, an optional T, then any run of digits, spaces, colons and dots;
     * 20200101 splits as 2020, 01, 01.
     */
    private final Pattern regex_date_time = Pattern.compile("(\\d{2,4})(-?)(\\d{2})(-?)(\\d{2})(T?)([0-9 :.]*)");
    /**
     * Every part is optional, so a lone '-' or '.' also matches; '-' then fails Long parsing and
     * remains only a float candidate.
     */
    private final Pattern int_float_pattern = Pattern.compile("(-?)(\\d*)(\\.\\d*)?");

    public static final DateFormat FORMAT_YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");

    static {
        FORMAT_YYYYMMDD.setLenient(false);
    }

    public StringDataTypeDetector() {
        this(Integer.MAX_VALUE);
    }

    public StringDataTypeDetector(int maxGuesses) {
        this.guessMax = maxGuesses;
    }

    public boolean addValue(String input) {
        // Null or empty values are not counted and rule nothing out, so blank cells never narrow
        // the type.
        if (input == null || input.length() == 0) {
            return true;
        }

        // Once the sample limit is reached nothing more is examined, and the false return tells
        // the caller to stop feeding values.
        if (guessed >= guessMax) {
            return false;
        }
        guessed++;

        input = input.trim();

        if (datePossible) {
            Matcher m = regex_date_time.matcher(input);
            if (m.matches()) {
                //Must have the same delimiter
                if (!Objects.equals(m.group(2), m.group(4))) {
                    // For example 2020-0101 is rejected here.
                    this.datePossible = false;
                } else {
                    // The date part is rebuilt with dashes so one non-lenient pattern checks both
                    // dashed and undashed input; month 13 or day 32 makes the parse throw.
                    String date = m.group(1) + "-" + m.group(3) + "-" + m.group(5);
                    try {
                        //Must be valid date
                        FORMAT_YYYYMMDD.parse(date);
                    } catch (Exception ex) {
                        try {
                            // Fallback that parses the whole matched text as an ISO date, a space,
                            // then hh:mm with optional seconds and up to three fraction digits.
                            ISO_LOCAL_DATE_TIME.parse(m.group());
                        } catch (Exception ex2) {
                            this.datePossible = false;
                        }
                    }
                }
            } else {
                this.datePossible = false;
            }
        }
        if (floatPossible) {
            Matcher m = int_float_pattern.matcher(input);
            if (!m.matches()) {
                this.longPossible = false;
                this.intPossible = false;
                this.floatPossible = false;
            } else {
                // A decimal part such as .00 in 30000.00 leaves only float possible.
                if (m.group(3) != null) {
                    this.longPossible = false;
                    this.intPossible = false;
                } else {
                    // Skipped once both integer flags are cleared, since parsing could not restore
                    // them.
                    if (intPossible || longPossible) {
                        //Must fit in an int
                        try {
                            // Text beyond long range throws here and clears int and long.
                            long l = Long.valueOf(input);
                            // Example: 3000000000 fits a long but not an int, so only intPossible
                            // is cleared.
                            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                                this.intPossible = false;
                            }
                        } catch (Exception ex) {
                            this.longPossible = false;
                            this.intPossible = false;
                        }
                    }
                }
            }
        }

        // False means only TEXT remains, so further values cannot change the result.
        if (!floatPossible && !datePossible) {
            return false;
        }
        return true;
    }

    /**
     * Lists each type still consistent with all values, in the order LONG, FLOAT, INT, DATETIME,
     * with TEXT always appended.
     */
    public List<ColumnType> getTypesDetected() {
        List<ColumnType> types = new ArrayList<>();
        if (longPossible) {
            types.add(ColumnType.LONG);
        }
        if (floatPossible) {
            types.add(ColumnType.FLOAT);
        }
        if (intPossible) {
            types.add(ColumnType.INT);
        }
        if (datePossible) {
            types.add(ColumnType.DATETIME);
        }
        types.add(ColumnType.TEXT);
        return types;

    }

    public ColumnType getPreferredType() {
        // Clearing float also clears int and long, and clearing long also clears int, so this is
        // true exactly when floatPossible is.
        boolean intSize = (longPossible || floatPossible || intPossible);
        if (intSize) {
            //Does not handle all dates like 20200101, may be interperated wrong
            if (datePossible) {
                // Ambiguous values like 20200101 pass both the number and the date checks, so TEXT
                // is chosen; with no values added every flag is still true, so the result is also
                // TEXT.
                return ColumnType.TEXT;
            }
            // The narrowest numeric type still possible wins: -1200 gives INT, 30000.00 gives
            // FLOAT.
            return intPossible ? ColumnType.INT : longPossible ? ColumnType.LONG : ColumnType.FLOAT;
        } else if (datePossible) {
            return ColumnType.DATETIME;
        }
        return ColumnType.TEXT;
    }

    private final static DateTimeFormatter TIME_SECOND;
    private final static DateTimeFormatter ISO_LOCAL_DATE_TIME;

    static {
        // Hour and minute are required; seconds, and a fraction with its leading point, are
        // optional, and both optional sections are left open until toFormatter.
        TIME_SECOND = new DateTimeFormatterBuilder()
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .optionalStart()
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .optionalStart()
                .appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)
                .toFormatter();

        ISO_LOCAL_DATE_TIME =
                new DateTimeFormatterBuilder()
                        .parseCaseInsensitive()
                        .append(DateTimeFormatter.ISO_LOCAL_DATE)
                        .appendLiteral(' ')
                        .append(TIME_SECOND)
                        .toFormatter();
    }

}
