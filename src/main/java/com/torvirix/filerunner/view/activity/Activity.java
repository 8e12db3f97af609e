/*
 * Describes one server-side activity as shown in the activity view, and decides when a freshly
 * polled activity is the same one as an already listed activity.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.view.results.queryplan.IQueryPlan;

import java.util.Map;

public interface Activity {

	Database getServer();

	String getId();

	String getBlockedById();

	String getQuery();

	String getDatabase();

	String getObjectName();

	String getUser();

	long getDurationMs();

	long getReads();

	long getWrites();

	IQueryPlan<?> getQueryPlan();

	Float getCompleted();

	Map<String, Object> getExtraFields();

	/**
	 * Two activities are the same when both their server and their id are equal; query text and
	 * counters play no part.
	 */
	default boolean isContinuationOf(Activity ac) {
		if (ac.getServer().equals(this.getServer()) && ac.getId().equals(this.getId()))
			return true;
		return false;
	}

	/** whether the query plan of the given activity applies to this one as well */
	default boolean isSameQueryForQueryPlan(Activity ac) {
		return isContinuationOf(ac);
	}

	default ActivityStatus getStatus() {
		return ActivityStatus.RUNNING;
	}

}
