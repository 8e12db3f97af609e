/*
 * Splits a possibly qualified SQL identifier such as server.db.schema.table into its parts,
 * reading one character at a time through a small state machine that honours [bracket] and "double
 * quote" quoting. The constructor does all the parsing once; the getters only return the stored
 * parts and the input exactly as given.
 */
package com.torvirix.filerunner.sql.jdbc;

import com.torvirix.filerunner.completion.domain.EntityName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JDBCName implements EntityName {

    private final String server;
    private final String database;
    private final String schema;
    private final String name;
    private final String originalName;

    public JDBCName(String name) {
        this.originalName = name;
        // States: 0 outside quotes, 1 inside brackets, 3 just after a ']', 4 inside double quotes,
        // 5 just after a '"'.
        int state = 0;
        List<StringBuilder> parts = new ArrayList<>();
        int curr = 0;
        for (int i = 0; i < name.length(); i++) {
            String s = name.substring(i, i + 1);
            if (state == 0) {
                // A builder is opened only when a character arrives for a new part. So a trailing
                // dot, as in "a.", adds no empty part, while "a..b" gives a, an empty part, and b.
                if (parts.size() == curr) {
                    parts.add(new StringBuilder());
                }
                if (s.equals("[")) {
                    state = 1;
                } else if (s.equals("\"")) {
                    state = 4;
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
            } else if (state == 3) {
                if (s.equals("]")) {
                    parts.get(curr).append(s);
                    state = 1;
                } else {
                    curr++;
                    state = 0;
                }
            } else if (state == 4) {
                if (s.equals("\"")) {
                    state = 5;
                } else {
                    parts.get(curr).append(s);
                }
            } else if (state == 5) {
                if (s.equals("\"")) {
                    parts.get(curr).append(s);
                    state = 4;
                } else {
                    curr++;
                    state = 0;
                }
            }

        }
        // The list is reversed so the last part becomes the name and the qualifiers fill in from
        // right to left; "s.t" gives schema s and name t. Parts before the last four are ignored,
        // and missing parts become empty strings, as every part does for empty input.
        Collections.reverse(parts);
        if (parts.size() >= 4) {
            this.server = parts.get(3).toString();
        } else {
            this.server = "";
        }
        if (parts.size() >= 3) {
            this.database = parts.get(2).toString();
        } else {
            this.database = "";
        }
        if (parts.size() >= 2) {
            this.schema = parts.get(1).toString();
        } else {
            this.schema = "";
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
