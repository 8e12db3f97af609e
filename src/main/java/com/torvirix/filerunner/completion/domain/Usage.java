package com.torvirix.filerunner.completion.domain;

import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.sql.DatabaseContext;

import java.time.LocalDateTime;

/**
 * One use of an object: on which server and database, and when (UTC).
 */
public class Usage {
	private final String serverId;
	private final String database;
	/**
	 * ISO text of the time: Gson, which saves the usages to db/sqlserver.json, can't reach into a
	 * LocalDateTime.
	 */
	private final String time;

	public Usage(DatabaseContext context) {
		this.serverId = context.getDatabase().getServerId();
		this.database = context.getDatabase().getDatabase();
		this.time = DateUtils.getTimeAtUTC().toString();
	}

	public String getServerId() {
		return serverId;
	}

	public String getDatabase() {
		return database;
	}

	public LocalDateTime getTime() {
		return LocalDateTime.parse(time);
	}
}
