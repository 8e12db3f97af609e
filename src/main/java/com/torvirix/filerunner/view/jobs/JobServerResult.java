/*
 * Reports the outcome of saving job servers: the monitors whose save succeeded and how many saves
 * failed.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.activity.ObjectMonitor;

import java.util.List;

public class JobServerResult
{
    private List<ObjectMonitor<IJobServer>> servers;
    /**
     * Counts only failed saves; deletions are not included.
     */
    private int failed = 0;

    public JobServerResult(List<ObjectMonitor<IJobServer>> servers, int failed)
    {
        this.servers = servers;
        this.failed = failed;
    }

    public int getFailed()
    {
        return failed;
    }

    public List<ObjectMonitor<IJobServer>> getServers()
    {
        return servers;
    }
}
