/*
 * Splits a SQL Server multipart name into server, database, schema and name with a character-level
 * state machine. Parts are separated by unquoted dots and may be enclosed in [ ] or double quotes,
 * where ]] and "" stand for one character. Unquoted whitespace is dropped. Parts are counted from
 * the right, so absent leading parts come back as empty strings and any parts beyond four are
 * ignored.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.completion.domain.EntityName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SQLServerName implements EntityName {

	private final String server;
	private final String database;
	private final String schema;
	private final String name;
	private final String originalName;

	public SQLServerName(String name) {
		originalName = name;
		int state = 0;
		List<StringBuilder> parts = new ArrayList<>();
		int curr = 0;
		for (int i = 0; i < name.length(); i++) {
			String s = name.substring(i, i + 1);
			// States: 0 is unquoted, 1 is inside brackets, 2 is inside quotes, and 3 and 5 follow
			// a closing ] or ".
			if (state == 0) {
				// A part is created at its first character, so a trailing dot adds nothing: a.
				// parses as the name a.
				if (parts.size() == curr) parts.add(new StringBuilder());
				if (s.equals("[")) {
					state = 1;
				} else if (s.equals("\"")) {
					state = 2;
				} else if (s.matches("(?U)\\s")) {
					// unquoted whitespace is skipped
				} else if (s.equals(".")) {
					curr++;
					state = 0;
				} else {
					parts.get(curr).append(s);
					state = 0;
				}
			} else if (state == 1) {
				if (s.equals("]")) {
					state = 3;
				} else {
					parts.get(curr).append(s);
				}
			} else if (state == 2) {
				if (s.equals("\"")) {
					state = 5;
				} else {
					parts.get(curr).append(s);
				}
			} else if (state == 3) {
				// A second ] is an escaped bracket, so [a]]b] gives a]b. Any other character,
				// normally the dot, starts the next part and is itself dropped.
				if (s.equals("]")) {
					parts.get(curr).append(s);
					state = 1;
				} else {
					curr++;
					state = 0;
				}
			} else if (state == 5) {
				// The same rule holds for quotes: "" keeps one quote, and any other character ends
				// the part and is dropped.
				if (s.equals("\"")) {
					parts.get(curr).append(s);
					state = 2;
				} else {
					curr++;
					state = 0;
				}
			}
		}
		// Reversed so that index 0 is the last part. For example, db..t gives the name t, an empty
		// schema and the database db.
		Collections.reverse(parts);
		if (parts.size() >= 4) {
			server = parts.get(3).toString();
		} else {
			server = "";
		}
		if (parts.size() >= 3) {
			database = parts.get(2).toString();
		} else {
			database = "";
		}
		if (parts.size() >= 2) {
			schema = parts.get(1).toString();
		} else {
			schema = "";
		}
		if (parts.size() >= 1) {
			this.name = parts.get(0).toString();
		} else {
			this.name = "";
		}
	}

	@Override
	public String getServer() {
		return server;
	}

	@Override
	public String getDatabase() {
		return database;
	}

	@Override
	public String getSchema() {
		return schema;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOriginalName() {
		return originalName;
	}
}
