/*
 * Keeps an in-memory catalog of a SQL Server database for completion: its schemas, databases,
 * objects, columns, parameters, indexes and built-in functions, refreshed by a task scheduled
 * every five minutes. A refresh is a chain of queries. initContext sends the metadata and object
 * queries, and processObjectsInternal handles their result sets and then starts the storage query.
 * processStorageInternal fills in synonyms, indexes and index columns and then starts the defaults
 * query, and processStoredProcedureResults parses procedure bodies for parameter defaults and
 * CREATE TABLE statements. Full and incremental passes alternate, using a timestamp read from the
 * server, and the shared maps objectMap, newlyLoadedObjects and OBJECT_DEFAULTS carry state
 * between these stages and between refreshes. getObjects caches its lookups per query key until a
 * later load replaces the cache, and the other methods build definitions, quoted names and
 * identifier comparisons in SQL Server syntax.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.FunctionDocX;
import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.IServerConfigHandler;
import com.torvirix.filerunner.completion.domain.IUsageObject;
import com.torvirix.filerunner.completion.domain.ParamReplacement;
import com.torvirix.filerunner.completion.domain.SQLIndex;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.completion.domain.SQLObjectUsage;
import com.torvirix.filerunner.completion.domain.SQLSubObject;
import com.torvirix.filerunner.completion.domain.SubObjectType;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.ADatabaseContext;
import com.torvirix.filerunner.sql.SQLBuilder;
import com.torvirix.filerunner.sql.SQLOperation;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.parser.Procedure;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TSQLLexer;
import com.torvirix.parsql.sql.transform.TokenType;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.MapBuilder;
import com.siggemannen.core.Tuple;
import com.siggemannen.sql.antler.CaseChangingCharStreamUpper;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * runSQL calls the given handler once per result set, and the handlers here number those sets from
 * 1; sb, es, runner, objects, schemas, databases, lastFuture and LOGGER are inherited from
 * ADatabaseContext.
 */
public class SQLServerDatabaseContext extends ADatabaseContext {

	/**
	 * Upper-case base type names; each context copies them into BUILT_IN_TYPES, while
	 * getDefaultTypeSet returns this shared static set itself.
	 */
	private static final HashSet<String> DEFAULT_DATA_TYPES = new HashSet<>(
			Arrays.asList("BIGINT", "BINARY", "BIT", "CHAR", "DATE", "DATETIME", "DATETIME2", "DATETIMEOFFSET",
					"DECIMAL", "FLOAT", "GEOGRAPHY", "GEOMETRY", "HIERARCHYID", "IMAGE", "INT", "MONEY", "NCHAR", "NTEXT",
					"NUMERIC", "NVARCHAR", "REAL", "ROWVERSION", "SMALLDATETIME", "SMALLINT", "SMALLMONEY",
					"SQL_VARIANT", "SYSNAME", "TEXT", "TIME", "TIMESTAMP", "TINYINT", "UNIQUEIDENTIFIER", "VARBINARY",
					"VARCHAR", "XML"));

	/**
	 * Formats HH:mm with optional seconds and up to three fraction digits; trailing zeros of the
	 * fraction are dropped, so 9:05:07 plus 120 ms renders as 09:05:07.12, and a zero fraction
	 * prints no decimal point.
	 */
	private static final DateTimeFormatter TIME_SECOND = new DateTimeFormatterBuilder()
			.appendValue(ChronoField.HOUR_OF_DAY, 2)
			.appendLiteral(':')
			.appendValue(ChronoField.MINUTE_OF_HOUR, 2)
			.optionalStart()
			.appendLiteral(':')
			.appendValue(ChronoField.SECOND_OF_MINUTE, 2)
			.optionalStart()
			.appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)
			.toFormatter();

	/**
	 * ISO local date, a literal T, then TIME_SECOND; the resulting text is pasted into the date
	 * filters of the object, storage and defaults queries.
	 */
	private static final DateTimeFormatter SIMPLE_DATE_FORMAT = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.append(DateTimeFormatter.ISO_LOCAL_DATE).appendLiteral('T').append(TIME_SECOND).toFormatter();

	/**
	 * Keys for spatial index settings, stored in an index's custom properties only when the index
	 * type equals SPATIAL_TYPE.
	 */
	final static String CELLS_PER_OBJECT = "cells_per_object";
	final static String LEVEL_4_GRID_DESC = "level_4_grid_desc";
	final static String LEVEL_3_GRID_DESC = "level_3_grid_desc";
	final static String LEVEL_2_GRID_DESC = "level_2_grid_desc";
	final static String LEVEL_1_GRID_DESC = "level_1_grid_desc";
	final static String BOUNDING_BOX_YMAX = "bounding_box_ymax";
	final static String BOUNDING_BOX_XMAX = "bounding_box_xmax";
	final static String BOUNDING_BOX_YMIN = "bounding_box_ymin";
	final static String BOUNDING_BOX_XMIN = "bounding_box_xmin";
	final static String SPATIAL_SCHEME = "scheme";
	final static String SPATIAL_INDEX_TYPE = "spatial_type";

	/**
	 * Index type value from the storage query that selects the spatial branch in
	 * processStorageInternal.
	 */
	final static int SPATIAL_TYPE = 4;
	private static final String KEY_ORDINAL_PROP = "key_ordinal";

	/**
	 * Keys for index and index-column custom properties written by processStorageInternal;
	 * PARTITION_COLUMNS_PROP holds a mutable list that index-column rows append to later.
	 */
	final static String PARTITION_ORDINAL_PROP = "partition_ordinal";

	public static final String DESCENDING_PROP = "descending";

	public static final String PARTITION_COLUMNS_PROP = "partitionColumns";

	private static final String PARTITION_FUNCTION_PROP = "partitionFunction";

	public static final String PARTITION_SCHEME_PROP = "partitionScheme";

	private static final String F_GROUP_PROP = "fGroup";

	final static String COMPRESSION_PROP = "compression";

	public static final String FILTER_PROP = "filter";

	final static String ALLOW_PAGE_LOCKS_PROP = "allowPageLocks";

	final static String ALLOW_ROW_LOCKS_PROP = "allowRowLocks";

	final static String DISABLED_PROP = "disabled";

	final static String PADDED_PROP = "padded";

	final static String FILL_FACTOR_PROP = "fillFactor";

	/**
	 * Holds a synonym's target; while it is set, both getObjectDefinition overloads return a
	 * CREATE SYNONYM statement instead of querying.
	 */
	public static final String SYNONYM_NAME = "SYNONYM_NAME";

	private static final String UNIQUE_CONSTRAINT_PROP = "uniqueConstraint";

	final static String IGNORE_DUP_PROP = "ignore_dup";

	private static final String TYPE_PROP = "type";

	private static final String INDEX_ID_PROP = "index_id";

	/**
	 * Built-in property; when true, result set 5 adds no parameters to the function.
	 */
	public static final String NILADIC = "niladic";

	final static String COLUMN_COLLATION = "COLUMN_COLLATION";
	final static String COLUMN_CONSTRAINT = "COLUMN_CONSTRAINT";
	final static String COLUMNTYPE_NAME_PROPERTY = "COLUMNTYPE_NAME";

	final static String COLUMNTYPE_PROPERTY = "COLUMNTYPE";

	/**
	 * Property read from columns to match index rows to columns by column id.
	 */
	public static final String COLUMN_ID_PROPERTY = "column_id";

	public static final String PARAMETER_OPTIONAL = "PARAMETER_OPTIONAL";
	public static final String PARAMETER_VARARG = "PARAMETER_VARARG";

	/**
	 * Static intern table shared by every context: computeIfAbsent(k -> k) returns the first
	 * stored instance of an equal string, so repeated type names, schemas and collations share one
	 * object.
	 */
	final static Map<String, String> cacheTypesAndSubTypes = new ConcurrentHashMap<>(1000);
	/**
	 * Native object type codes as returned by the object query, translated in createTypeMap.
	 */
	private static final String TABLE_TYPE = "U";

	private static final String SYSTEM_TABLE_TYPE = "S";

	private static final String TABLE_FUNCTION_IF = "IF";
	private static final String TABLE_FUNCTION_TF = "TF";
	private static final String SCALAR_FUNCTION_FN = "FN";

	private static final String PROCEDURE_TYPE = "P";
	private static final String CLR_PROCEDURE_TYPE = "PC";
	private static final String EXTENDED_PROCEDURE_TYPE = "X";
	private static final String TABLE_TYPE_TYPE = "TT";
	private static final String VIEW_TYPE = "V";

	/**
	 * Built-in properties: WINDOW comes from the window flag of the built-in query, DOC holds the
	 * FunctionDocX from docs.json, or null when the name has none.
	 */
	public static final String WINDOW = "window";
	public static final String DOC = "doc";

	/**
	 * Property set to SubObjectType.INDEX on every index column.
	 */
	final static String SUBOBJECT_TYPE = "SUBOBJECT_TYPE";

	private static final Map<String, SQLObjectType> TYPE_MAP = createTypeMap();
	/**
	 * Per-instance copy, so changes to one context's type set leave DEFAULT_DATA_TYPES and other
	 * contexts alone.
	 */
	private final Set<String> BUILT_IN_TYPES = new HashSet<>(DEFAULT_DATA_TYPES);

	/**
	 * Reassigned with a fresh options object before every query run.
	 */
	private SQLOptions options = createOptions();
	/**
	 * Major version and the third part of productversion, parsed in result set 1; both stay 0
	 * until the first metadata row arrives, which turns off every version-gated feature.
	 */
	private int major = 0;
	private int spLevel = 0;
	/**
	 * Default schema of the login, used to fill in missing schemas and to decide needsSchema.
	 */
	private String defaultSchema;
	private String defaultCollation = null;

	/**
	 * SQL text read from resources next to this class; readQueryString yields an empty string when
	 * a resource cannot be read.
	 */
	private static final String metadata = readQueryString("meta.query");
	private static final String object = readQueryString("objects.query");
	private static final String storage = readQueryString("storage.query");
	private static final String buildin = readQueryString("buildin.query");
	private static final String defaults = readQueryString("defaults.query");

	/**
	 * Names of sys objects that may be found under a dbo or empty schema in getObjectsInternal.
	 */
	private static final Set<String> dbos = readDbos();
	private final static Logger DB_LOGGER = LoggerFactory.getLogger(SQLServerDatabaseContext.class);

	/**
	 * Object id to object for the current catalog; the storage and definition handlers resolve
	 * rows through it.
	 */
	private Map<Integer, SQLObject> objectMap = new HashMap<>();

	/**
	 * Parameter defaults per procedure id, parsed from definitions by processProcedure and applied
	 * to parameters on the next object load.
	 */
	private final Map<Integer, Map<String, String>> OBJECT_DEFAULTS = new HashMap<>();

	/**
	 * Usage records keyed by object id, or by objectId_columnId_type for columns and parameters.
	 */
	private final Map<String, SQLObjectUsage> USAGES;

	/**
	 * Built-in functions built once from result set 5; a full load starts its object list from a
	 * copy of them.
	 */
	private final List<SQLObject> buildIns = new ArrayList<>();
	/**
	 * Function docs by name; a later entry with the same name overwrites an earlier one.
	 */
	private static Map<String, FunctionDocX> FUNCTION_DOCS = createDocs();

	private final IServerConfigHandler config;

	/**
	 * Lookup results per key from getObjects; each load swaps in a new empty map.
	 */
	private Map<String, List<SQLObject>> cache = new HashMap<>();
	/**
	 * Tables created inside procedure bodies, per procedure id, found by reprocessProcedureInfo.
	 */
	private Map<Integer, List<SQLObject>> speculativeObjects = new HashMap<>();

	/**
	 * Objects returned by the latest incremental load; the storage stage limits its updates to
	 * these ids, and a full load leaves it empty.
	 */
	private Map<Integer, SQLObject> newlyLoadedObjects = new HashMap<>();

	/**
	 * Cycles 0 to 3; a full load runs whenever it is 0.
	 */
	private int loadCount = 0;
	private boolean lastLoadSucceeded = false;

	/**
	 * Server timestamp from the defaults query, used as the lower bound of the next defaults
	 * query.
	 */
	private String lastDate = null;

	/**
	 * Server timestamp from result set 1, used as the lower bound of the next incremental object
	 * and storage load.
	 */
	private String lastDateForObjects = null;

	/**
	 * No parse-only mode, uncommitted transactions rolled back, and a timeout value of 240 passed
	 * to SQLOptions.
	 */
	private SQLOptions createOptions() {
		return new SQLOptions.Builder().parseOnly(false).rollbackAllUncommitedTransactions(true).timeout(240).build();
	}

	/**
	 * The resource holds names separated by @; an unreadable resource gives a set containing one
	 * empty string.
	 */
	private static Set<String> readDbos() {
		String s = readQueryString("dboobjects.data");
		return new HashSet<>(Arrays.asList(s.split("@")));
	}

	/**
	 * Parses docs.json, loaded next to DBCompletion, as a list of FunctionDocX and indexes it by
	 * function name.
	 */
	private static Map<String, FunctionDocX> createDocs() {
		Map<String, FunctionDocX> docmap = new HashMap<>();
		Gson gs = GsonFactory.forReading();
		List<FunctionDocX> docs = gs.fromJson(
				new InputStreamReader(DBCompletion.class.getResourceAsStream("docs.json")),
				new TypeToken<List<FunctionDocX>>() {
				}.getType());
		for (FunctionDocX func : docs) {
			docmap.put(func.getName(), func);
		}
		return docmap;
	}

	public static Set<String> getDefaultTypeSet() {
		return DEFAULT_DATA_TYPES;
	}

	/**
	 * Usages are read from config before the first load, because result set 4 attaches them to
	 * each object and column.
	 */
	public SQLServerDatabaseContext(ServerDatabase sb, IServerConfigHandler config) {
		super(sb);
		this.config = config;
		USAGES = config.getUsages(this, Optional.empty());
		// The first run starts at once; with a fixed delay, each next run starts five minutes
		// after the previous one ends, so loads never overlap.
		lastFuture = es.scheduleWithFixedDelay(new SQLOperation(this::initContext), 0, 5, TimeUnit.MINUTES);
	}

	/**
	 * Logs and returns an empty string on any failure, so static initialisation of the class never
	 * fails because of a missing query.
	 */
	private static String readQueryString(String string) {
		try {
			return FileUtils.streamContents(SQLServerDatabaseContext.class.getResourceAsStream(string), "UTF8");
		} catch (Exception e) {
			DB_LOGGER.error("Error while loading:" + string, e);
		}
		return "";
	}

	/**
	 * Compares a possibly qualified name with an object's full or short name part by part,
	 * ignoring quotes and case.
	 */
	@Override
	public boolean isSameIdentifier(String name, SQLObject object) {
		SQLServerName sn = new SQLServerName(name);
		String objName = object.getFullName() != null ? object.getFullName() : object.getName();
		SQLServerName sn2 = new SQLServerName(objName);
		if (!isSameIdentifier(sn.getName(), sn2.getName())) {
			return false;
		}
		// A missing schema on either side falls back to defaultSchema, then to an empty string, so
		// a bare name can match an object in the default schema.
		String schema1 = sn.getSchema().length() > 0 ? sn.getSchema() : defaultSchema != null ? defaultSchema : "";
		String schema2 = sn2.getSchema().length() > 0 ? sn2.getSchema() : defaultSchema != null ? defaultSchema : "";

		if (!isSameIdentifier(schema1, schema2)) {
			return false;
		}
		// The database is compared only when the given name has one, against the object's context
		// database, with sb's database as the alternative handed to StringUtils.isBlank.
		if (sn.getDatabase().length() > 0 && !isSameIdentifier(sn.getDatabase(),
				StringUtils.isBlank(object.getContextDatabase(), sb.getDatabase()))) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false for transient errors and timeouts, and true for every other exception, whether
	 * or not it arose during script execution.
	 */
	@Override
	protected boolean logException(Exception e, String command, boolean exceptionDuringScriptExecution) {

		if (isTransientError(e)) {
			return false;
		}
		if (e instanceof SQLTimeoutException) {
			return false;
		}
		if (!exceptionDuringScriptExecution) {
			return true;
		}

		return true;
	}

	/**
	 * Timeouts count as transient, and so do SQLServerException messages that match one of the
	 * listed connection, login, kill-state or timeout patterns; any other exception type is not
	 * transient.
	 */
	public static boolean isTransientError(Exception e) {
		String message = e.getMessage();
		if (e instanceof SQLTimeoutException) {
			return true;
		}
		return e instanceof SQLServerException
				&& (message.matches(".*Cannot open database .* requested by the login\\. The login failed.*")
						|| message.matches(
								".*Cannot continue the execution because the session is in the kill state.*")
						|| message.matches(".*connect timed out.*") || message.matches(".*The connection is closed.*")
						|| message.matches(".*Time-out occurred.*") || message.matches(".*Read timed out.*")
						|| message.matches(".*The query has timed out.*") || message.matches(".*No route to host.*")
						|| message.matches(".*Connection reset.*") || message.matches(".*TCP/IP.*")
						|| message.matches(".*Done status 3.*"));
	}

	/**
	 * Runs the metadata, schema, database and object queries in one batch, appending the built-in
	 * query only while buildIns is still empty.
	 */
	@Override
	public void initContext() throws SQLException, Exception {
		newlyLoadedObjects.clear();
		if (metadata != null) {
			String objectLoad;

			// Incremental only after a successful load with a known date and a non-zero loadCount;
			// from the start the loads go full, incremental, incremental, incremental, full, so at
			// a five-minute delay a full reload comes every fourth run.
			boolean incrLoad = lastLoadSucceeded && lastDateForObjects != null && loadCount % 4 != 0;
			if (incrLoad) {
				// Servers above major version 8 filter on modify_date, older ones on refdate; the
				// two branches quote the date text differently.
				if (major > 8) {
					objectLoad = object.replace("[PLACEHOLDER]",
							"AND so.modify_date >= ''''" + lastDateForObjects + "''''");
				} else {
					objectLoad = object.replace("[PLACEHOLDER]", "AND so.refdate >= ''" + lastDateForObjects + "''");
				}
			} else {
				objectLoad = object.replace("[PLACEHOLDER]", "");
			}

			// Result set 1 replaces lastDateForObjects with the current server time, so the
			// previous value is captured here for the storage query of this same run.
			String capturedLastDateCopy = lastDateForObjects;

			// The handler expects, in order, metadata, schemas, databases, objects with their
			// columns, and built-ins when requested.
			runSQL(new SQLBuilder(metadata).append(objectLoad).appendIf(buildIns.size() == 0, () -> buildin).build(),
					(rs, x) -> processObjectsInternal(rs, x, incrLoad, capturedLastDateCopy),
					options = createOptions());
		}
	}

	/**
	 * With rowNumber 100 this gives SELECT, a tab, TOP 100 *, a line break, FROM, a tab and the
	 * object's quoted name.
	 */
	@Override
	public String getSelectQuery(SQLObject so, int rowNumber) {
		return "SELECT\tTOP " + rowNumber + " *" + System.lineSeparator() + "FROM\t" + so.getContext().getQuotedName(so);
	}

	/**
	 * Handles one result set per call, in the order set by initContext, and starts the storage
	 * query after the last set of the batch.
	 */
	private void processObjectsInternal(ResultSet r, int resultSets, boolean increment, String lastDateForObjectsToUse)
			throws SQLException {

		// Reads collation, version, default schema and server time from the single metadata row.
		if (resultSets == 1) {
			r.next();
			defaultCollation = r.getString("collation");
			String version = r.getString("productversion");
			defaultSchema = r.getString("defaultUserSchema");
			Timestamp dt = r.getTimestamp("dt");
			lastDateForObjects = SIMPLE_DATE_FORMAT.format(dt.toLocalDateTime());
			// For productversion 15.0.2000.5, major becomes 15 and spLevel 2000; a version with
			// fewer than three parts leaves both unchanged.
			String[] v = version.split("\\.");
			if (v.length < 3) {
				return;
			}
			major = Integer.valueOf(v[0]);
			spLevel = Integer.valueOf(v[2]);
			r.close();
		} else if (resultSets == 2) {
			// Builds a fresh schema list and swaps it in whole.
			List<SQLObject> schemas = new ArrayList<>();
			while (r.next()) {
				Integer schema_id = r.getInt("schema_id");
				String name = r.getString("name");
				schemas.add(new SQLObject(this, schema_id, name, "SCHEMA", SQLObjectType.SCHEMA, name, false));
			}
			this.schemas = schemas;
			r.close();

		} else if (resultSets == 3) {
			// Database ids below 5 get true as the last constructor argument.
			List<SQLObject> databases = new ArrayList<>();
			while (r.next()) {
				int db_id = r.getInt("database_id");
				String name = r.getString("name");
				databases.add(new SQLObject(this, db_id, name, "DATABASE", SQLObjectType.DATABASE, "", db_id < 5));
			}
			r.close();
			this.databases = databases;
		}

		// Rows come ordered by object, so a change of object_id starts a new SQLObject; param 0
		// rows are columns, 1 are parameters and 2 carry the return type.
		if (resultSets == 4) {
			int prev_object_id = 0;
			String colType = null;
			SQLObject object = null;

			Integer param = 0;
			List<SQLObject> objects;
			// An incremental load collects only changed objects; a full load starts from the
			// built-ins so they stay in the catalog.
			if (increment) {
				objects = new ArrayList<>();
			} else {
				objects = new ArrayList<>(buildIns);
			}
			// A local map is filled first and published only after the set is read, so lookups
			// keep seeing the old map during the load.
			Map<Integer, SQLObject> objectMap = new HashMap<>(4000, 0.9f);
			Map<String, String> defaults = null;
			while (r.next()) {
				int object_id = r.getInt("object_id");

				String colname = r.getString("colname");
				// Short column names are interned to share instances
				if (colname != null && colname.length() < 10) {
					colname = cacheTypesAndSubTypes.computeIfAbsent(colname, k -> k);
				}
				param = r.getInt("param");
				String typeName = r.getString("typename");
				colType = r.getString("coltype");
				Integer column_id = r.getInt("column_id");
				Boolean identity = r.getInt("is_identity") == 1;
				Boolean nullable = r.getInt("is_nullable") == 1;
				Boolean is_output = r.getInt("is_output") == 1;
				String constraint = r.getString("constraint_definition");
				String computedDefinition = r.getString("computed_definition");
				Boolean persisted = r.getInt("is_persisted") == 1;
				String string = r.getString("collation_name");
				// Collation names are interned like the other repeated strings.
				String collation = string == null ? null : cacheTypesAndSubTypes.computeIfAbsent(string, k -> k);
				// Columns are returned in proper order
				if (prev_object_id != object_id) {
					// The previous object is finished before the next one starts.
					if (object != null) {
						object.finish();
					}
					String obj_type_native = r.getString("obj_type");
					if (obj_type_native != null) {
						obj_type_native = cacheTypesAndSubTypes.computeIfAbsent(obj_type_native, k -> k);
					}
					object = new SQLObject(this, object_id, r.getString("name"), obj_type_native,
							fromString(obj_type_native),
							cacheTypesAndSubTypes.computeIfAbsent(r.getString("schema_name"), k -> k),
							r.getBoolean("systemObject"));
					objects.add(object);
					prev_object_id = object_id;
					objectMap.put(object_id, object);
					// Defaults parsed from the procedure body on an earlier run are looked up once
					// per object and applied to its parameters below.
					defaults = OBJECT_DEFAULTS.get(object_id);
					SQLObjectUsage usage = USAGES.get(String.valueOf(object_id));
					if (usage != null) {
						object.setUsage(usage);
					}
				}
				int sizeflags = 0;
				// Column id, coltype length and the nullable, identity, persisted and output flags
				// are packed into one int by FlagsEncoder.
				int columnFlags = FlagsEncoder.encode(column_id, colType != null ? colType.length() : 0,
						nullable.booleanValue(), identity.booleanValue(), persisted.booleanValue(),
						is_output.booleanValue());
				// A return-type row becomes the object's return type, typename followed by
				// coltype, and adds no sub-object.
				if (param == 2) {
					object.setReturnType(
							cacheTypesAndSubTypes.computeIfAbsent(typeName + (colType != null ? colType : ""), k -> k));
					continue;
				}
				SQLServerColumn col = new SQLServerColumn(colname,
						cacheTypesAndSubTypes.computeIfAbsent(typeName + (colType != null ? colType : ""), k -> k),
						columnFlags, sizeflags);
				// Only default constraints shorter than 20 characters are kept, and they are
				// interned; longer ones are dropped.
				col.setDefaultValue(
						constraint != null && constraint.length() < 20 ? cacheTypesAndSubTypes.computeIfAbsent(constraint, k -> k)
								: null);
				col.setComputedDefinition(computedDefinition);
				col.setCollation(collation);
				if (param == 0) {
					// The usage key has the form objectId_columnId_type, the same form
					// addObjectUsage writes.
					SQLObjectUsage usage = USAGES.get(String.valueOf(object_id) + "_" + column_id + "_"
							+ SubObjectType.COLUMN.getType());
					if (usage != null) {
						col.setUsage(usage);
					}
					object.addColumn(col);
				} else if (param == 1) {
					// For parameters, a default parsed from the definition replaces the constraint
					// value set above; a missing entry sets null.
					if (defaults != null) {
						col.setDefaultValue(defaults.get(colname));
					}
					col.setObjectType(SubObjectType.PARAMETER);
					SQLObjectUsage usage = USAGES.get(String.valueOf(object_id) + "_" + column_id + "_"
							+ SubObjectType.PARAMETER.getType());
					if (usage != null) {
						col.setUsage(usage);
					}
					object.addParameter(col);
				}
			}

			r.close();
			// New ids are appended to the live list and map, while existing objects absorb the new
			// data through emplace so that references to them stay valid.
			if (increment) {
				if (objects.size() > 0) {
					for (int i = 0; i < objects.size(); i++) {
						SQLObject todo = objects.get(i);

						SQLObject existing = this.objectMap.get(todo.getId());
						if (existing == null) {
							this.objects.add(todo);
							this.objectMap.put(todo.getId(), todo);
						} else {
							existing.emplace(todo);
						}
					}
					// Cached lookups may miss new objects, so the cache is dropped whenever
					// anything changed.
					cache = new HashMap<>();
				}
				// The changed objects become the set the storage stage is allowed to update.
				newlyLoadedObjects = objectMap;
			} else {

				// A full load replaces list, map and cache together, and clears the incremental
				// set.
				this.objects = objects;
				cache = new HashMap<>();
				this.objectMap = objectMap;
				newlyLoadedObjects = new HashMap<>();
			}
			// Only reached when this set is read without an exception, so a failed load keeps the
			// next run full.
			loadCount = (loadCount + 1) % 4;
			lastLoadSucceeded = true;

		} else if (resultSets == 5) {
			// One built-in row can become several overloads: for args 1 and args_to 3, overloads 0
			// to 2 create versions with 1, 2 and 3 parameters; a null args_to, or one above 100,
			// gives a single overload.
			while (r.next()) {
				String builtin = r.getString("name");
				Integer args = r.getInt("args");
				Integer args_to = r.getInt("args_to");
				if (r.wasNull()) {
					args_to = null;
				}
				boolean niladic = r.getInt("niladic") == 1;
				for (int overloads = 0; overloads <= (args_to != null && args_to <= 100
						? args_to - args
						: 0); overloads++) {
					SQLObject sob = new SQLObject(this, -1, builtin, "builtin", SQLObjectType.SCALAR_FUNCTION, "",
							true, true);
					sob.setCustomProperties(
							new MapBuilder(NILADIC, Boolean.valueOf(niladic)).append(WINDOW, r.getInt("window") == 1)
									.append(DOC, FUNCTION_DOCS.get(builtin)).build());
					if (!niladic) {
						int i;
						for (i = 1; i <= args + overloads; i++) {
							SQLSubObject sub = new SQLSubObject("param" + i, "");
							sub.setCustomProperties(Collections.EMPTY_MAP);
							sob.addParameter(sub);
						}
						// Above 100 arguments the list ends in a variadic placeholder; for args 2
						// this gives param1, param2 and a placeholder numbered 3.
						if (args_to != null && args_to > 100) {
							SQLSubObject sub = new SQLSubObject("[param" + i + "[...,paramN]]", "");
							sub.setCustomProperties(Collections.EMPTY_MAP);
							sob.addParameter(sub);
						}
					}
					sob.finish();
					buildIns.add(sob);
				}
			}
			// CAST and CONVERT are built by hand; CAST's single value parameter carries an Extra
			// ParamReplacement with the text " AS type".
			SQLObject cast = new SQLObject(this, -1, "CAST", "builtin", SQLObjectType.SCALAR_FUNCTION, "", true, true);
			SQLSubObject sub = new SQLSubObject("value", "");
			cast.setCustomProperties(new MapBuilder(NILADIC, Boolean.valueOf(false)).append(WINDOW, false).build());
			Map<String, Object> sox = new HashMap<>();
			sox.put("Extra", new ParamReplacement(" AS type", 4, 7));
			sub.setCustomProperties(sox);
			cast.addParameter(sub);
			// This one parameter instance is shared by STRING_SPLIT and OPENJSON.
			SQLSubObject genericValue = new SQLSubObject("value", "");
			SQLObject convert = new SQLObject(this, -1, "CONVERT", "builtin", SQLObjectType.SCALAR_FUNCTION, "", true,
					true);
			convert.setCustomProperties(new MapBuilder(NILADIC, Boolean.valueOf(false)).append(WINDOW, false).build());
			convert.addParameter(new SQLSubObject("type", ""));
			convert.addParameter(new SQLSubObject("value", ""));
			convert.addParameter(new SQLSubObject("style", "").putCustomProperty(PARAMETER_OPTIONAL, true));
			SQLObject identity = new SQLObject(this, -1, "IDENTITY", "builtin", SQLObjectType.SCALAR_FUNCTION, "", true,
					true);
			identity.setCustomProperties(new MapBuilder(NILADIC, Boolean.valueOf(false)).append(WINDOW, false).build());
			identity.addParameter(new SQLSubObject("data_type", ""));
			identity.addParameter(new SQLSubObject("seed", "INT").putCustomProperty(PARAMETER_OPTIONAL, true));
			identity.addParameter(new SQLSubObject("increment", "INT").putCustomProperty(PARAMETER_OPTIONAL, true));
			buildIns.add(identity);
			// From major version 12, TRY_CAST reuses CAST's value parameter instance and
			// TRY_CONVERT mirrors CONVERT.
			if (major >= 12) {
				SQLObject trycast = new SQLObject(this, -1, "TRY_CAST", "builtin", SQLObjectType.SCALAR_FUNCTION, "",
						true, true);
				trycast.setCustomProperties(
						new MapBuilder(NILADIC, Boolean.valueOf(false)).append(WINDOW, false).build());
				trycast.addParameter(sub);
				SQLObject try_convert = new SQLObject(this, -1, "TRY_CONVERT", "builtin", SQLObjectType.SCALAR_FUNCTION,
						"", true, true);
				try_convert.setCustomProperties(
						new MapBuilder(NILADIC, Boolean.valueOf(false)).append(WINDOW, false).build());
				try_convert.addParameter(new SQLSubObject("type", ""));
				try_convert.addParameter(new SQLSubObject("value", ""));
				try_convert.addParameter(new SQLSubObject("style", "").putCustomProperty(PARAMETER_OPTIONAL, true));
				buildIns.add(trycast);
				buildIns.add(try_convert);
			}
			// From major version 13, STRING_SPLIT and OPENJSON are added as table functions with
			// fixed result columns.
			if (major >= 13) {
				SQLObject string_split = new SQLObject(this, -1, "STRING_SPLIT", "builtin",
						SQLObjectType.TABLE_FUNCTION, "", true, true);
				string_split.setCustomProperties(
						new MapBuilder(NILADIC, Boolean.valueOf(false)).append(WINDOW, false).build());
				string_split.addParameter(genericValue);
				SQLSubObject separator = new SQLSubObject("separator", "NVARCHAR(1)");
				SQLSubObject valueSplit = new SQLSubObject("value", "NVARCHAR(MAX)");
				string_split.addColumn(valueSplit);
				string_split.addParameter(separator);
				// From major version 16, STRING_SPLIT also gets an optional enable_ordinal
				// parameter and an ordinal column.
				if (major >= 16) {
					SQLSubObject enable_ordinal = new SQLSubObject("enable_ordinal", "INT")
							.putCustomProperty(PARAMETER_OPTIONAL, true);
					SQLSubObject ordinal = new SQLSubObject("ordinal", "INT");
					string_split.addParameter(enable_ordinal);
					string_split.addColumn(ordinal);
				}
				buildIns.add(string_split);
				SQLObject openjson = new SQLObject(this, -1, "OPENJSON", "builtin", SQLObjectType.TABLE_FUNCTION, "",
						true, true);
				openjson.setCustomProperties(new MapBuilder(NILADIC, Boolean.valueOf(false)).append(WINDOW, false).build());
				openjson.addParameter(genericValue);
				SQLSubObject path = new SQLSubObject("path", "NVARCHAR(MAX)")
						.putCustomProperty(PARAMETER_OPTIONAL, true);
				openjson.addParameter(path);

				SQLSubObject key = new SQLSubObject("key", "NVARCHAR(MAX)");
				openjson.addColumn(key);
				SQLSubObject value = new SQLSubObject("value", "NVARCHAR(MAX)");
				openjson.addColumn(value);
				SQLSubObject type = new SQLSubObject("type", "INT");
				openjson.addColumn(type);
				buildIns.add(openjson);
			}
			// From major version 16, GENERATE_SERIES is added with from, to, an optional step and
			// a value column.
			if (major >= 16) {
				SQLObject generate_series = new SQLObject(this, -1, "GENERATE_SERIES", "builtin",
						SQLObjectType.TABLE_FUNCTION, "", true, true);
				SQLSubObject from = new SQLSubObject("from", "INT");
				SQLSubObject to = new SQLSubObject("to", "INT");
				SQLSubObject step = new SQLSubObject("step", "INT")
						.putCustomProperty(PARAMETER_OPTIONAL, true);
				generate_series.addParameter(from);
				generate_series.addParameter(to);
				generate_series.addParameter(step);
				SQLSubObject value = new SQLSubObject("value", "INT");
				generate_series.addColumn(value);

				buildIns.add(generate_series);
			}

			buildIns.add(cast);
			buildIns.add(convert);
			// The built-ins are appended to the catalog already filled by result set 4 and the
			// cache is dropped.
			this.objects.addAll(buildIns);
			cache = new HashMap<>();
			r.close();
		}

		// Runs after the final set of the batch: after set 5 when built-ins were requested,
		// otherwise after set 4.
		if (resultSets == 5 || (resultSets == 4 && buildIns.size() > 0)) {
			try {
				String stRage;
				if (increment) {
					// An incremental load that found no changed objects skips the storage query.
					if (newlyLoadedObjects != null && newlyLoadedObjects.size() == 0) {
						return;
					}
					if (major > 8) {
						stRage = storage.replace("[PLACEHOLDER]",
								"AND so.modify_date >= ''''" + lastDateForObjectsToUse + "''''");
					} else {
						stRage = storage.replace("[PLACEHOLDER]",
								"AND so.refdate >= ''" + lastDateForObjectsToUse + "''");
					}
				} else {
					stRage = storage.replace("[PLACEHOLDER]", "");
				}
				// The storage date filter uses the date captured before result set 1 replaced it.
				runSQL(stRage, (rs, x) -> processStorageInternal(rs, x, increment), options = createOptions());
			} catch (Exception e) {
				LOGGER.error("Error while loading storage", e);
			}
		}
	}

	/**
	 * Set 1 fills synonym targets, set 2 creates indexes, and set 3 attaches index columns and
	 * then starts the defaults query.
	 */
	private void processStorageInternal(ResultSet r, int resultSet, boolean incr) throws SQLException {
		if (resultSet == 1) {
			SQLObject syn = null;
			String name = null;
			while (r.next()) {
				int object_id = r.getInt("object_id");
				name = r.getString("name");
				syn = objectMap.get(object_id);
				// Skips rows with an unknown object; an object that already has custom properties
				// is updated only on an incremental load, and then only if it was loaded in that
				// pass.
				if (syn == null || syn.getCustomProperties() != null
						&& (!incr || (newlyLoadedObjects != null && !newlyLoadedObjects.containsKey(object_id)))) {
					continue;
				}
				Map<String, Object> builder = new MapBuilder(SYNONYM_NAME, name).build();
				syn.setCustomProperties(builder);
			}
			r.close();
		}
		if (resultSet == 2) {
			SQLObject object = null;
			while (r.next()) {
				int object_id = r.getInt("object_id");
				object = objectMap.get(object_id);
				// On incremental loads only objects from this pass get indexes, so unchanged
				// objects keep the indexes they already have.
				if (object == null
						|| incr && (newlyLoadedObjects == null || !newlyLoadedObjects.containsKey(object_id))) {
					continue;
				}
				String fGroup = r.getString("fileGroupName");
				String name = r.getString("name");
				Integer index_id = r.getInt("index_id");
				Integer type = r.getInt("type");
				Boolean unique = r.getInt("is_unique") == 1;
				Boolean ignore_dup = r.getInt("ignore_dup_key") == 1;
				Boolean primary = r.getInt("is_primary_key") == 1;
				Boolean uniqueConstraint = r.getInt("is_unique_constraint") == 1;
				Integer fillFactor = r.getInt("fill_factor");
				Boolean padded = r.getInt("is_padded") == 1;
				Boolean disabled = r.getInt("is_disabled") == 1;
				Boolean allowRowLocks = r.getInt("allow_row_locks") == 1;
				Boolean allowPageLocks = r.getInt("allow_page_locks") == 1;
				String filter = r.getString("filter_definition");
				Integer compression = r.getInt("data_compression");
				String partitionFunction = r.getString("partitionFunctionName");
				String partitionScheme = r.getString("partitionScheme");
				if (fGroup != null) {
					fGroup = cacheTypesAndSubTypes.computeIfAbsent(fGroup, k -> k);
				}
				// The last argument is true for index types 1 and 5.
				SQLIndex six = new SQLIndex(name, object, primary, unique,
						type != null && (type.equals(1) || type.equals(5)));
				object.addIndex(six);
				six.setCustomProperties(new MapBuilder(INDEX_ID_PROP, index_id).append(TYPE_PROP, type)
						.append(IGNORE_DUP_PROP, ignore_dup).append(UNIQUE_CONSTRAINT_PROP, uniqueConstraint)
						.append(FILL_FACTOR_PROP, fillFactor).append(PADDED_PROP, padded).append(DISABLED_PROP, disabled)
						.append(ALLOW_ROW_LOCKS_PROP, allowRowLocks).append(ALLOW_PAGE_LOCKS_PROP, allowPageLocks)
						.appendIfNotNull(FILTER_PROP, filter).append(COMPRESSION_PROP, compression)
						.appendIfNotNull(F_GROUP_PROP, fGroup)
						.appendIfNotNull(PARTITION_FUNCTION_PROP, partitionFunction)
						.appendIfNotNull(PARTITION_SCHEME_PROP, partitionScheme)
						.append(PARTITION_COLUMNS_PROP, new ArrayList<>()).build());
				// Spatial indexes also record grid type, scheme, bounding box, per-level grid
				// settings and cells per object.
				if (type != null && type.equals(SPATIAL_TYPE)) {
					Integer spatial_type = r.getInt("spatial_type");
					String scheme = r.getString("scheme");

					Integer bounding_box_xmin = getNullable(r, "bounding_box_xmin");
					Integer bounding_box_ymin = getNullable(r, "bounding_box_ymin");
					Integer bounding_box_xmax = getNullable(r, "bounding_box_xmax");
					Integer bounding_box_ymax = getNullable(r, "bounding_box_ymax");
					String level_1_grid_desc = r.getString("level_1_grid_desc");
					String level_2_grid_desc = r.getString("level_2_grid_desc");
					String level_3_grid_desc = r.getString("level_3_grid_desc");
					String level_4_grid_desc = r.getString("level_4_grid_desc");
					Integer cells_per_object = getNullable(r, "cells_per_object");
					Map<String, Object> m = six.getCustomProperties();

					m.put(SPATIAL_INDEX_TYPE, spatial_type);
					m.put(SPATIAL_SCHEME, cacheTypesAndSubTypes.computeIfAbsent(scheme, k -> k));
					// The bounding box is stored only when xmin is non-null, and the grid levels
					// only when level 1 is non-null.
					if (bounding_box_xmin != null) {
						m.put(BOUNDING_BOX_XMIN, bounding_box_xmin);
						m.put(BOUNDING_BOX_YMIN, bounding_box_ymin);
						m.put(BOUNDING_BOX_XMAX, bounding_box_xmax);
						m.put(BOUNDING_BOX_YMAX, bounding_box_ymax);
					}
					if (level_1_grid_desc != null) {
						m.put(LEVEL_1_GRID_DESC, cacheTypesAndSubTypes.computeIfAbsent(level_1_grid_desc, k -> k));
						m.put(LEVEL_2_GRID_DESC, cacheTypesAndSubTypes.computeIfAbsent(level_2_grid_desc, k -> k));
						m.put(LEVEL_3_GRID_DESC, cacheTypesAndSubTypes.computeIfAbsent(level_3_grid_desc, k -> k));
						m.put(LEVEL_4_GRID_DESC, cacheTypesAndSubTypes.computeIfAbsent(level_4_grid_desc, k -> k));
					}
					m.put(CELLS_PER_OBJECT, cells_per_object);
				}
			}
			r.close();
		} else if (resultSet == 3) {
			SQLObject object = null;
			int prev_object_id = -1;
			int prev_index_id = -1;
			List<ISQLColumn> cols = null;
			SQLIndex index = null;
			List<SQLSubObject> partitions = null;
			while (r.next()) {
				int object_id = r.getInt("object_id");
				Integer index_id = r.getInt("index_id");
				// The previous object is finished when the object id changes.
				if (prev_object_id != object_id && object != null) {
					object.finish();
				}
				if (prev_object_id != object_id || prev_index_id != index_id) {
					object = objectMap.get(object_id);
					prev_object_id = object_id;
					prev_index_id = index_id;
					index = null;
					cols = null;
					// Skipped groups leave index or cols null, so the checks below skip every row
					// of that group.
					if (object == null
							|| incr && (newlyLoadedObjects == null || !newlyLoadedObjects.containsKey(object_id))) {
						continue;
					}
					cols = object.getColumns();
					if (cols == null) {
						continue;
					}
					for (SQLIndex six : object.getIndexes()) {
						if (((Integer) six.getCustomProperties().get(INDEX_ID_PROP)).intValue() == index_id.intValue()) {
							index = six;
							break;
						}
					}
					if (index == null) {
						continue;
					}
					// The list stored in set 2; columns with a partition ordinal are appended to
					// it.
					partitions = (List<SQLSubObject>) index.getCustomProperties().get(PARTITION_COLUMNS_PROP);
				}

				if (cols == null || cols.size() == 0) {
					continue;
				}
				if (index == null) {
					LOGGER.debug("This means index was null twice, probably due to nolocks {}, bailing out", object);
					continue;
				}
				Integer column_id = r.getInt("column_id");
				Integer key_ordinal = r.getInt("key_ordinal");
				Integer partition_ordinal = r.getInt("partition_ordinal");
				Boolean descending = r.getInt("is_descending_key") == 1;
				Boolean included = r.getInt("is_included_column") == 1;
				ISQLColumn col = null;
				try {
					// When the last column's id equals the list size, ids run 1 to n and column_id
					// - 1 is the position; otherwise the loop scans down from that position, so
					// with ids 1, 2 and 4, id 4 is found at index 2.
					int size = cols.size();
					if (size != (int) cols.get(size - 1).getCustomProperty(COLUMN_ID_PROPERTY, Integer.valueOf(0))) {
						for (int i = Math.min(size - 1, column_id - 1); i >= 0; i--) {
							if (column_id.equals(cols.get(i).getCustomProperty(COLUMN_ID_PROPERTY, Integer.valueOf(0)))) {
								col = cols.get(i);
								break;
							}
						}
						if (col == null) {
							continue;
						}

					} else {
						col = cols.get(column_id - 1);
					}
				} catch (Exception e) {
					continue;
				}
				SQLSubObject indexColumn = new SQLSubObject(col.getName(),
						cacheTypesAndSubTypes.computeIfAbsent(col.getType(), k -> k));
				Map<String, Object> customs = new HashMap<>(4, 1.0F);
				indexColumn.setCustomProperties(customs);
				// The descending flag is stored only when true.
				if (descending != null && descending) {
					customs.put(DESCENDING_PROP, descending);
				}
				customs.put(PARTITION_ORDINAL_PROP, partition_ordinal);
				customs.put(KEY_ORDINAL_PROP, key_ordinal);
				customs.put(SUBOBJECT_TYPE, SubObjectType.INDEX);
				if (partition_ordinal > 0) {
					partitions.add(indexColumn);
				}
				// Included columns are added unless the index type is 5 or 6; key columns are
				// added when key_ordinal is positive or the type is 4 or 6.
				Integer indexType = getIndexType(index, index_id, object_id, object);
				if (included && (indexType == null || (indexType != 6 && indexType != 5))) {
					index.addIncluded(indexColumn);
				} else if (key_ordinal > 0 || indexType == 6 || (indexType == 4)) {
					index.addColumn(indexColumn);
				}
			}
			r.close();
		}

		// After index columns, the defaults query runs, limited to changes since lastDate once a
		// first defaults run has set it.
		if (resultSet == 3) {
			try {
				String def;
				if (lastDate != null) {
					if (major > 8) {
						def = defaults.replace("[PLACEHOLDER]", "AND so.modify_date >= ''" + lastDate + "''");
					} else {
						def = defaults.replace("[PLACEHOLDER]", "AND so.refdate >= ''" + lastDate + "''");
					}
				} else {
					def = defaults.replace("[PLACEHOLDER]", "");
				}
				runSQL(def, this::processStoredProcedureResults, options = createOptions());
			} catch (Exception e) {
				LOGGER.error("Error while loading storage", e);
			}
		}
	}

	/**
	 * getInt gives 0 for SQL NULL, so wasNull tells a real 0 from a missing value.
	 */
	private Integer getNullable(ResultSet r, String name) throws SQLException {
		Integer i = r.getInt(name);
		if (r.wasNull()) {
			i = null;
		}
		return i;
	}

	/**
	 * Reads the type stored in set 2, returning 0 and logging when the index or its type is
	 * missing.
	 */
	private Integer getIndexType(SQLIndex index, Integer index_id, int object_id, SQLObject object2) {
		if (index == null) {
			LOGGER.error("Index was unexpectedly null here: {} {} {}", index_id, object_id, object2);
			return 0;
		}
		Map<String, Object> customProperties = index.getCustomProperties();
		Integer ix = (Integer) customProperties.get(TYPE_PROP);
		if (ix == null) {
			LOGGER.error("Index type should never be null, but was for index: " + index.getName() + ", " + this);
			return 0;
		}
		return ix;
	}

	/**
	 * Set 1 records the server time for the next defaults run; set 2 puts procedure bodies back
	 * together and parses them.
	 */
	private void processStoredProcedureResults(ResultSet r, int resultSet) throws SQLException {
		if (resultSet == 1) {
			while (r.next()) {
				Timestamp dt = r.getTimestamp("dt");
				// When there are several rows, the last row's time wins.
				lastDate = SIMPLE_DATE_FORMAT.format(dt.toLocalDateTime());
			}
			r.close();
		}
		if (resultSet == 2) {
			List<ProcInformation> procsToProcs = new ArrayList<>();
			try {
				// Starts at a value unlike the first row's id, so the first row opens a new group.
				int object_id_prev = Integer.MIN_VALUE + 123456;
				SQLObject proc = null;
				StringBuilder sb = new StringBuilder();
				while (r.next()) {
					int object_id = r.getInt("object_id");
					// Definitions can arrive in several rows per object, so the text is collected
					// until the id changes and then parsed as a whole.
					if (object_id != object_id_prev) {
						if (proc != null) {
							processProcedure(sb.toString(), proc).ifPresent(procsToProcs::add);
						}
						sb.setLength(0);
					}
					object_id_prev = object_id;
					proc = objectMap.get(object_id);
					if (proc == null) {
						continue;
					}
					sb.append(r.getString("definition"));
				}
				if (proc != null) {
					processProcedure(sb.toString(), proc).ifPresent(procsToProcs::add);
				}
				r.close();
			} finally {
				setLoaded();
				// The local StringBuilder is out of scope here, so sb is the inherited server
				// database; for model the connection is closed.
				if ("model".equals(sb.getDatabase()) && runner != null) {
					runner.closeConnection();
				}

				// Procedures that create tables are parsed again with the full grammar on the
				// executor, off this thread.
				if (procsToProcs.size() > 0) {
					es.submit(() -> {
						reprocessProcedureInfo(procsToProcs);
					});
				}
			}
		}
	}

	/**
	 * Parses each collected procedure with the ANTLR T-SQL grammar and turns its CREATE TABLE
	 * statements into SQLObjects per procedure id.
	 */
	private void reprocessProcedureInfo(List<ProcInformation> procsToProcs) {
		Map<Integer, List<SQLObject>> tablesPerProc = new HashMap<>();
		try {
			// One lexer and one parser are reused for every procedure, each time with a new input
			// and token stream; their error listeners are removed so that bad input produces no
			// console output.
			TSqlLexer lt = new TSqlLexer(null);
			TSqlParser tp = new TSqlParser(null);
			lt.removeErrorListeners();
			tp.removeErrorListeners();
			tp.setTrace(false);
			tp.setProfile(false);
			// SLL prediction is faster than full LL but can reject some valid input; such failures
			// land in the catch below.
			tp.getInterpreter().setPredictionMode(PredictionMode.SLL);
			tp.setBuildParseTree(true);
			for (ProcInformation proc : procsToProcs) {
				CharStream s = CharStreams.fromString(proc.getDefinition());
				CaseChangingCharStreamUpper upper = new CaseChangingCharStreamUpper(s);
				lt.setInputStream(upper);
				CommonTokenStream tokens = new CommonTokenStream(lt);
				tp.setTokenStream(tokens);
				// The input goes through CaseChangingCharStreamUpper before it reaches the lexer.
				Procedure file = new Procedure(tp.create_or_alter_procedure());
				if (file != null) {
					List<Tuple<Clause, ParserRuleContext>> clauses = ClauseUtility.getClauses(file, 999999999, false,
							TSqlParser.Create_tableContext.class);
					for (Tuple<Clause, ParserRuleContext> tup : clauses) {
						ParserRuleContext cx = tup.second();
						List<CreateTable> tl = cx.accept(new CreateOrDeclareTableVisitor(null, this));
						for (CreateTable t : tl) {
							SQLObject so = SQLServerSQLService.getObjectFromCreateTable(this, t, -1);
							if (so != null) {
								tablesPerProc
										.computeIfAbsent(proc.getProcedureObject().getId(), x -> new ArrayList<>())
										.add(so);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// An exception ends parsing of the remaining procedures, but tables already collected
			// are still stored below.
			LOGGER.error("Error while parsing procs", ex);
		}
		// compute replaces each procedure's previous list with a fresh one, so stale tables from
		// an earlier parse are dropped.
		tablesPerProc.keySet().forEach(f -> speculativeObjects.compute(f, (x, y) -> new ArrayList<>())
				.addAll(tablesPerProc.get(f)));
	}

	/**
	 * Tokenizes one procedure body to pull parameter defaults and to note whether it creates
	 * tables.
	 */
	private Optional<ProcInformation> processProcedure(final String definition, SQLObject proc) {
		List< ? extends ISQLColumn> params = proc.getParameters();
		Proc walker = new Proc();
		ProcInformation procInfo = new ProcInformation(walker, definition, proc);
		BasicSQLTokenizer.walk(definition, procInfo);
		Map<String, String> defaults2 = walker.getVariableDefaults();
		if (defaults2 != null && defaults2.size() > 0) {
			// Stored so the next object load can apply these defaults to fresh parameter objects.
			OBJECT_DEFAULTS.put(proc.getId(), defaults2);
			for (String param : defaults2.keySet()) {
				String df = defaults2.get(param);
				if (df == null) {
					continue;
				}
				// Matching is case-insensitive, and only SQLServerColumn parameters can take a
				// default.
				for (ISQLColumn par : params) {
					if (par.getName().equalsIgnoreCase(param)) {
						if (par instanceof SQLServerColumn) {
							((SQLServerColumn) par).setDefaultValue(cacheTypesAndSubTypes.computeIfAbsent(df, k -> k));
							break;
						}

					}
				}
			}
		}
		// Only procedures containing CREATE TABLE are returned for the later grammar pass.
		if (procInfo.isHasCreateTable()) {
			return Optional.of(procInfo);
		}
		return Optional.empty();
	}

	/**
	 * Builds a cache key from server, database, schema, name, fuzzy flag and the types sorted by
	 * ordinal, so type order does not split the cache.
	 */
	@Override
	public List<SQLObject> getObjects(EntityName entity, boolean fuzzy, SQLObjectType... types) {
		StringBuilder sb = new StringBuilder();
		sb.append(entity.getServer()).append(".").append(entity.getDatabase()).append(".")
				.append(entity.getSchema()).append(".").append(entity.getName()).append("-").append(fuzzy);
		List<SQLObjectType> asList = Arrays.asList(types);
		// Arrays.asList writes through to the varargs array, so the types passed on to
		// getObjectsInternal are sorted too.
		asList.sort(Comparator.comparing(e -> e.ordinal()));
		for (SQLObjectType type : asList) {
			sb.append("-");
			sb.append(type);
		}
		String key = sb.toString();
		List<SQLObject> obs = null;
		// Locks the cache map in use at this moment; a load that replaces it starts a new map and
		// a new lock.
		synchronized (cache) {
			obs = cache.get(key);
			if (obs == null) {
				obs = getObjectsInternal(entity, fuzzy, types);
				// A result is cached unless the original name has three or fewer characters and
				// the result holds 10000 or more objects.
				if (entity.getOriginalName().length() > 3 || obs.size() < 10000) {
					cache.put(key, obs);
				}
			}
		}

		// Returns a copy so callers cannot change the cached list.
		return new ArrayList<>(obs);
	}

	/**
	 * Filters the catalog in parallel by schema, name and type.
	 */
	private List<SQLObject> getObjectsInternal(EntityName sqlName, boolean fuzzy, SQLObjectType... objectTypes) {
		String fuzzyPattern = FilterHelper.getRegexFromString2(sqlName.getName());
		boolean sqlSchemaIsDboOrEmpty = sqlName.getSchema().equalsIgnoreCase("dbo")
				|| sqlName.getSchema().isEmpty();
		// Schema passes when none is given and the search is fuzzy or the object is in the default
		// schema, when it matches case-insensitively, or for sys objects listed in dbos asked for
		// under dbo or no schema; names match by lower-case prefix when the original name is all
		// digits, by the FilterHelper regex when fuzzy, and otherwise exactly, ignoring case; an
		// empty type list accepts every type.
		return objects.parallelStream()
				.filter(o -> sqlName.getSchema().length() == 0
						&& (fuzzy || o.getSchemaName().equals(defaultSchema))
						|| o.getSchemaName().equalsIgnoreCase(sqlName.getSchema())
						|| o.isSystemObject() && o.getSchemaName().equals("sys") && sqlSchemaIsDboOrEmpty
								&& dbos.contains(o.getName()))
				.filter(o -> fuzzy
						? sqlName.getOriginalName().matches("\\d+")
								? o.getName().toLowerCase().startsWith(sqlName.getName())
								: o.getName().matches(fuzzyPattern)
						: o.getName().equalsIgnoreCase(sqlName.getName()))
				.filter(o -> objectTypes.length == 0 || o.ofType(objectTypes)).collect(Collectors.toList());
	}

	/**
	 * Synchronous variant: synonyms and tables only, with every other type giving an empty result.
	 */
	@Override
	public Optional<String> getObjectDefinition(SQLObject object, Consumer<Exception> onError) {
		String synDef = getProperty(object, SYNONYM_NAME);

		if (synDef != null) {
			return Optional.of("CREATE SYNONYM " + ContextUtils.quoteIfNeeded(object.getSchemaName()) + "."
					+ ContextUtils.quoteIfNeeded(object.getName()) + " FOR " + synDef);
		}

		if (object.getSQLType() == SQLObjectType.TABLE) {
			try {
				return Optional.ofNullable(ContextUtils.getObject(object, this));
			} catch (Exception ex) {
				LOGGER.error("Error while fetching definition of: " + object, ex);
				onError.accept(ex);
			}
		}

		return Optional.empty();
	}

	/**
	 * Unchecked cast: the caller's target type must match the stored value, or a
	 * ClassCastException follows.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getProperty(SQLObject so, String name) {
		if (so.getCustomProperties() != null) {
			return (T) so.getCustomProperties().get(name);
		}
		return null;
	}

	/**
	 * Gives the definition to the consumer or an exception to onError; built-ins report an error,
	 * synonyms and tables are answered at once, and other objects are queried.
	 */
	@Override
	public void getObjectDefinition(SQLObject object, Consumer<String> definitionConsumer,
			Consumer<Exception> onError) {
		try {

			if (object.isBuiltIn()) {
				onError.accept(new Exception("The built-in doesn't have a definition"));
				return;
			}

			String synDef = getProperty(object, SYNONYM_NAME);

			if (synDef != null) {
				definitionConsumer.accept("CREATE SYNONYM " + ContextUtils.quoteIfNeeded(object.getSchemaName()) + "."
						+ ContextUtils.quoteIfNeeded(object.getName()) + " FOR " + synDef);
				return;
			}

			if (object.getSQLType() == SQLObjectType.TABLE) {
				definitionConsumer.accept(ContextUtils.getObject(object, this));
				return;
			}

			// Major version 9 and later read sys.all_sql_modules; older servers read syscomments
			// chunks in colid order.
			String build;
			if (major >= 9) {
				build = new SQLBuilder("SELECT definition FROM sys.all_sql_modules WHERE object_id = ")
						.append(object.getId()).build();
			} else {
				build = new SQLBuilder("SELECT text AS definition FROM syscomments WHERE id = ").append(object.getId())
						.append(" order by colid ").build();
			}

			runSQL(build, (rs, n) -> {
				try {
					StringBuilder def = new StringBuilder();
					while (rs.next()) {
						def.append(rs.getString("definition"));
					}

					// An empty definition is reported as an error, and the warning is not logged
					// for extended procedures of native type X.
					if (def.length() == 0) {
						if (object.ofType(SQLObjectType.STORED_PROCEDURE) && object.getNativeType() != null
								&& object.getNativeType().equals("X")) {

						} else {
							LOGGER.warn("No resultset found, do something???");
						}
						onError.accept(new Exception("Definition not found"));
						return;
					}

					String definition = def.toString();
					// Programmable objects get CREATE OR ALTER when the server supports it.
					if (createOrAlterSupported() && object.ofType(SQLObjectType.INLINE_TABLE_FUNCTION,
							SQLObjectType.STORED_PROCEDURE, SQLObjectType.SCALAR_FUNCTION, SQLObjectType.TABLE_FUNCTION,
							SQLObjectType.VIEW)) {

						definition = replaceCreateWithCreateAlter(definition);
					}
					postProcessObject(definition, object, definitionConsumer);
				} catch (Exception e) {
					LOGGER.error("Fetching object definition failed", e);
					onError.accept(e);
				}
			}, options = createOptions());
		} catch (Exception ex) {
			LOGGER.error("Error while fetching definition", ex);
			onError.accept(ex);
		}
	}

	/**
	 * Same reference, including both null, matches; one null does not; otherwise quotes are
	 * stripped and case is ignored.
	 */
	@Override
	public boolean isSameIdentifier(String name, String name2) {
		if (name2 == name) {
			return true;
		}
		if (name != null && name2 != null) {
			return getNormalizedIdentifier(name).equalsIgnoreCase(getNormalizedIdentifier(name2));
		}
		return false;

	}

	/**
	 * Appends the object's index scripts after a GO separator when ContextUtils produces any.
	 */
	private void postProcessObject(String s, SQLObject so, Consumer<String> finalResult) {

		StringBuilder indexes = new StringBuilder();
		ContextUtils.getIndexes(indexes, so, true, this);
		if (indexes.length() > 0) {
			finalResult.accept(new StringBuilder(s).append("\n\nGO").append(indexes).toString());
		} else {
			finalResult.accept(s);
		}
	}

	/**
	 * Upper-cases the code before lookup; null or unknown codes give UNKNOWN.
	 */
	static SQLObjectType fromString(String type) {
		return TYPE_MAP.getOrDefault(type != null ? type.toUpperCase() : null, SQLObjectType.UNKNOWN);
	}

	/**
	 * True for 13.x with spLevel 4000 or more and for every later major version, so 13.0.4001
	 * qualifies and 13.0.1601 does not.
	 */
	private boolean createOrAlterSupported() {
		return (major == 13 && spLevel >= 4000) || (major > 13);
	}

	/**
	 * Temporary names starting with # are returned alone; others become database.schema.name with
	 * each part quoted if needed, and an empty schema leaves two dots in a row.
	 */
	@Override
	public String getQuotedName(SQLObject so) {
		StringBuilder sb = new StringBuilder();
		if (so.getName().startsWith("#")) {
			return ContextUtils.quoteIfNeeded(so.getName());
		}

		sb.append(ContextUtils.quoteIfNeeded(so.getContext().getDatabase().getDatabase())).append(".");
		if (!StringUtils.isEmpty(so.getSchemaName())) {
			sb.append(ContextUtils.quoteIfNeeded(so.getSchemaName()));
		}
		sb.append(".");
		sb.append(ContextUtils.quoteIfNeeded(so.getName()));
		return sb.toString();
	}

	/**
	 * Strips one pair of brackets, single quotes or double quotes and undoes the doubled closer,
	 * so [a]]b] becomes a]b; other text is returned as is.
	 */
	@Override
	public String getNormalizedIdentifier(String identifier) {
		if (identifier.startsWith("[") && identifier.endsWith("]")) {
			return identifier.substring(1, identifier.length() - 1).replace("]]", "]");
		} else if (identifier.startsWith("'") && identifier.endsWith("'")) {
			return identifier.substring(1, identifier.length() - 1).replace("''", "'");
		} else if (identifier.startsWith("\"") && identifier.endsWith("\"")) {
			return identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"");
		} else {
			return identifier;
		}
	}

	@Override
	public String getQuotedIdentifier(String identifier) {
		return ContextUtils.quoteIfNeeded(identifier);
	}

	/**
	 * Copies the definition token by token until the first CREATE token, writes CREATE OR ALTER in
	 * its place, then copies the rest of the text verbatim.
	 */
	private String replaceCreateWithCreateAlter(String definition) {
		StringBuilder sb = new StringBuilder(definition.length());
		List<ISQLToken> tokens = TSQLLexer.parse(definition);
		boolean createStarted = false;
		for (int i = 0; i < tokens.size(); i++) {
			ISQLToken token = tokens.get(i);
			// Token ends are inclusive, hence the +1 when taking substrings.
			if (!createStarted
					&& definition.substring(token.getStart(), token.getEnd() + 1).equalsIgnoreCase("CREATE")) {
				sb.append("CREATE OR ALTER");
				createStarted = true;
			} else {
				if (createStarted) {
					// If the token after CREATE is three characters of whitespace, it is written
					// out, three spaces becoming one, and the remaining text follows.
					if (token.getTokenType() == TokenType.WHITESPACE
							&& (token.getEnd() - token.getStart() == 2)) {
						// A three-space run following CREATE collapses to a single space
						String s = definition.substring(token.getStart(), token.getEnd() + 1);

						if (s.equals("   ")) {
							sb.append(" ");
						} else {
							sb.append(s);
						}

						if (i < tokens.size() - 1) {

							sb.append(definition.substring(token.getEnd() + 1));
						}
						break;
					}
					// Any other token after CREATE starts the copy of the remaining text from its
					// own start.
					sb.append(definition.substring(token.getStart()));
					break;
				}
				sb.append(definition.substring(token.getStart(), token.getEnd() + 1));
			}
		}

		return sb.toString();
	}

	/**
	 * Opens a runner for this database, using fresh options.
	 */
	@Override
	protected IScriptRunner createRunner() throws SQLException {
		return sb.getDb().createRunner(sb.getDatabase(), options = createOptions());
	}

	/**
	 * Functions always need a schema, built-ins never do, and other objects need one when their
	 * schema differs from the default.
	 */
	@Override
	public boolean needsSchema(SQLObject object) {
		if (object.isBuiltIn()) {
			return false;
		}
		return ListUtils.in(object.getSQLType(), SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.SCALAR_FUNCTION,
				SQLObjectType.TABLE_FUNCTION) || !Objects.equals(defaultSchema, object.getSchemaName());
	}

	/**
	 * Procedures take arguments after a space; functions use parentheses.
	 */
	@Override
	public char getParameterListStart(SQLObject so) {
		if (so.ofType(SQLObjectType.STORED_PROCEDURE)) {
			return ' ';
		}
		return '(';
	}

	/**
	 * Procedures have no closing character, shown by the null char.
	 */
	@Override
	public char getParameterListEnd(SQLObject so) {
		if (so.ofType(SQLObjectType.STORED_PROCEDURE)) {
			return '\0';
		}
		return ')';
	}

	/**
	 * Maps native object type codes to catalog types; procedure variants share STORED_PROCEDURE
	 * and both table codes map to TABLE.
	 */
	private static Map<String, SQLObjectType> createTypeMap() {
		return new MapBuilder(TABLE_TYPE, SQLObjectType.TABLE)
				.append(SYSTEM_TABLE_TYPE, SQLObjectType.TABLE)
				.append(TABLE_FUNCTION_IF, SQLObjectType.INLINE_TABLE_FUNCTION)
				.append(TABLE_FUNCTION_TF, SQLObjectType.TABLE_FUNCTION)
				.append(SCALAR_FUNCTION_FN, SQLObjectType.SCALAR_FUNCTION)
				.append(PROCEDURE_TYPE, SQLObjectType.STORED_PROCEDURE)
				.append(CLR_PROCEDURE_TYPE, SQLObjectType.STORED_PROCEDURE)
				.append(VIEW_TYPE, SQLObjectType.VIEW)
				.append(EXTENDED_PROCEDURE_TYPE, SQLObjectType.STORED_PROCEDURE)
				.append(TABLE_TYPE_TYPE, SQLObjectType.TABLE_TYPE)
				.append("TR", SQLObjectType.TRIGGER)
				.append("FS", SQLObjectType.SCALAR_FUNCTION)
				.append("AF", SQLObjectType.SCALAR_FUNCTION)
				.append("FT", SQLObjectType.TABLE_FUNCTION)
				.build();
	}

	/**
	 * Records a usage for an object or one of its sub-objects, copies it onto the catalog's own
	 * instance and saves the config.
	 */
	@Override
	public void addObjectUsage(SQLObject object, Optional<IUsageObject> sub) {
		IUsageObject obj = sub.isPresent() ? sub.get() : object;
		obj.getUsage().ifPresent(usage -> {
			String id = String.valueOf(object.getId());
			if (sub.isPresent()) {
				SubObjectType type = sub.get().getObjectType();
				String colId = sub.get().getUsageId();
				if (colId == null) {
					return;
				}
				// Same key form as result set 4 reads; a sub-object without a type uses the column
				// type.
				id = id + "_" + colId + "_" + (type != null ? type.getType() : SubObjectType.COLUMN.getType());
			}
			// computeIfAbsent keeps the first usage stored under a key.
			USAGES.computeIfAbsent(id, e -> usage);
			SQLObject so;
			// Databases are looked up in the database list, and everything else in objectMap.
			if (object.ofType(SQLObjectType.DATABASE)) {
				so = databases.stream().filter(f -> f.getId() == object.getId()).findFirst().orElse(null);
			} else {
				so = objectMap.get(object.getId());
			}

			// When the caller holds a different instance than the catalog's, the usage is copied
			// onto the catalog's instance.
			if (!sub.isPresent() && so != object && so != null) {
				so.setUsage(usage);
			}
			// Saved after every recorded usage.
			config.save();
		});
	}

	/**
	 * Null until the first metadata result set has been read.
	 */
	@Override
	public String getSchema() {
		return defaultSchema;
	}

	/**
	 * Returns the live set, so changes made by callers are visible to this context.
	 */
	public Set<String> getBuiltInTypes() {
		return BUILT_IN_TYPES;
	}
}
