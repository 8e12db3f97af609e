/*
 * Holds the latest Activity for one table row plus an optional quarantine time. quarantine stamps
 * the current UTC time, and update replaces the activity and clears that stamp, so isQuarantine is
 * true only between a quarantine call and the next update.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.filerunner.core.DateUtils;

import java.time.LocalDateTime;

public class ActivityProcess
{
    private Activity activity;

    private LocalDateTime time;

    public ActivityProcess(Activity ac)
    {
        activity = ac;
    }

    public Activity getActivity()
    {
        return activity;
    }

    public void update(Activity ac)
    {
        activity = ac;
        time = null;
    }

    public void quarantine()
    {
        time = DateUtils.getTimeAtUTC();
    }

    public boolean isQuarantine()
    {
        if (time != null)
            return true;
        return false;
    }

    public LocalDateTime quarantineTime()
    {
        return time;
    }
}
