/*
 * Gives tree nodes a display string by their type. Strings are shown as they are, and server
 * configs by their label, or by toString when the label is empty. Database objects show getLabel,
 * ServerDatabase shows getDatabase, and anything else shows toString.
 */
package com.torvirix.filerunner.view;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.LabelProvider;
import com.torvirix.filerunner.view.database.RunnerServerConfig;

public class DatabaseTreeLabelProvider implements LabelProvider<Object> {
	@Override
	public String getLabel(Object o) {
		if(o instanceof String) {
			return (String)o;
		} else if(o instanceof RunnerServerConfig) {
			final RunnerServerConfig rs = (RunnerServerConfig)o;
			if(StringUtils.isNotEmpty(rs.getServerLabel())) {
				return rs.getServerLabel();
			}
			return rs.toString();
		} else if(o instanceof Database) {
			final Database db = (Database)o;
			return db.getLabel();
		} else if(o instanceof ServerDatabase) {
			return ((ServerDatabase)o).getDatabase();
		}
		// Null becomes an empty string rather than failing.
		return o == null ? "" : o.toString();
	}
}
