/*
 * Carries no data; createCopy just returns a fresh instance, so every copy is equivalent.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;

public class DailySchedule implements ICopyable<DailySchedule> {

    @Override
    public DailySchedule createCopy() {
        return new DailySchedule();
    }
}
