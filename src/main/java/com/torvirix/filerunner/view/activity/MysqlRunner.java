/*
 * Activity source for MySQL. It names mysql.query as its query file, turns each result row into a
 * DefaultActivity and stops a session with a KILL statement built from the activity id.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MysqlRunner extends ARunner {

    MysqlRunner(Database db) {
        super(db);
    }

    @Override
    protected List<Activity> getActivities(ResultSet rs, int result) throws SQLException {
        List<Activity> ac = new ArrayList<>();
        while (rs.next()) {
            // Time is multiplied by 1000 for the elapsed slot that Runner fills from ElapsedMS, so
            // a row with Time 5 gives 5000. Read and write counts are zero.
            ac.add(new DefaultActivity(db, rs.getString("Id"), rs.getString("Info"), rs.getString("db"), null, rs.getString("User"),
                    rs.getLong("Time") * 1000, 0, 0, null));
        }
        rs.close();
        return ac;
    }

    @Override
    protected String getFileNameWithQueryForActivity() {
        return "mysql.query";
    }

    @Override
    protected String getKillQueryForActivity(Activity activity) {
        return "KILL " + activity.getId() + ";";
    }

}
