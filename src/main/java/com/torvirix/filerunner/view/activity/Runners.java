/*
 * Maps a provider name to a factory that builds a monitor for a Database.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.view.activity.mysql.MysqlRunner;
import com.torvirix.filerunner.view.activity.pgsql.PostgresMonitorer;
import com.torvirix.filerunner.view.activity.sqlserver.SQLServerMonitorer;

import java.util.Optional;
import java.util.function.Function;

enum Runners {
	SQLSERVER("MSSQL", (p) -> new SQLServerMonitorer(p)),
	POSTGRES("POSTGRES", (p) -> new PostgresMonitorer(p)),
	MYSQL("MYSQL", (p) -> new MysqlRunner(p));
	
	final String provider;
	/**
	 * Called with the Database, it creates a new runner on each call.
	 */
	final Function<Database, IRunner> supplier;
	
	Runners(String provider, Function<Database, IRunner> supplier) {
		this.provider = provider;
		this.supplier = supplier;
	}
	
	/**
	 * Runs a linear, case-sensitive exact match on the provider name. No match, including a null
	 * argument, returns an empty Optional.
	 */
	static Optional<Runners> getFromProvider(String param) {
		for (Runners r : Runners.values()) {
			if (r.provider.equals(param)) {
				return Optional.of(r);
			}
		}
		return Optional.empty();
	}
}
