/*
 * Tracks the database the editor currently works against and answers lookups about its objects.
 * current is the active ServerDatabase, and currents is the full selection. setCurrent changes
 * them. On first use it creates a server context for the chosen Database through the operator
 * registered for that Database's provider, then notifies change listeners. Lookups such as
 * getByName, getByFilter and schemaExist go through getCurrentContext and return empty results
 * while no context exists. reloadDbs closes and forgets every server context.
 */
package com.torvirix.filerunner.sql;

import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.IUsageObject;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.view.changedb.ChangeDatabaseListener;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.core.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SQLManager {
	private ServerDatabase current = null;
	private List<ServerDatabase> currents = Collections.emptyList();

	/**
	 * Holds one server context per Database. newDatabase fills it lazily, and only reloadDbs
	 * removes entries.
	 */
	private final Map<Database, IServerContext> serverContextMap = new HashMap<>();

	public static final String DATABASE_TYPE = "DATABASE";
	public static final String SCHEMA_TYPE = "SCHEMA";
	public static final String TABLE_TYPE = "TABLE";
	public static final String VIEW_TYPE = "VIEW";

	private final Logger LOGGER = LoggerFactory.getLogger(SQLManager.class);

	private final List<ChangeDatabaseListener> listeners = new ArrayList<>();
	/**
	 * Keyed by the value of Database.getDatabaseProvider; Guice injects it.
	 */
	private final Map<String, IDatabaseContextOperator> serverContextCreationMap;

	@Inject
	public SQLManager(Map<String, IDatabaseContextOperator> serverContextCreationMap) {
		this.serverContextCreationMap = serverContextCreationMap;
		LOGGER.debug("Created SQL Manager");
	}

	/**
	 * Listeners are not notified. A context whose close throws is still dropped from the map.
	 */
	public void reloadDbs() {
		for (IServerContext context : this.serverContextMap.values()) {
			try {
				context.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.serverContextMap.clear();
		this.current = null;
		this.currents = Collections.emptyList();
	}

	public void addChangeDatabaseListener(ChangeDatabaseListener listener) {
		this.listeners.add(listener);
	}

	public void removeChangeDatabaseListener(ChangeDatabaseListener listener) {
		this.listeners.remove(listener);
	}

	public Optional<EntityName> parseEntity(String entityName) {
		IServerContext cx = getServerContext();
		if (cx == null) {
			return Optional.empty();
		}
		return cx.parseEntity(entityName);
	}

	public List<SQLObject> getByName(String name, SQLObjectType... objectTypes) {
		IServerContext cx = getServerContext();
		if (cx == null) {
			return Collections.EMPTY_LIST;
		}
		return cx.getByName(name, getCurrentContext(), objectTypes);
	}

	public List<SQLObject> getByNamePattern(String name, SQLObjectType... objectTypes) {
		IServerContext cx = getServerContext();
		if (cx == null) {
			return Collections.EMPTY_LIST;
		}
		return cx.getByNamePattern(name, getCurrentContext(), objectTypes);
	}

	/**
	 * Returns the context of the current database's server, or null when no database is selected
	 * or no context was created for it.
	 */
	public IServerContext getServerContext() {
		if (this.current != null) {
			return this.serverContextMap.get(this.current.getDb());
		}
		return null;
	}

	public IServerContext getContextFromDatabase(ServerDatabase db) {
		if (db == null) {
			return null;
		}
		IServerContext context = this.serverContextMap.get(db.getDb());
		// Logs only once some context exists, so lookups made before any database is chosen stay
		// quiet.
		if (context == null && !this.serverContextMap.isEmpty()) {
			LOGGER.error("Couldn't find context for: " + db);
		}
		return context;
	}

	public void getObjectDefinition(SQLObject object, Consumer<String> definitionConsumer, Consumer<Exception> onError) {
		// The object's own context takes precedence over the current one.
		DatabaseContext cx = object.getContext() != null ? object.getContext() : getCurrentContext();

		if (cx == null) {
			onError.accept(new RuntimeException("Database isn't initialized yet"));
			return;
		}

		if (cx.isRunning()) {
			onError.accept(new RuntimeException("Database is being initialized right now"));
			return;
		}

		// The definition is requested on a background thread, so results arrive only through the
		// two consumers.
		BackgroundRunner br = new BackgroundRunner(() -> {
			cx.getObjectDefinition(object, definitionConsumer, onError);
		});
		br.execute();
	}

	public Optional<String> getObjectDefinition(SQLObject object, Consumer<Exception> onError) {
		DatabaseContext cx = object.getContext() != null ? object.getContext() : getCurrentContext();

		if (cx == null) {
			onError.accept(new RuntimeException("Database isn't initialized yet"));
			return Optional.empty();
		}

		if (cx.isRunning()) {
			onError.accept(new RuntimeException("Database is being initialized right now"));
			return Optional.empty();
		}

		// Makes the same checks as the callback version, but requests the definition on the
		// caller's thread.
		return cx.getObjectDefinition(object, onError);
	}

	public DatabaseContext getCurrentContext() {
		IServerContext iServerContext = current != null ? this.serverContextMap.get(this.current.getDb()) : null;
		if (iServerContext == null) {
			return null;
		}
		// The server context returns the per-database context that matches current.
		return iServerContext.getContextForDatabase(this.current);
	}

	public String getSelectRowsSQL(SQLObject so, int rowNumber) {
		return so.getContext().getSelectQuery(so, rowNumber);
	}

	public String getCountRowsSQL(SQLObject so) {
		return "SELECT  COUNT(*) AS row_count FROM    " + so.getContext().getQuotedName(so);
	}

	/**
	 * Searches the objects and databases of the current context in parallel. For example, filter
	 * "12" keeps names starting with 12, while filter "ord" keeps names that match the regex
	 * FilterHelper builds from it.
	 */
	public Stream<SQLObject> getByFilter(Predicate<SQLObject> predicate, String filter) {
		DatabaseContext cx = getCurrentContext();
		if (cx == null) {
			return Stream.empty();
		}
		// Names shorter than the filter are dropped before any matching.
		int length = filter.length();
		String fuzzyFilter = FilterHelper.getRegexFromString2(filter);
		// Numeric filters match by prefix, all others by the fuzzy regex
		return Stream.concat(cx.getObjects().parallelStream(), cx.getDatabases().parallelStream())
				.filter(object -> predicate.test(object) && object.getName().length() >= length
						&& (filter.matches("\\d+") && object.getName().startsWith(filter) || !filter.matches("\\d+") && object.getName().matches(fuzzyFilter)));

	}

	public Stream<SQLObject> getByFilter(Predicate<SQLObject> filter) {
		DatabaseContext cx = getCurrentContext();
		if (cx == null) {
			return Stream.empty();
		}
		// Unlike the overload above, this does not include databases.
		return cx.getObjects().parallelStream().filter(object -> filter.test(object));
	}

	public boolean schemaExist(String schema) {
		if (schema == null || schema.length() <= 0) {
			return false;
		}
		DatabaseContext cx = getCurrentContext();
		if (cx == null) {
			return false;
		}
		// Compares case-insensitively, so DBO matches dbo.
		return cx.getSchemas().stream().anyMatch(s -> s.getName().equalsIgnoreCase(schema));
	}

	public ServerDatabase getCurrent() {
		return this.current;
	}

	public List<? extends ServerDatabase> getCurrents() {
		return this.currents;
	}

	/**
	 * A null argument sets current to null but leaves currents as it was, and listeners still
	 * receive a one-element list.
	 */
	public void setCurrent(ServerDatabase newCurrent) {
		if (Objects.equal(newCurrent, this.current)) {
			return;
		}
		if (newCurrent != null) {
			this.currents = Arrays.asList(newCurrent);
		}
		newCurrent(newCurrent);
		propagateChanges(Arrays.asList(newCurrent));
	}

	public void setCurrent(List<ServerDatabase> newDbs) {
		// An empty list clears current but keeps the old currents, then still notifies listeners.
		if (newDbs.size() == 0) {
			newCurrent(null);
		} else if (Objects.equal(this.currents, newDbs) && Objects.equal(newDbs.get(0), current)) {
			return;
		} else {
			this.currents = newDbs;
			if (this.current == null || newDbs.indexOf(this.current) < 0) {
				newCurrent(newDbs.get(0));
			}
		}
		propagateChanges(newDbs);
	}

	private IServerContext createServerContext(Database d) {
		// Returns null for an unknown provider. computeIfAbsent then stores nothing, so creation
		// is tried again on the next switch.
		IDatabaseContextOperator dbo = this.serverContextCreationMap.get(d.getDatabaseProvider());
		if (dbo != null) {
			return dbo.createContext(d);
		}
		LOGGER.error("Unsupported database provider");
		return null;
	}

	private void newCurrent(ServerDatabase newCurrent) {
		this.current = newCurrent;
		newDatabase(this.current);
	}

	private void propagateChanges(List<ServerDatabase> newCurrent) {
		// Walking backwards by index lets a listener remove itself during its callback without the
		// loop skipping the others.
		for (int i = this.listeners.size() - 1; i >= 0; i--) {
			this.listeners.get(i).newDatabase(newCurrent, this.current);
		}
	}

	/**
	 * Examples: "dbo." gives dbo and "a.b." gives b, without checking that the schema exists.
	 * "db.dbo.t" checks t, then dbo, then db from the right and returns the first existing schema.
	 * Text without a dot, or with no existing schema part, gives an empty string.
	 */
	public String getMaybeSchema(String text) {
		String schema = "";
		if (text != null) {
			if (text.endsWith(".")) {
				String parts[] = text.split("\\.");
				if (parts.length > 0) {
					schema = parts[parts.length - 1].trim();
				} else {
					schema = "";
				}
			} else if (text.contains(".")) {
				String[] parts = text.split("\\.");
				for (int i = parts.length - 1; i >= 0; i--) {
					if (schemaExist(parts[i])) {
						return parts[i];
					}
				}
			}
		}
		return schema;
	}

	/**
	 * Does nothing for null. Otherwise it creates the server context if needed and tells that
	 * context to switch database.
	 */
	private void newDatabase(ServerDatabase sb) {
		if (sb == null) {
			return;
		}
		try {
			// Errors are logged and swallowed, so current stays set even when no usable context
			// exists.
			IServerContext cx = this.serverContextMap.computeIfAbsent(sb.getDb(), this::createServerContext);
			if (cx != null) {
				cx.changeDatabase(sb);
			}
		} catch (Exception e) {
			LOGGER.error("Couldn't change database to: " + sb, e);
		}
	}

	public boolean needsSchema(SQLObject l) {
		return getCurrentContext().needsSchema(l);
	}

	public void addUsage(SQLObject so, Optional<IUsageObject> sub) {
		// When the object has no context, one is found from the object's stored server id and
		// database name, using the first server context whose config id matches.
		DatabaseContext ctx = so.getContext();
		if (ctx == null) {
			Integer serverId = so.getContextServerId();
			String database = so.getContextDatabase();
			if (serverId == null || database == null) {
				return;
			}
			for (Database db : this.serverContextMap.keySet()) {
				// Treats every Database key as a DatabaseFromConfig; a key of any other type
				// throws ClassCastException.
				DatabaseFromConfig conf = (DatabaseFromConfig) db;
				if (conf.getConfig().getId() == serverId) {
					IServerContext sec = this.serverContextMap.get(db);
					ctx = sec.getContextForDatabase(new ServerDatabase(conf, database));
					break;
				}
			}
		}
		if (ctx != null) {
			ctx.addObjectUsage(so, sub);
		}
	}

	/**
	 * Returns id for driver config that has the database
	 */
	public static Tuple<Integer, String> getDatabaseIdFromContext(DatabaseContext context) {
		// Returns null when the context has no database; otherwise it pairs the config id with the
		// database name.
		ServerDatabase x = context.getDatabase();
		if (x == null) {
			return null;
		}
		DatabaseFromConfig config = ((DatabaseFromConfig) x.getDb());
		int serverId = config.getConfig().getId();
		String database = x.getDatabase();
		return Tuple.of(serverId, database);
	}

	public static Tuple<Integer, String> getDatabaseIdFromContext(ServerDatabase context) {
		// Makes the same pairing as above, taken straight from a ServerDatabase.
		DatabaseFromConfig config = ((DatabaseFromConfig) context.getDb());
		int serverId = config.getConfig().getId();
		String database = context.getDatabase();
		return Tuple.of(serverId, database);
	}

}
