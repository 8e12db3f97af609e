/*
 * Collects one Usage entry per recorded use of an object, each tied to the database context it
 * happened in.
 */
package com.torvirix.filerunner.completion.domain;

import com.torvirix.filerunner.sql.DatabaseContext;

import java.util.ArrayList;
import java.util.List;

public class SQLObjectUsage {
    private final List<Usage> usage = new ArrayList<>();

    /**
     * Reuses the object's existing record, or creates one and attaches it, then appends a Usage
     * for the context. Two calls on a fresh object leave getUsageCount at 2 on a single shared
     * record.
     */
    public static SQLObjectUsage createFromObject(IUsageObject so, DatabaseContext context) {
        SQLObjectUsage ua = so.getUsage().orElse(null);

        if (ua == null) {
            ua = new SQLObjectUsage();
            so.setUsage(ua);
        }

        Usage u = new Usage(context);
        ua.usage.add(u);
        return ua;
    }

    public int getUsageCount() {
        return usage.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<Usage> getUsage() {
        return usage;
    }
}
