/*
 * Value holder for one database activity. The constructor fixes the server, ids, query, user and
 * counters, while completion, the query plan and the extra-fields map can change afterwards.
 * ActivityTableModel reads it through the Activity getters.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.results.queryplan.IQueryPlan;

import java.util.HashMap;
import java.util.Map;

public class DefaultActivity implements Activity {

    private final Database server;
    private final String id;
    private final String query;
    private final String database;
    private final String user;
    private final long duration;
    private final long reads;
    private final long writes;
    private final String blockedById;
    private final String objectName;
    /**
     * Stays null until setCompleted is called, and until then the COMPLETED column shows null.
     */
    private Float completed;
    /**
     * Stays null until setQueryPlan is called.
     */
    private IQueryPlan<?> queryPlan;
    /**
     * The getter returns this map itself, not a copy. Entries put through it are what
     * ActivityTableModel later reads under its APPLICATION and OPEN_TRANSACTIONS keys.
     */
    private final Map<String, Object> extraFields = new HashMap<>();

    public DefaultActivity(Database server, String id, String query, String database, String objectName, String user, long duration, long reads, long writes, String blockedById){
        this.server = server;
        this.id = id;
        this.query = StringUtils.isBlank(query, "");
        this.database = database;
        this.user = user;
        this.duration = duration;
        this.reads = reads;
        this.writes = writes;
        this.blockedById = blockedById;
        this.objectName = objectName;
    }

    @Override
    public Database getServer() {
        return server;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    public String getUser() {
        return user;
    }

    /**
     * Returned in whatever unit the constructor received; the renderer passes its int value to
     * DateUtils.getDuration.
     */
    @Override
    public long getDurationMs() {
        return duration;
    }

    @Override
    public long getReads() {
        return reads;
    }

    @Override
    public long getWrites() {
        return writes;
    }

    @Override
    public IQueryPlan<?> getQueryPlan() {
        return queryPlan;
    }

    public void setQueryPlan(IQueryPlan<?> plan){
        this.queryPlan = plan;
    }

    @Override
    public String getBlockedById() {
        return blockedById;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    public void setCompleted(Float completed){
        this.completed = completed;
    }

    @Override
    public Float getCompleted() {
        return completed;
    }

    @Override
    public Map<String, Object> getExtraFields() {
        return extraFields;
    }
}
