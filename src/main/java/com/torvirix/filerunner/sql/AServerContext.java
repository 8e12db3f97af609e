/*
 * Base for a server-level context that keeps one database context per ServerDatabase, created on
 * demand by a supplied factory when a database is switched to. Both name lookups delegate to the
 * three-argument getByName, and close shuts every held context down.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public abstract class AServerContext implements IServerContext
{
	/**
	 * Filled only by changeDatabase; getContextForDatabase returns null for a database never
	 * switched to.
	 */
	protected Map<ServerDatabase, DatabaseContext> contexts = new HashMap<>();
	protected Function<ServerDatabase, DatabaseContext> contextCreator;

	public AServerContext(final Database database, final Function<ServerDatabase, DatabaseContext> contextCreator)
	{
		this.database = database;
		this.contextCreator = contextCreator;
	}

	protected final Database database;

	@Override
	public List<DatabaseContext> getDatabases()
	{
		return new ArrayList<DatabaseContext>(this.contexts.values());
	}

	@Override
	public DatabaseContext getContextForDatabase(final ServerDatabase database)
	{
		return this.contexts.get(database);
	}

	@Override
	public List<SQLObject> getByName(String identifier, DatabaseContext context,
			final Optional<CancellableCallback> contextReadyCallback, final SQLObjectType... objectTypes)
	{
		return getByName(identifier, context, objectTypes);
	}

	@Override
	public List<SQLObject> getByNamePattern(final String pattern, final DatabaseContext context, final SQLObjectType... objectTypes)
	{
		return getByName(pattern, context, objectTypes);
	}

	@Override
	public void changeDatabase(final ServerDatabase newCurrentDatabase)
	{
		// The factory runs only for an unseen key, so switching back reuses the existing context.
		this.contexts.computeIfAbsent(newCurrentDatabase, this.contextCreator);
	}

	@Override
	public void close() throws IOException
	{
		// Exceptions are swallowed so every context is still closed before the map is cleared.
		this.contexts.values().forEach(v ->
		{
			try
			{
				v.close();
			}
			catch (Exception ex)
			{}
		});
		this.contexts.clear();
	}
}
