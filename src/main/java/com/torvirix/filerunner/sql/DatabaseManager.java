/*
 * Loads the configured database servers, builds a Swing tree of servers and their databases, and
 * keeps lookups from a database id to its tree node and ServerDatabase. loadDatabasesFromConfig
 * reads the config, closes sessions of the previous load and checks the keypass, then runs
 * generateDatabases on a BackgroundRunner. That method builds a new tree and new maps locally and
 * swaps them into the static fields at the end. Callers that need the data go through isReady,
 * which queues a callback while loading and runs it once loading ends. The class also encrypts or
 * decrypts stored passwords with the static keypass, and all of this state is static, so every
 * instance shares it.
 */
package com.torvirix.filerunner.sql;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.Encrypter;
import com.torvirix.filerunner.view.IStatusUpdater;
import com.torvirix.filerunner.view.database.RunnerServerConfig;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.core.Tuple;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingRunnable;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DatabaseManager {

    /**
     * Server configs from the latest load, which may be null when the config holds none.
     */
    private static List<RunnerServerConfig> serverConfigs = new ArrayList<>();
    /**
     * This and the next two lookups are replaced as a whole at the end of generateDatabases rather
     * than edited in place, except by createDb.
     */
    private static Map<String, ServerDatabase> serverDatabaseLookup = new HashMap<>();
    private static Map<String, Tuple<DefaultMutableTreeNode, DefaultMutableTreeNode>> treeNodeLookup = new HashMap<>();
    private static Map<Database, DefaultMutableTreeNode> databaseNodeLookup = new HashMap<>();
    /**
     * Every ServerDatabase added by addNode, which is cleared only after its sessions are closed
     * at the start of a load.
     */
    private static List<ServerDatabase> serverDatabases = new ArrayList<>();
    /**
     * One entry per enabled server config from the latest generation; encrypt(false) takes the
     * current configs from here.
     */
    private static List<DatabaseFromConfig> databases = new ArrayList<>();
    /**
     * Callbacks queued by isReady during a load; the lock on this deque also guards the reads and
     * writes of isRunning that decide whether to queue.
     */
    private final static Deque<Runnable> waiters = new ArrayDeque<>();
    private static DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
    private static String lastErrorMessage = "";
    /**
     * Starts true, so isReady reports not ready until the first load finishes.
     */
    private static volatile boolean isRunning = true;
    private static char[] keypass = null;

    private final Map<String, IDatabaseContextOperator> dbMap;
    private final IStatusUpdater statusUpdater;

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseManager.class);

    @Inject
    public DatabaseManager(final Map<String, IDatabaseContextOperator> dbMap, final IStatusUpdater statusUpdater) {
        this.dbMap = dbMap;
        this.statusUpdater = statusUpdater;
        LOGGER.debug("Created db manager");
        // Each bound provider operator is initiated once, when the singleton is built.
        init(dbMap);
    }

    private void init(final Map<String, IDatabaseContextOperator> dbMap) {
        for (final IDatabaseContextOperator operator : dbMap.values()) {
            operator.initiate();
        }
    }

    public void loadDatabasesFromConfig(final ThrowingConsumer<Exception> onError) {

        // Set first so that isReady calls made during this load queue their callbacks.
        isRunning = true;
        serverConfigs = getConfig().getDatabases();
        keypass = getConfig().getKeypass();

        serverDatabases.forEach(s -> s.getDb().closeAllSessions());
        serverDatabases.clear();

        try {
            checkEncryption();
        } catch (Exception e1) {
            isRunning = false;
            // The error path marks loading as finished before it hands the failure to onError.
            onError.accept(e1);
            return;
        }

        // With no server configs nothing is regenerated, and the tree and lookups from any earlier
        // load stay in place.
        if (serverConfigs != null) {
            // Generation runs off the calling thread; any exception it throws resets isRunning and
            // is passed to onError.
            new BackgroundRunner(
                    (ThrowingRunnable) () -> {
                        generateDatabases(serverConfigs);
                    }, e -> {
                isRunning = false;
                onError.accept((Exception) e);
            }).execute();
        } else {
            isRunning = false;
        }
    }

    /**
     * The keys come from the MapBinder in DatabaseModule, for example "MSSQL" or "SQLITE"; the
     * caller gets an unmodifiable copy.
     */
    public List<String> getSupportedProviders() {
        return Collections.unmodifiableList(new ArrayList<>(dbMap.keySet()));
    }

    /**
     * Throws only when the data is encrypted, server configs exist and the keypass is null or
     * empty; otherwise it does nothing.
     */
    private static void checkEncryption() throws Exception {
        if (!getConfig().isEncryptedData() || serverConfigs == null) {

        } else if (keypass == null || keypass.length == 0) {
            throw new Exception("No keypass");
        }
    }

    private static Config getConfig() {
        return ConfigHandler.getConfig();
    }

    /**
     * Requires keypass to be set, because Arrays.fill on a null array throws.
     */
    public static void decrypt() {
        final Config config = ConfigHandler.getConfig();
        // The stored list is read, as it holds the encrypted passwords even when they were
        // encrypted in this session.
        config.setDatabases(config.getDatabases().stream().map(serverConfig -> {
            final RunnerServerConfig db = new RunnerServerConfig(serverConfig);
            try {
                db.setPassword(Encrypter.decrypt(serverConfig.getPassword(), keypass));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return db;
        }).collect(Collectors.toList()));
        config.setEncryptedData(false);
        config.setKeypass(null);
        // The array is overwritten before the reference is dropped, so the characters do not stay
        // in that array.
        Arrays.fill(keypass, '\0');
        keypass = null;
        ConfigHandler.saveAndIgnoreErrors();
    }

    /**
     * When encryptFromConfig is false, the list is built from the configs of the loaded servers
     * plus the stored disabled ones; when it is true, the stored list is encrypted as it is.
     */
    public static void encrypt(final boolean encryptFromConfig) {
        final Config config = ConfigHandler.getConfig();
        keypass = config.getKeypass();
        if (!encryptFromConfig) {
            final List<RunnerServerConfig> stored = config.getDatabases();
            // Disabled servers are never in databases because generateDatabases skips them, so
            // they come from the stored list. For example, stored enabled A and disabled B give
            // the list [A, B].
            config.setDatabases(Stream.concat(databases.stream().map(DatabaseFromConfig::getConfig),
                    stored == null ? Stream.<RunnerServerConfig>empty()
                            : stored.stream().filter(storedConfig -> !storedConfig.isEnabled()))
                    .map(serverConfig -> {
                final RunnerServerConfig db = new RunnerServerConfig(serverConfig);
                try {
                    // Empty passwords are kept as they are instead of being encrypted.
                    db.setPassword(serverConfig.getPassword().length() > 0 ? Encrypter
                            .encrypt(keypass, serverConfig.getPassword()) : serverConfig.getPassword());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return db;
            }).collect(Collectors.toList()));
        } else {
            config.setDatabases(config.getDatabases().stream().map(serverConfig -> {
                final RunnerServerConfig db = new RunnerServerConfig(serverConfig);
                try {
                    db.setPassword(serverConfig.getPassword().length() > 0 ? Encrypter
                            .encrypt(keypass, serverConfig.getPassword()) : serverConfig.getPassword());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return db;
            }).collect(Collectors.toList()));
        }
        keypass = config.getKeypass();
        config.setEncryptedData(true);
        ConfigHandler.saveAndIgnoreErrors();
    }

    public boolean isValid(final DatabaseServerConfig config) {
        // The provider must be one of the bound keys, because an unknown key gives null from the
        // map.
        return dbMap.get(config.getDatabaseProvider()).isValid(config);
    }

    private void generateDatabases(final List<RunnerServerConfig> servers) throws Exception {
        LOGGER.info("Starting regenerating tables");
        // StringBuffer is used because the parallel workers below append to it without LOCK.
        final StringBuffer message = new StringBuffer();
        final List<DatabaseFromConfig> dbs = new ArrayList<>();
        for (RunnerServerConfig serverConfig : servers) {
            if (serverConfig.isEnabled()) {
                dbs.add(generateServer(serverConfig));
            }
        }

        databases = dbs;

        // The tree is built here so that getRoot keeps returning the old tree until this one is
        // complete.
        final DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode("Servers");

        // LOCK serialises the parallel workers on the tree nodes, the local maps, the shared
        // serverDatabases list and the status updater.
        final Object LOCK = new Object();
        final Map<String, ServerDatabase> serverDatabaseLookup = new HashMap<>();
        final Map<String, Tuple<DefaultMutableTreeNode, DefaultMutableTreeNode>> treeNodeLookup = new HashMap<>();
        final Map<Database, DefaultMutableTreeNode> databaseNodeLookup = new HashMap<>();

        // Servers are queried concurrently, so the order of server nodes under the root follows
        // completion and may differ from the config order.
        databases.parallelStream().forEach(databaseFromConfig -> {
            final Database db = databaseFromConfig.getDb();
            final DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(db);
            synchronized (LOCK) {
                treeRoot.add(newChild);
                databaseNodeLookup.put(db, newChild);
            }
            try {
                synchronized (LOCK) {
                    statusUpdater.addMessage("Loading server: " + db.getLabel(),
                            getClass().getName(), 60000);
                }
                // A failure here is caught below, so that server keeps an empty node while the
                // other servers carry on.
                final List<String> names = db.getDatabases();
                // Case-insensitive, so "alpha", "Beta", "gamma" keep that order instead of putting
                // "Beta" first.
                Collections.sort(names, String.CASE_INSENSITIVE_ORDER);


                for (final String database : names) {
                    final ServerDatabase serverDb = new ServerDatabase(databaseFromConfig,
                            database);
                    synchronized (LOCK) {
                        addNode(newChild, serverDb, serverDatabaseLookup, treeNodeLookup);
                    }
                }
            } catch (Exception e) {
                // SQLExceptions are logged only at debug level, but every failure still goes into
                // the error message and the status.
                if (!(e instanceof SQLException)) {
                    LOGGER.error("Couldn't load database", e);
                } else {
                    LOGGER.debug("Couldn't load database", e);
                }
                message.append("Server:").append(db.getServer())
                        .append(", error:").append(e.getMessage()).append("\n");
                synchronized (LOCK) {
                    statusUpdater.addMessage("Failed loading " + db.getLabel() + " due to " + e.getMessage(), getClass().getName());
                }
            }
        });

        // Published only after forEach returns, when all workers have finished.
        DatabaseManager.serverDatabaseLookup = serverDatabaseLookup;
        DatabaseManager.treeNodeLookup = treeNodeLookup;
        DatabaseManager.databaseNodeLookup = databaseNodeLookup;
        DatabaseManager.treeRoot = treeRoot;

        LOGGER.info("Finished regenerating");

        lastErrorMessage = message.toString();

        // Cleared under the waiters lock so that isReady either queues before the drain or sees
        // the load as finished.
        synchronized (waiters) {
            isRunning = false;
        }
        try {
            while (true) {
                final Runnable waiter;
                synchronized (waiters) {
                    waiter = waiters.pop();
                }
                // Each callback runs outside the lock, so it may call isReady itself without
                // blocking.
                waiter.run();
            }
        } catch (Exception e) {
            // pop throws once all waiters have been run
        } finally {
            // Runs even if a callback throws, removing the status message added under this class
            // name.
            statusUpdater.removeMessage(getClass().getName());
        }
    }

    /**
     * Attaches the database node under its server node and records the pair (database node, server
     * node) under the database id.
     */
    private static void addNode(DefaultMutableTreeNode newChild, ServerDatabase serverDb, Map<String, ServerDatabase> serverDatabaseLookup, Map<String, Tuple<DefaultMutableTreeNode, DefaultMutableTreeNode>> treeNodeLookup) {
        final DefaultMutableTreeNode databaseChild = new DefaultMutableTreeNode(serverDb);
        newChild.add(databaseChild);
        serverDatabases.add(serverDb);
        treeNodeLookup.put(serverDb.getId(), new Tuple<>(databaseChild, newChild));
        serverDatabaseLookup.put(serverDb.getId(), serverDb);
    }

    /**
     * With encrypted config data, a copy of the config that holds the decrypted password;
     * otherwise the config itself. A decryption failure is rethrown unchecked.
     */
    public static DatabaseServerConfig decrypted(final DatabaseServerConfig db) {
        if (!getConfig().isEncryptedData()) {
            return db;
        }
        // The cast requires the caller to pass a RunnerServerConfig.
        final RunnerServerConfig config = new RunnerServerConfig((RunnerServerConfig) db);
        try {
            config.setPassword(Encrypter.decrypt(db.getPassword(), keypass));
        } catch (Exception e) {
            throw new RuntimeException("Couldn't decode key", e);
        }
        return config;
    }

    public DatabaseFromConfig generateServer(final RunnerServerConfig db) throws Exception {
        // The operator bound to the config's provider creates the Database, which is paired with
        // the config it came from.
        return new DatabaseFromConfig(dbMap.get(db.getDatabaseProvider()).create(db), db);
    }

    public static DefaultMutableTreeNode getRoot() {
        return treeRoot;
    }

    /**
     * Gives the path from the root to the database node, or null when the id is not in the current
     * lookup.
     */
    public static TreePath findDbTreePath(final String serverId) {
        final Tuple<DefaultMutableTreeNode, DefaultMutableTreeNode> tuple = treeNodeLookup
                .get(serverId);
        if (tuple == null) {
            System.err.println("Should never happen");
            return null;
        }
        return new TreePath(tuple.first().getPath());
    }

    public static DefaultMutableTreeNode findNode(final String serverId) {
        final Tuple<DefaultMutableTreeNode, DefaultMutableTreeNode> tuple = treeNodeLookup
                .get(serverId);
        if (tuple == null) {
            System.err.println("Should never happen");
            return null;
        }
        return tuple.first();
    }

    public static ServerDatabase findDb(final String serverId) {
        return serverDatabaseLookup.get(serverId);
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * When not loading, it returns true and runs neither callback. Otherwise it runs
     * notReadyCallback at once on the caller's thread and queues callback to run when
     * generateDatabases ends.
     */
    public static boolean isReady(final Runnable callback, final Runnable notReadyCallback) {
        synchronized (waiters) {
            if (!isRunning) {
                return true;
            }
            notReadyCallback.run();
            waiters.add(callback);
            return false;
        }
    }

    public static boolean isReady() {
        return !isRunning;
    }

    public static List<ServerDatabase> getServerDatabases() {
        // Returns the live shared list, not a copy.
        return serverDatabases;
    }

    public static char[] getKeypass() {
        return keypass;
    }

    /**
     * Adds a node for a new database under the existing node of its server and returns it, or
     * returns null when that server is not in the current tree or not in databases.
     */
    public static ServerDatabase createDb(final ServerDatabase serverDatabase) {
        final DefaultMutableTreeNode node = databaseNodeLookup.get(serverDatabase.getDb());
        if (node != null) {
            for (final DatabaseFromConfig databaseFromConfig : databases) {
                if (databaseFromConfig.getDb().equals(serverDatabase.getDb())) {
                    final ServerDatabase serverDb = new ServerDatabase(databaseFromConfig,
                            serverDatabase.getDatabase());
                    addNode(node, serverDb, serverDatabaseLookup, treeNodeLookup);
                    return serverDb;
                }
            }
        }
        return null;
    }

}
