/*
 * Mutable holder that pairs a FrequencyType with a TimePeriod and a count that defaults to 1. It
 * has only getters and setters and, unlike the other schedule parts, no copy method.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

public class Frequency{

    private FrequencyType type;

    private TimePeriod everyPeriod;

    private int frequencyNumber = 1;

    //Getters/Setters

    public FrequencyType getType() {
        return type;
    }

    public void setType(FrequencyType type) {
        this.type = type;
    }

    public TimePeriod getEveryPeriod() {
        return everyPeriod;
    }

    public void setEveryPeriod(TimePeriod everyPeriod) {
        this.everyPeriod = everyPeriod;
    }

    public int getFrequencyNumber() {
        return frequencyNumber;
    }

    public void setFrequencyNumber(int frequencyNumber) {
        this.frequencyNumber = frequencyNumber;
    }
}
