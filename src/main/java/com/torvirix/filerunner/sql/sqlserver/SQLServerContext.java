/*
 * Resolves object names for one server connection to the per-database context that holds them. The
 * constructor starts a background thread that fills the list of database names. Until that list is
 * filled, or if listing fails, a name with a database part can only resolve through contexts
 * already created. getByName and getByNamePattern differ only in exact versus fuzzy lookup, and
 * both end in the chosen context's getObjects once that context reports it is loaded.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.sql.AServerContext;
import com.torvirix.filerunner.sql.CancellableCallback;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.ServerDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class SQLServerContext extends AServerContext {
	private final List<String> databases = new CopyOnWriteArrayList<>();

	public SQLServerContext(Database database, Function<ServerDatabase, DatabaseContext> contextCreator) {
		super(database, contextCreator);
		// The thread is not joined, so lookups made early may see the list still empty.
		new Thread(this::initLazyContexts).start();
	}

	private void initLazyContexts() {
		// A failed listing is dropped and the list stays empty.
		try {
			databases.addAll(database.getDatabases());
		} catch (SQLException e) {
		}
	}

	@Override
	public Optional<DatabaseContext> getContextForName(String name, DatabaseContext context) {
		return null;
	}

	@Override
	public List<SQLObject> getByNamePattern(String name, DatabaseContext defaultContext, SQLObjectType... objectTypes) {
		return getByNameOrPattern(name, defaultContext, true, Optional.empty(), objectTypes);
	}

	@Override
	public List<SQLObject> getByName(String name, DatabaseContext defaultContext, SQLObjectType... objectTypes) {
		return getByName(name, defaultContext, Optional.empty(), objectTypes);
	}

	@Override
	public List<SQLObject> getByName(String name, DatabaseContext defaultContext, Optional<CancellableCallback> contextReadyCallback, SQLObjectType... objectTypes) {
		return getByNameOrPattern(name, defaultContext, false, contextReadyCallback, objectTypes);
	}

	private List<SQLObject> getByNameOrPattern(String name, DatabaseContext defaultContext, boolean fuzzy, Optional<CancellableCallback> contextReadyCallback,
			SQLObjectType... objectTypes) {
		SQLServerName sqlName = new SQLServerName(name);
		DatabaseContext contextToUse = defaultContext;
		// Without a database part the caller's default context is used; if that is null, the
		// result is an empty list.
		if (!sqlName.getDatabase().equals("")) {
			// Look for an already known context for the named database
			boolean contextfound = false;
			for (ServerDatabase sd : contexts.keySet()) {
				if (sd.getDatabase().equals(sqlName.getDatabase())) {
					contextToUse = contexts.get(sd);
					contextfound = true;
					break;
				}
			}
			// The case-insensitive pass runs only when the exact one found nothing.
			for (ServerDatabase sd : contexts.keySet()) {
				if (!contextfound && sd.getDatabase().equalsIgnoreCase(sqlName.getDatabase())) {
					contextToUse = contexts.get(sd);
					contextfound = true;
					break;
				}
			}
			// Create contexts for matching databases on the server
			for (String db : databases) {
				// Every case-insensitive match gets a context and replaces the one chosen above.
				// The loop stops at an exact match; otherwise the last case-insensitive match
				// wins. For Sales.dbo.Orders with databases sales and Sales, contexts are made for
				// both and Sales is used.
				if (db.equalsIgnoreCase(sqlName.getDatabase())) {
					// Creation is done under the contexts lock so that concurrent lookups go
					// through computeIfAbsent one at a time.
					synchronized (contexts) {
						contextToUse = contexts.computeIfAbsent(new ServerDatabase(database, db), contextCreator);
						contextfound = true;
					}
					if (db.equals(sqlName.getDatabase())) {
						break;
					}
				}
			}
			if (!contextfound) {
				return new ArrayList<>();
			}
		}
		// isLoaded gets the callback, or null when none was given; a context that is not loaded
		// yields an empty list.
		if (contextToUse != null && contextToUse.isLoaded(contextReadyCallback.orElse(null))) {
			return contextToUse.getObjects(sqlName, fuzzy, objectTypes);
		}
		return new ArrayList<>();
	}

	@Override
	public Optional<EntityName> parseEntity(String entityName) {
		// Any text parses, and missing parts come back as empty strings.
		return Optional.of(new SQLServerName(entityName));
	}
}
