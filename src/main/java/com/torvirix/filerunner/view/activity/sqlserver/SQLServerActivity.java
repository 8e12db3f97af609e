/*
 * Adds to DefaultActivity a settable status, which starts as RUNNING, and a query plan parsed from
 * SQL Server plan XML.
 */
package com.torvirix.filerunner.view.activity.sqlserver;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.sqlserver.queryplan.SQLServerQueryPlan;
import com.torvirix.filerunner.view.activity.ActivityStatus;
import com.torvirix.filerunner.view.activity.DefaultActivity;
import com.torvirix.filerunner.view.results.queryplan.IQueryPlan;

import java.util.HashMap;

public class SQLServerActivity extends DefaultActivity {

    private IQueryPlan<String> plan;
    private ActivityStatus status = ActivityStatus.RUNNING;

    public SQLServerActivity(Database server, String id, String activity, String database, String location, String user, long durationMS, long connectionReads, long connectionWrites, String blockedById) {
        super(server, id, activity, database, location, user, durationMS, connectionReads, connectionWrites, blockedById);
    }

    /**
     * A null XML leaves any earlier plan in place. The plan gets a copy of the extra fields taken
     * at this moment, so fields added afterwards do not reach it.
     */
    public void setQueryPlan(String xml) {
        if (xml != null) {
            this.plan = new SQLServerQueryPlan(xml, false, true, new HashMap<>(getExtraFields()));
        }
    }

    @Override
    public IQueryPlan<?> getQueryPlan() {
        // Null until setQueryPlan has received non-null XML.
        return this.plan;
    }

    @Override
    public ActivityStatus getStatus() {
        return status;
    }

    public void setStatus(ActivityStatus status) {
        this.status = status;
    }

}
