/*
 * Turns each row of the MySQL process query, named by the resource mysql.query, into a
 * DefaultActivity, and builds a KILL statement to end a session.
 */
package com.torvirix.filerunner.view.activity.mysql;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.view.activity.ARunner;
import com.torvirix.filerunner.view.activity.Activity;
import com.torvirix.filerunner.view.activity.DefaultActivity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MysqlRunner extends ARunner {

    public MysqlRunner(Database db) {
        super(db);
    }

    @Override
    protected List<Activity> getActivities(ResultSet rs, int result) throws SQLException {

        List<Activity> ac = new ArrayList<>();

        while (rs.next()) {
            // Time is multiplied by 1000, so a row with Time 5 gives a duration of 5000. Reads and
            // writes are 0, and location and blocker are null.
            ac.add(new DefaultActivity(db, rs.getString("Id"), rs.getString("Info"), rs.getString("db"), null, rs.getString("User"), rs.getLong("Time") * 1000, 0, 0, null));
        }

        // The result set is closed once every row has been read.
        rs.close();

        return ac;
    }

    @Override
    protected String getFileNameWithQueryForActivity() {
        return "mysql.query";
    }

    @Override
    protected String getKillQueryForActivity(Activity activity) {
        // For example, an activity with id 42 yields "KILL 42;".
        return new StringBuilder("KILL ").append(activity.getId()).append(";").toString();
    }

}
