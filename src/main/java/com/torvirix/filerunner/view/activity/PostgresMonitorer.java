/*
 * Activity source for PostgreSQL. It names postgres.query as its query file, turns each row into a
 * DefaultActivity and stops a session by selecting pg_terminate_backend with the activity id.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PostgresMonitorer extends ARunner {

    PostgresMonitorer(Database db) {
        super(db);
    }

    @Override
    protected List<Activity> getActivities(ResultSet rs, int result) throws SQLException {
        List<Activity> ac = new ArrayList<>();
        while (rs.next()) {
            // Elapsed is passed through unscaled, unlike in the MySQL runner. Read and write
            // counts are zero and no blocker is given.
            ac.add(new DefaultActivity(db, rs.getString("session_id"), rs.getString("sql"), rs.getString("dbname"), rs.getString("objname"),
                    rs.getString("login"), rs.getLong("elapsed"), 0, 0, null));
        }
        rs.close();
        return ac;
    }

    @Override
    protected String getFileNameWithQueryForActivity() {
        return "postgres.query";
    }

    @Override
    protected String getKillQueryForActivity(Activity activity) {
        return "SELECT pg_terminate_backend(" + activity.getId() + ");";
    }

}
