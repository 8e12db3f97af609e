/*
 * Holder for the ServerDatabase list, created empty or seeded through setObjects.
 */
package com.torvirix.filerunner.view.changedb;

import com.torvirix.filerunner.sql.ServerDatabase;
import com.siggemannen.binding.ListModelClass;
import com.siggemannen.binding.SoftCopy;

import java.util.List;

@SoftCopy
public class DbHolder extends ListModelClass<ServerDatabase> {

	public DbHolder() {
	}

	public DbHolder(List<ServerDatabase> dbs) {
		setObjects(dbs);
	}
}
