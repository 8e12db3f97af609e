/*
 * Maps rows of the PostgreSQL activity query, named by the resource postgres.query, to
 * DefaultActivity objects. A session is stopped through pg_terminate_backend on its id.
 */
package com.torvirix.filerunner.view.activity.pgsql;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.view.activity.ARunner;
import com.torvirix.filerunner.view.activity.Activity;
import com.torvirix.filerunner.view.activity.DefaultActivity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PostgresMonitorer extends ARunner {

    public PostgresMonitorer(Database db) {
        super(db);
    }

    @Override
    protected List<Activity> getActivities(ResultSet rs, int result) throws SQLException {

        List<Activity> ac = new ArrayList<>();

        while (rs.next()) {
            // Unlike the MySQL mapping, elapsed is passed through unscaled. The location comes
            // from objname, reads and writes are 0, and there is no blocker.
            ac.add(new DefaultActivity(db,
                    rs.getString("session_id"),
                    rs.getString("sql"),
                    rs.getString("dbname"),
                    rs.getString("objname"),
                    rs.getString("login"),
                    rs.getLong("elapsed"),
                    0,
                    0,
                    null));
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
        // The id is inserted as is; for example, id 1234 gives "SELECT
        // pg_terminate_backend(1234);".
        return new StringBuilder("SELECT pg_terminate_backend(").append(activity.getId()).append(");").toString();
    }
}
