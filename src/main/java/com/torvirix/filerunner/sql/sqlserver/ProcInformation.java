/*
 * Wraps a Proc walker: each token goes to it until it first rejects one. After that, only
 * definitions of 300000 characters or more are scanned further, looking for CREATE directly
 * followed by TABLE. Shorter definitions get hasCreateTable from one regex in the constructor,
 * which also requires a # and a later exec.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.parsql.sql.transform.ISQLToken;

public class ProcInformation extends AProcWalker {
	private Proc proc;
	private boolean procBailed;
	private boolean performThis = true;
	private int state = 0;
	private boolean hasCreateTable = false;
	private final String definition;
	private SQLObject object;

	public ProcInformation(Proc p, String def, SQLObject procObject) {
		proc = p;
		definition = def;
		object = procObject;
		// Short definitions are checked with a regex; longer ones are scanned token by token
		if (def.length() < 300000) {
			hasCreateTable = performThis = def.matches("(?i)(?s).*create.*table.*#.*exec.*");
			// This overwrites the regex result, so the token scan in apply stays off for short
			// definitions.
			performThis = false;
		}
	}

	@Override
	public Boolean apply(ISQLToken t, String u) {
		// The first rejection sets procBailed, so Proc is never called again. The rejected token
		// itself falls through to the scan below.
		boolean res = !procBailed && !(procBailed = !proc.apply(t, u));
		if (res) {
			return res;
		}
		if (!performThis) {
			return false;
		}
		String token = u.substring(t.getStart(), t.getEnd() + 1);
		switch (state) {
		case 0:
			if (matches(token, "CREATE")) {
				state = 1;
				return true;
			}
			return true;
		case 1:
			if (matches(token, "TABLE")) {
				hasCreateTable = true;
				return false;
			}
			state = 0;
			return true;
		default:
			return true;
		}
	}

	public Proc getDefaults() {
		return proc;
	}

	public boolean isHasCreateTable() {
		return hasCreateTable;
	}

	public String getDefinition() {
		return definition;
	}

	public SQLObject getProcedureObject() {
		return object;
	}
}
