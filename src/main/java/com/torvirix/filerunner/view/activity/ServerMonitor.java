/*
 * Mutable holder for one database, a monitoring flag and an optional refresh rate, shown as one
 * editable row of ServerMonitorTableModel.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;

public class ServerMonitor {

    private Database server;
    private boolean monitor;
    private Integer refreshRate;

    /**
     * Monitoring is on by default; the refresh rate stays null until it is set.
     */
    ServerMonitor(Database server) {
        this.server = server;
        this.monitor = true;
    }

    ServerMonitor(Database server, boolean monitor) {
        this.server = server;
        this.monitor = monitor;
    }

    public final Database getServer() {
        return server;
    }

    public final void setServer(Database server) {
        this.server = server;
    }

    public final boolean isMonitor() {
        return monitor;
    }

    public final void setMonitor(boolean monitor) {
        this.monitor = monitor;
    }

    public Integer getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(Integer refreshRate) {
        this.refreshRate = refreshRate;
    }

}
