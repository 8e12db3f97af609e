/*
 * Names an ordinal position, from first to last, for monthly-relative schedules. It converts that
 * position to and from the power-of-two codes 1, 2, 4, 8 and 16, which getSQLValues writes as
 * freq_relative_interval.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

public enum RelativeFrequency {
    FIRST(),
    SECOND(),
    THIRD(),
    FORTH(),
    LAST();


    /**
     * Any other code, such as 0 or 3, yields null rather than throwing.
     */
    public static RelativeFrequency getRelativeFrequency(int relativeFrequency) {
        switch (relativeFrequency)
        {
            case 1: return RelativeFrequency.FIRST;
            case 2: return RelativeFrequency.SECOND;
            case 4: return RelativeFrequency.THIRD;
            case 8: return RelativeFrequency.FORTH;
            case 16: return RelativeFrequency.LAST;
            default: return null;
        }
    }

    public int getFromRelativeFrequency() {
        switch (this) {
            case FIRST: return 1;
            case SECOND: return 2;
            case THIRD: return 4;
            case FORTH: return 8;
            case LAST: return 16;
            default:
                throw new RuntimeException("Unsupported param:" + this);
        }
    }
}
