/*
 * Carries the inputs of one history request: a filter and a consumer that receives the log records
 * found. JobHistoryViewer builds it with a null filter and a consumer that appends into a shared
 * list.
 */
package com.torvirix.filerunner.view.jobs;

import java.util.List;
import java.util.function.Consumer;

public class JobHistoryParams
{
    /**
     * JobHistoryViewer passes null here, so readers of the filter must allow for that.
     */
    private JobHistoryFilter filter;
    private Consumer<List<IJobLogRecord>> callback;

    public JobHistoryParams(JobHistoryFilter filter, Consumer<List<IJobLogRecord>> callback)
    {
        this.filter = filter;
        this.callback = callback;
    }

    public JobHistoryFilter getFilter()
    {
        return filter;
    }

    public void setFilter(JobHistoryFilter filter)
    {
        this.filter = filter;
    }

    public Consumer<List<IJobLogRecord>> getCallback()
    {
        return callback;
    }

    public void setCallback(Consumer<List<IJobLogRecord>> callback)
    {
        this.callback = callback;
    }
}
