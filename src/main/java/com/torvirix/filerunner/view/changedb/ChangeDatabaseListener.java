/*
 * Callback that receives a list of newly chosen databases together with the previously current
 * one.
 */
package com.torvirix.filerunner.view.changedb;

import com.torvirix.filerunner.sql.ServerDatabase;

import java.util.List;

public interface ChangeDatabaseListener {
	void newDatabase(List<ServerDatabase> newDatabase, ServerDatabase oldDatabase);
}
