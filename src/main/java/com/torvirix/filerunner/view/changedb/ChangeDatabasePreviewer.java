package com.torvirix.filerunner.view.changedb;

import com.torvirix.filerunner.sql.ServerDatabase;

import java.util.List;

/**
 * The presenter calls this with a single-element list before changing the current database.
 */
public interface ChangeDatabasePreviewer {

	/**
	 * Lets the user preview the selected databases and returns true if they should be set as current database
	 *
	 * @param dbs the selected databases
	 * @return whether to set as current
	 */
	boolean preview(List<ServerDatabase> dbs);
}
