/*
 * Builds and periodically refreshes a code-completion model of one database reached through a
 * generic JDBC connection. The constructor schedules initContext at once and then every five
 * minutes. Each run crawls on a background runner: it detects the product, reads schemas, tables,
 * views and their columns through SchemaCrawler, and replaces the shared databases and objects
 * lists, then marks the context loaded even after a failure. The detected provider then decides
 * how preview queries limit rows and which resource holds the definition query. For the PostgriS
 * provider it also decides which schemas needsSchema treats as reachable without a prefix.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.completion.domain.SQLSubObject;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.sqlserver.ContextUtils;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.core.ListUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import schemacrawler.schema.Catalog;
import schemacrawler.schema.Column;
import schemacrawler.schema.Schema;
import schemacrawler.schema.Table;
import schemacrawler.schema.View;
import schemacrawler.schemacrawler.LimitOptions;
import schemacrawler.schemacrawler.LimitOptionsBuilder;
import schemacrawler.schemacrawler.LoadOptions;
import schemacrawler.schemacrawler.LoadOptionsBuilder;
import schemacrawler.schemacrawler.SchemaCrawlerOptions;
import schemacrawler.schemacrawler.SchemaCrawlerOptionsBuilder;
import schemacrawler.schemacrawler.SchemaInfoLevelBuilder;
import schemacrawler.schemacrawler.exceptions.SchemaCrawlerException;
import schemacrawler.tools.utility.SchemaCrawlerUtility;

@SuppressWarnings("squid:S2141")
public class DatabaseNeutralContext extends ADatabaseContext {

/**
 * Current default schema: the connection's schema, or the user name for the Oracle provider;
 * written by the background crawl and read from other threads.
 */
private volatile String schema;
  /**
   * Upper-cased schema names from the search path plus PG_CATALOG, filled only when the provider
   * is PostgriS and rebuilt on each crawl; needsSchema reads it from other threads.
   */
  @SuppressWarnings("squid:S2885")
  private final Set<String> availableSchemas = Collections.synchronizedSet(new HashSet<>());
  /**
   * Null until the first crawl with a named provider, then the resource text, or an empty string
   * when it could not be read, which disables definition lookups.
   */
  private volatile String definitionQuery = null;

  /**
   * Each constant's name is the prefix of its definition-query resource, so Oracle reads
   * oracle_definition.sql; Unknown has no name and therefore no definition query.
   */
  private enum Provider {
    Oracle("oracle"), Myskul("mysql"), SqlServer("mssql"), PostgriS("postgres"), Db2("db2"), Unknown(null);
    final private String name;

    private Provider(String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }
  }

  private volatile Provider provider;

  static {
    java.util.logging.Logger.getLogger("schemacrawler").setLevel(Level.SEVERE);
  }

  /**
   * Options for definition queries: statements are executed rather than only parsed, uncommitted
   * transactions are rolled back, and the timeout is 240.
   */
  private SQLOptions createOptions() {
    return new SQLOptions.Builder().parseOnly(false).rollbackAllUncommitedTransactions(true).timeout(240).build();
  }

  private SQLOptions options = createOptions();

  public DatabaseNeutralContext(ServerDatabase sd) {
    super(sd);
    // Initial delay 0 and fixed delay 5 minutes, so the first crawl is requested as soon as the
    // context exists.
    this.lastFuture = this.es.scheduleWithFixedDelay(new SQLOperation(this::initContext), 0, 5, TimeUnit.MINUTES);
  }

  @Override
  public String getSelectQuery(SQLObject so, int rowNumber) {

    // Relies on a crawl having set provider. With rowNumber 100, SqlServer gives "SELECT  TOP 100
    // * FROM    <quoted name>", Oracle appends " where rownum <=100", and every other provider,
    // Unknown included, appends " limit 100".
    switch (provider) {
      case Oracle:
        return new StringBuilder("SELECT  * FROM    ").append(so.getContext().getQuotedName(so)).append(" where rownum <=")
        .append(rowNumber).toString();
      case SqlServer:
        return new StringBuilder("SELECT  TOP ").append(rowNumber).append(" * FROM    ").append(so.getContext().getQuotedName(so))
        .toString();
      default:
        return new StringBuilder("SELECT  * FROM    ").append(so.getContext().getQuotedName(so)).append(" limit ").append(rowNumber)
        .toString();
    }
  }

  @Override
  public void initContext() throws Exception {
    // The finally block calls setLoaded whether the crawl succeeds or throws, so the context is
    // marked loaded even when the database cannot be read.
    new BackgroundRunner(() -> {
      try {
        crawlSchema();
      } catch (Exception e) {
        LOGGER.error("Error while crawling context", e);
      } finally {
        setLoaded();
      }
    }).execute();

  }

  @Override
  public void getObjectDefinition(SQLObject object, Consumer<String> definitionConsumer, Consumer<Exception> onError) {

    // A non-empty definition query takes precedence for every object type. Only without one are
    // tables described through ContextUtils, and other types then get neither callback.
    if (definitionQuery != null && definitionQuery.length() > 0) {
      try {
        // %1% becomes the schema name and %2% the object name. Only the first column of the first
        // row is read: a null or empty value goes to onError, and an empty result calls neither
        // consumer.
        runSQL(definitionQuery.replace("%1%", object.getSchemaName()).replace("%2%", object.getName()), (resultSet, index) -> {
          if (resultSet.next()) {
            String def = resultSet.getString(1);

            if (StringUtils.isNotEmpty(def)) {
              definitionConsumer.accept(def);
            } else {
              onError.accept(new RuntimeException(new StringBuilder("Couldn't fetch definition for ").append(object.getFullName()).toString()));
            }
          }
        }, this.options = createOptions());
      } catch (Exception e) {
        onError.accept(e);
      }
    } else if (object.getSQLType() == SQLObjectType.TABLE) {
      definitionConsumer.accept(ContextUtils.getObject(object, this));
      return;
    }
  }

  @Override
  protected IScriptRunner createRunner() throws SQLException {
    return sb.getDb().createRunner(sb.getDatabase(), null);
  }

  private void crawlSchema() throws SQLException, SchemaCrawlerException {
    // Reuses the live runner, or creates one, and crawls over its connection.
    IScriptRunner runner = getOrCreate();

    Connection connection = runner.getConnection();
    String provider = connection.getMetaData().getDatabaseProductName();
    // Taken before the product check so every provider has a default schema; the Oracle branch
    // replaces it with the user name.
    schema = connection.getSchema();
    if (provider == null) {
      this.provider = Provider.Unknown;
    } else {
      String userName = connection.getMetaData().getUserName();

      if (provider.toLowerCase().contains("oracle")) {
        this.provider = Provider.Oracle;
        schema = userName;
      } else if (provider.toLowerCase().contains("postgresql")) {
        this.provider = Provider.PostgriS;
        // Cleared before refilling so schemas dropped from the search path do not linger between
        // crawls; PG_CATALOG is re-added on every PostgriS crawl.
        availableSchemas.clear();
        availableSchemas.add("pg_catalog".toUpperCase());
        try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("SHOW search_path;")) {
          if (rs.next()) {
            // This local string shadows the availableSchemas field, so the set is reached through
            // this below.
            final String availableSchemas = rs.getString(1);
            // split on commas that are not inside double quotes
            final String[] tokens = availableSchemas.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            for (String t : tokens) {
              // Example with user bob and search path "$user", public: the tokens become BOB and
              // PUBLIC. Doubled quotes inside a quoted name are swapped for a temporary marker
              // before the outer quotes are stripped, then restored as one quote, so "my""s"
              // yields MY"S.
              String replace = t.replace("\"$user\"", userName).toUpperCase().replace("\"\"", "\u00a4%&").trim();
              if (replace.startsWith("\"")) {
                replace = replace.substring(1, replace.length() - 1);
              }
              replace = replace.replace("\u00a4%&", "\"");

              this.availableSchemas.add(replace);
            }
          }
        } catch (Exception ex) {
          LOGGER.error("Failed fetching availableSchemas", ex);
        }
      } else if (provider.toLowerCase().contains("mysql")) {
        this.provider = Provider.Myskul;
      } else if (provider.toLowerCase().contains("sql server")) {
        this.provider = Provider.SqlServer;
      } else if (provider.toLowerCase().contains("db2")) {
        this.provider = Provider.Db2;
      } else {
        this.provider = Provider.Unknown;
      }
    }
    // Because readQueryString returns an empty string on failure, the null test means the resource
    // is read only on the first crawl with a named provider, even if that read failed.
    if (this.provider != null && this.provider.getName() != null && definitionQuery == null) {
      this.definitionQuery = readQueryString(new StringBuilder(this.provider.getName()).append("_definition.sql").toString());
    }

    Logger.getLogger("schemacrawler").setLevel(Level.WARNING);

    // For Myskul, only the schema named like the connected database, ignoring case, is crawled;
    // Unknown, PostgriS, Oracle and Db2 accept every schema. Synonyms are included, and the table
    // types cover both underscore and space spellings of the system types.
    final LimitOptions lm = LimitOptionsBuilder.builder().includeAllSynonyms()
        .includeSchemas(
            schemaName -> ((this.provider == Provider.Myskul && sb.getDatabase().equalsIgnoreCase(schemaName))) || ListUtils.in(this.provider,
                Provider.Unknown, Provider.PostgriS, Provider.Oracle, Provider.Db2))
        .tableTypes("TABLE,VIEW,SYSTEM_TABLE,SYSTEM_VIEW,MATERIALIZED VIEW,PARTITIONED TABLE,SYSTEM TABLE,SYSTEM VIEW").toOptions();
    // For Oracle and Db2, SchemaCrawler retrieves no columns or column types; those are read below
    // through JDBC metadata instead.
    final LoadOptions lo = LoadOptionsBuilder.builder()
        .withSchemaInfoLevelBuilder(SchemaInfoLevelBuilder.builder().setRetrieveTableColumns(this.provider != Provider.Oracle && this.provider != Provider.Db2)
            .setRetrieveTables(true).setRetrieveViewInformation(true).setRetrieveColumnDataTypes(this.provider != Provider.Oracle && this.provider != Provider.Db2))
        .toOptions();
    final SchemaCrawlerOptions builder = SchemaCrawlerOptionsBuilder.newSchemaCrawlerOptions().withLimitOptions(lm).withLoadOptions(lo);
    final List<String> dbs = runner.getDatabase().getDatabases();
    List<SQLObject> dbList = new ArrayList<>();
    // A single "(default)" entry stands for no database list and leaves databases empty; otherwise
    // each name becomes a DATABASE object indexed by its position.
    if (!(dbs.size() == 1 && dbs.get(0).equals("(default)"))) {
      for (int i = 0; i < dbs.size(); i++) {
        final SQLObject so = new SQLObject(this, i, dbs.get(i), "DATABASE", SQLObjectType.DATABASE, "", false);
        dbList.add(so);
      }
    }
    // Replaced before the catalog is read, so databases is updated even if the crawl fails
    // afterwards.
    databases = dbList;

    List<SQLObject> schemaList = new ArrayList<>();
    final Catalog catalog = SchemaCrawlerUtility.getCatalog(connection, builder);
    int i = 0;
    List<SQLObject> tableList = new ArrayList<>();
    // i numbers schemas across the whole catalog, while j restarts at zero for each schema's
    // tables and views.
    for (final Schema schema : catalog.getSchemas()) {
      Map<String, SQLTable> map = new HashMap<>();
      schemaList.add(new SQLObject(this, i++, schema.getName(), "SCHEMA", SQLObjectType.SCHEMA, schema.getFullName(), false));
      int j = 0;
      if (this.provider == Provider.Oracle || this.provider == Provider.Db2) {
        // Column rows for objects the crawler did not return as tables or views are skipped.
        Set<String> tables = catalog.getTables(schema).stream().map(l -> l.getName()).collect(Collectors.toSet());
        try (
            ResultSet rs = connection.getMetaData().getColumns(null, schema.getName(), null, null)
        ) {
          String prevTable = "", table = null;
          SQLTable sl = null;
          while (rs.next()) {
            table = rs.getString("TABLE_NAME");

            if (!tables.contains(table)) {
              continue;
            }

            // Rows are grouped by consecutive table name, which relies on JDBC getColumns ordering
            // rows by table name; a new SQLTable starts whenever the name changes.
            if (!prevTable.equals(table)) {
              sl = new SQLTable(null, table);
              map.put(table, sl);
              prevTable = table;
            }
            sl.addColumn(new SQLColumn(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                rs.getInt("ORDINAL_POSITION")));

          }
        } catch (Exception ex) {
          // A failure leaves column details for this schema missing or partial; its tables and
          // views are still listed below.
          LOGGER.error(new StringBuilder("Error while fetching: ").append(schema).toString(), ex);
        }
      }

      for (final Table table : catalog.getTables(schema)) {

        // The system flag comes from the table type, checked in both spellings.
        final boolean systemObject = ListUtils.in(table.getType().getTableType().toUpperCase(), "SYSTEM_TABLE", "SYSTEM VIEW", "SYSTEM TABLE",
            "SYSTEM_VIEW");
        SQLObject vt;
        if (table instanceof View) {
          vt = new SQLObject(this, j++, table.getName(), "VIEW", SQLObjectType.VIEW, schema.getFullName(), systemObject);
        } else {
          vt = new SQLObject(this, j++, table.getName(), "TABLE", SQLObjectType.TABLE, schema.getFullName(), systemObject);
        }

        tableList.add(vt);

        if (this.provider == Provider.Oracle || this.provider == Provider.Db2) {
          SQLTable stable = map.get(table.getName());
          // A table with no matching column rows is listed without columns.
          if (stable != null) {
            for (SQLColumn col : stable.getColumns()) {
              String dataType = col.getType();
              if (dataType != null) {
                // Example: VARCHAR of size 50 becomes VARCHAR(50), and NUMERIC of size 10 and
                // scale 2 becomes NUMERIC(10,2). A size of 0, or any other type, keeps the bare
                // type name.
                switch (dataType) {
                  case "VARCHAR":
                  case "NCHAR":
                  case "CHAR":
                  case "NVARCHAR":
                    if (col.getSize() > 0) {
                      dataType = new StringBuilder(dataType).append("(").append(col.getSize()).append(")").toString();
                    }
                    break;
                  case "DECIMAL":
                  case "NUMERIC":
                    if (col.getSize() > 0) {
                      dataType = new StringBuilder(dataType).append("(").append(col.getSize()).append(",").append(col.getScale()).append(")")
                      .toString();
                    }
                    break;
                  default:

                }
              }
              final SQLSubObject sub = new SQLSubObject(col.getColumnName(), dataType);
              vt.addColumn(sub);
            }
          }
        } else {
          for (final Column column : table.getColumns()) {
            // Other providers take columns straight from the crawl, using the full data type name.
            final SQLSubObject col = new SQLSubObject(column.getName(), column.getColumnDataType().getFullName());
            vt.addColumn(col);
          }
        }
      }

    }
    // Objects are replaced only after every schema has been processed, so readers see the previous
    // list until the crawl completes.
    objects = (tableList);
  }

  @Override
  public boolean needsSchema(SQLObject object) {
    // Only turns a required prefix into none. When a default schema or a search-path set is known,
    // an object needs no prefix if it has no schema, is in the default schema (ignoring case), or
    // is in the upper-cased set. Example: with PUBLIC in the set, an object in schema public
    // returns false.
    boolean needsSchema = super.needsSchema(object);
    if (needsSchema) {
      if ((availableSchemas.size() > 0 || StringUtils.isNotEmpty(schema))
          && (StringUtils.isEmpty(object.getSchemaName()) || (StringUtils.isNotEmpty(schema) && schema.equalsIgnoreCase(object.getSchemaName()))
              || (availableSchemas.size() > 0 && availableSchemas.contains(object.getSchemaName().toUpperCase())))) {
        return false;
      }
    }
    return needsSchema;
  }

  private String readQueryString(String string) {
    try {
      // The name resolves relative to this class's package; any failure, including a missing
      // resource, yields an empty string.
      return FileUtils.streamContents(this.getClass().getResourceAsStream(string), "UTF8");
    } catch (Exception e) {
      return "";
    }
  }

  private IScriptRunner getOrCreate() throws SQLException {
    // A runner that is null or no longer alive is replaced, so each crawl starts with a live
    // runner.
    if (runner == null || !runner.isAlive()) {
      this.runner = createRunner();
    }
    return this.runner;
  }

  @Override
  public String getSchema() {
    return this.schema;
  }

}
