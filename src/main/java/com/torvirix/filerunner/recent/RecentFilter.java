/*
 * Holds query criteria for listing recent items. Static factories set a number of years or months,
 * a single date or a date range, and chained setters refine the result. The empty flag starts true
 * and is cleared by each factory and by freetext, but not by setTo, setOnlyLastFile or
 * setMaxItems. So a filter from create with only those setters called still reports empty.
 */
package com.torvirix.filerunner.recent;

import java.time.LocalDate;

public class RecentFilter {
    
    /**
     * year and month hold the given count negated: lastXYears(2) stores -2 in year and leaves
     * month null.
     */
    private Integer year;
    private Integer month;
    private Integer day;
    private LocalDate date;
    private LocalDate from;
    private LocalDate to;
    private String freetext;
    private boolean empty;
    private boolean onlyLastFile;
    /**
     * Item cap used when setMaxItems is never called; RecentExplorer lowers it to 100.
     */
    private int maxItems = 300;
    
    private RecentFilter() {
        empty = true;
    }
    
    public static RecentFilter create() {
        return new RecentFilter();
    }
    
    public static RecentFilter lastXYears(int years) {
        RecentFilter filter = new RecentFilter();
        filter.year = -years;
        filter.empty = false;
        return filter;
    }
    
    public static RecentFilter byDate(LocalDate date) {
        RecentFilter filter = new RecentFilter();
        filter.date = date;
        filter.empty = false;
        return filter;
    }
    
    public static RecentFilter byDateRange(LocalDate from, LocalDate to) {
        RecentFilter filter = new RecentFilter();
        filter.from = from;
        filter.to = to;
        filter.empty = false;
        return filter;
    }
    
    /**
     * Leaves to null, so the range has no end unless setTo supplies one.
     */
    public static RecentFilter byDateRange(LocalDate from) {
        RecentFilter filter = new RecentFilter();
        filter.from = from;
        filter.empty = false;
        return filter;
    }
    
    public static RecentFilter lastXMonths(int months) {
        RecentFilter filter = new RecentFilter();
        filter.month = -months;
        filter.empty = false;
        return filter;
    }
    
    /**
     * Unlike the other chained setters, this one also marks the filter as not empty.
     */
    public RecentFilter freetext(String freetext) {
        this.freetext = freetext;
        this.empty = false;
        return this;
    }

    public Integer getYear() {
        return year;
    }

    public Integer getMonth() {
        return month;
    }

    public Integer getDay() {
        return day;
    }

    public LocalDate getDate() {
        return date;
    }

    public String getFreetext() {
        return freetext;
    }

    public boolean isEmpty() {
        return empty;
    }

    public LocalDate getFrom() {
        return from;
    }

    public LocalDate getTo() {
        return to;
    }

    public RecentFilter setTo(LocalDate to) {
        this.to = to;
        return this;
    }
    
    public RecentFilter setOnlyLastFile(boolean onlyLastFile) {
        this.onlyLastFile = onlyLastFile;
        return this;
    }

    public boolean isOnlyLastFile() {
        return onlyLastFile;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public RecentFilter setMaxItems(int maxItems) {
        this.maxItems = maxItems;
        return this;
    }
    
    
}
