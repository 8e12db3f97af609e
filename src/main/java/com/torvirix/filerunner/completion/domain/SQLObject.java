/*
 * Catalog entry for a database object, holding its columns, parameters, indexes and a lazily
 * created map of custom properties. Copies drop the database context unless told otherwise. When a
 * copy drops it and the source's database is a DatabaseFromConfig, the server id and database name
 * are stored in the map, so getContextServerId and getContextDatabase can still report them. Usage
 * records live in the same map. finish swaps empty lists for immutable ones, so it belongs after
 * all columns and parameters are added.
 */
package com.torvirix.filerunner.completion.domain;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.DatabaseFromConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SQLObject implements Comparable<SQLObject>, IUsageObject {
    /**
     * Keys in customProperties used by the copy constructor and the usage accessors.
     */
    private static final String CONTEXT_DB = "$db";
    private static final String SERVER_ID = "$id";
    private static final String USAGE = "usage";

    private int id;
    private String name;
    private String nativeType;
    /**
     * Start as small mutable lists; finish may replace empty ones with the immutable empty list.
     */
    private List<ISQLColumn> columns = new ArrayList<>(4);
    private List<ISQLColumn> parameters = new ArrayList<>(3);
    /**
     * The shared empty list stays until addIndex installs a real one.
     */
    private List<SQLIndex> indexes = Collections.emptyList();
    private String schemaName;
    private String returnType = null;
    private SQLObjectType sqlType;
    private DatabaseContext context;
    private boolean systemObject;
    private boolean builtIn;
    private Map<String, Object> customProperties = null;

    public SQLObject(DatabaseContext context, int id, String name, String nativeType, SQLObjectType type, String schemaName, boolean systemObject) {
        this(context, id, name, nativeType, type, schemaName, systemObject, false);
    }

    public SQLObject(DatabaseContext context, int id, String name, String nativeType, SQLObjectType type,
                     String schemaName, boolean systemObject, boolean builtIn) {
        this.context = context;
        this.id = id;
        this.name = name;
        this.nativeType = nativeType;
        this.schemaName = schemaName;
        this.systemObject = systemObject;
        this.sqlType = type;
        this.builtIn = builtIn;
    }

    public SQLObject(SQLObject object) {
        this(object, false);
    }

    /**
     * With keepContext false the copy's context is null; see the three-argument form.
     */
    public SQLObject(SQLObject object, boolean keepContext) {
        this(object, keepContext, null);
    }

    public SQLObject(SQLObject object, boolean keepContext, String newName) {
        // A non-null newName replaces only the name; every other field comes from the source.
        this.context = keepContext ? object.context : null;
        this.id = object.id;
        this.name = newName != null ? newName : object.name;
        this.nativeType = object.nativeType;
        this.schemaName = object.schemaName;
        this.systemObject = object.systemObject;
        this.sqlType = object.sqlType;
        this.returnType = object.returnType;
        // New lists holding the same element objects: adding to the copy leaves the source's lists
        // alone, but the columns and parameters themselves are shared.
        this.columns.addAll(object.columns);
        this.parameters.addAll(object.parameters);

        // Copied only when non-empty, so an index-less copy keeps the shared empty list that
        // addIndex checks for.
        if (object.indexes.size() > 0) {
            this.indexes = new ArrayList<>();
            this.indexes.addAll(object.indexes);
        }

        this.builtIn = object.isBuiltIn();
        // The map is shared, not copied: later puts reach the source's map too, unless it was null.
        // A context-less copy from a config database gets its own copy of the map below.
        this.customProperties = object.customProperties;

        // When the context is dropped, remember the originating server and database
        if (context == null && object.context != null) {
            // Only the source's context is read here, because this copy's context is already null.
            Database db = object.context.getDatabase().getDb();
            if (db instanceof DatabaseFromConfig) {
                if (customProperties != null) {
                    // Copying before the puts keeps the server id and database out of the source's
                    // map. When the map was null, putCustomProperty creates a fresh one.
                    customProperties = new HashMap<>(customProperties);
                }
                // For example, a source from config id 7 and database "sales" gives a copy whose
                // getContextServerId is 7 and getContextDatabase is "sales".
                putCustomProperty(SERVER_ID, ((DatabaseFromConfig) db).getConfig().getId());
                putCustomProperty(CONTEXT_DB, object.context.getDatabase().getDatabase());
            }
        }
    }

    /**
     * Overwrites this object in place with the other's fields, sharing its lists and property map
     * rather than copying them. Later changes through either object show in both. returnType is
     * left as it was.
     */
    public void emplace(SQLObject object) {
        this.context = object.context;
        this.id = object.id;
        this.name = object.name;
        this.nativeType = object.nativeType;
        this.schemaName = object.schemaName;
        this.systemObject = object.systemObject;
        this.sqlType = object.sqlType;
        this.columns = object.columns;
        this.parameters = object.parameters;
        this.builtIn = object.isBuiltIn();
        this.indexes = object.indexes;
        this.customProperties = object.customProperties;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    public void addColumn(ISQLColumn object) {
        columns.add(object);
    }

    public void addParameter(ISQLColumn param) {
        parameters.add(param);
    }

    public void addIndex(SQLIndex index) {
        // Identity check against the empty list installed by the field initializer;
        // Collections.emptyList returns that same instance.
        if (this.indexes == Collections.EMPTY_LIST) {
            this.indexes = new ArrayList<>(1);
        }

        this.indexes.add(index);
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Unchecked cast: a type mismatch surfaces as ClassCastException only where the caller uses
     * the result.
     */
    public <T> T getCustomProperty(String property) {
        if (customProperties == null)
            return null;
        return (T) customProperties.get(property);
    }

    /**
     * Creates the map on the first put and returns this for chaining. If the map is shared with
     * another object, that object sees the put too.
     */
    public <T> SQLObject putCustomProperty(String property, T value) {
        if (customProperties == null) {
            customProperties = new HashMap<>();
        }

        customProperties.put(property, value);
        return this;
    }

    /**
     * True if sqlType equals any listed type; with no arguments it returns false.
     */
    public boolean ofType(SQLObjectType... objectTypes) {
        for (SQLObjectType type : objectTypes) {
            if (type == sqlType)
                return true;
        }

        return false;
    }

    public String getFullName() {
        // Needs a non-null schema name: "dbo" with "Orders" gives "dbo.Orders", while an empty
        // schema gives "Orders".
        return schemaName.length() == 0 ? name : schemaName + "." + name;
    }

    public String getNativeType() {
        return nativeType;
    }

    public List<ISQLColumn> getColumns() {
        return columns;
    }

    public List<? extends ISQLColumn> getParameters() {
        return parameters;
    }

    public List<SQLIndex> getIndexes() {
        return indexes;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Replaces empty lists with the immutable empty list. After that, addColumn or addParameter on
     * such a list throws UnsupportedOperationException.
     */
    public void finish() {
        if (columns.size() == 0)
            columns = Collections.emptyList();

        if (parameters.size() == 0)
            parameters = Collections.emptyList();
    }

    @Override
    public int compareTo(SQLObject o) {
        // Compares names case-insensitively, then schemas. "orders" in "dbo" sorts before "Orders"
        // in "sales", and matching names in matching schemas compare as 0.
        int compare = getName().compareToIgnoreCase(o.getName());
        return compare != 0 ? compare : getSchemaName().compareToIgnoreCase(o.getSchemaName());
    }

    public SQLObjectType getSQLType() {
        return sqlType;
    }

    public DatabaseContext getContext() {
        return context;
    }

    public boolean isSystemObject() {
        return systemObject;
    }

    @Override
    public String toString() {
        return "[id=" + id + ", name=" + name + ", type=" + nativeType + "]";
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    @Override
    public Optional<SQLObjectUsage> getUsage() {
        // Empty when no map exists or the key is unset.
        return Optional.ofNullable(getCustomProperty(USAGE));
    }

    @Override
    public void setUsage(SQLObjectUsage usage) {
        putCustomProperty(USAGE, usage);
    }

    /**
     * Non-null only when the "$id" property is set, as the copy constructor does for config-backed
     * sources.
     */
    public Integer getContextServerId() {
        return getCustomProperty(SERVER_ID);
    }

    public String getContextDatabase() {
        return getCustomProperty(CONTEXT_DB);
    }
}
