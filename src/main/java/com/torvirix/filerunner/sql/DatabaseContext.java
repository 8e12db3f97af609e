/*
 * Contract for a per-database metadata and execution context, with default quoting, identifier
 * comparison and select-query building that dialect-specific contexts can override.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.IUsageObject;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.core.StringUtils;

import java.io.Closeable;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface DatabaseContext extends Closeable
{

	public static final String COLUMN_IDENTITY = "COLUMN_IDENTITY";
	public static final String COLUMN_NULLABLE = "COLUMN_NULLABLE";
	public static final String COLUMN_PERSISTED = "COLUMN_PERSISTED";
	public static final String COLUMN_COMPUTED = "COLUMN_COMPUTED";
	public static final String PARAMETER_OUTPUT = "PARAMETER_OUTPUT";
	public static final String DEFAULT = "DEFAULT";

	ServerDatabase getDatabase();

	void initContext() throws Exception;

	List<SQLObject> getObjects();

	List<SQLObject> getSchemas();

	List<SQLObject> getDatabases();

	List<SQLObject> getObjects(EntityName path, final boolean checkFullPath, SQLObjectType... objectTypes);

	void getObjectDefinition(final SQLObject object, final Consumer<String> stringConsumer, final Consumer<Exception> onFailure);

	/**
	 * Default returns empty; every implementation must supply the Consumer-based overload.
	 */
	default Optional<String> getObjectDefinition(final SQLObject object, final Consumer<Exception> onFailure)
	{
		return Optional.empty();
	}

	boolean isLoaded(CancellableCallback runnable);

	boolean isRunning();

	default char getParameterListStart(SQLObject so)
	{
		return '(';
	}

	default char getParameterListEnd(SQLObject so)
	{
		return ')';
	}

	default String getQuotedName(SQLObject object)
	{
		// The schema prefix is added only when non-empty: schema "dbo" and name "my table" give
		// dbo."my table".
		return (!StringUtils.isEmpty(object.getSchemaName()) ? getQuotedIdentifier(object.getSchemaName()) + "."
				: "") + getQuotedIdentifier(object.getName());
	}

	default String getQuotedIdentifier(String name)
	{
		// Embedded double quotes are doubled, so a"b becomes "a""b".
		if(quoteIfNeeded(name))
			return "\"" + name.replace("\"", "\"\"") + "\"";
		return name;
	}

	static boolean quoteIfNeeded(String name)
	{
		// A name that starts with a letter, underscore or # and continues with letters, digits, _,
		// #, @ or $ is left bare; anything else is quoted.
		return !name.matches("[A-Za-z_#][A-Za-z0-9_#@$]*") ||
				name.matches("[0-9]+");
	}

	default boolean needsSchema(SQLObject object)
	{
		return true;
	}

	default String getSelectQuery(SQLObject so, int top)
	{
		// Quotes through the object's own context rather than this one; with top 10 the query ends
		// in limit 10;.
		return "SELECT\t*" + System.lineSeparator() + "FROM\t" + so.getContext().getQuotedName(so) + " limit " + top + ";";
	}

	default String getNormalizedIdentifier(String identifier)
	{
		return identifier;
	}

	default boolean isSameIdentifier(String name1, String name2)
	{
		// Reference equality covers both being null; otherwise case is ignored.
		if (name2 == name1)
			return true;
		if (name1 == null || name2 == null)
			return false;
		return name1.equalsIgnoreCase(name2);
	}

	default boolean isSameIdentifier(String fullName, SQLObject object)
	{
		// A full-name match always counts; a bare-name match counts only for objects that need no
		// schema, which by default is none.
		if (object.getFullName() != null && isSameIdentifier(object.getFullName(), fullName))
			return true;
		if (!needsSchema(object) && object.getName() != null && isSameIdentifier(object.getName(), fullName))
			return true;
		return false;
	};

	default void addObjectUsage(SQLObject object, Optional<IUsageObject> usage)
	{
	}

	String getSchema();
}
