/*
 * Holds the application's saved settings: server entries, open and frozen tab contents, tools, key
 * bindings, output format, and a free-form JSON tree of settings addressed by dotted paths. The
 * value readers, setConfigValue and removeConfigValue all split a path on dots: each segment but
 * the last names a nested JSON object, and the last names the leaf. Readers fall back to a caller
 * default when any segment is missing. Writers create missing parent objects. assignDatabaseIds
 * renumbers server entries so each ends with its own nonzero id.
 */
package com.torvirix.filerunner.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvirix.filerunner.core.CommandBinding;
import com.torvirix.filerunner.sql.OutputFormat;
import com.torvirix.filerunner.view.database.RunnerServerConfig;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tools.ExternalTool;
import com.torvirix.filerunner.view.tools.SQLTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class Config {
    /**
     * Dotted paths into subConfig for use with the value methods; for example
     * STICKY_DATABASE_SETTING addresses key "sticky_database" inside object "query".
     */
    public static final String QUERY_PLAN = "query.queryplan";
    public static final String NEWBIE_SETTING = "query.newbiemode";
    public static final String CLEAR_RESULTS_BEFORE_QUERY_SETTING = "query.clear_result_before_exec";
    public static final String STICKY_DATABASE_SETTING = "query.sticky_database";
    public static final String CANCEL_BATCH_EXEC_ON_ERROR_SETTING = "query.cancel_batch_execution_on_error";
    public static final String ENCRYPTION_SETTINGS = "encryption.settings";
    public static final String EDITING_CP_LINE_SETTINGS = "editing.copy_paste_work_on_whole_line_if_empty";

    private List<RunnerServerConfig> databases = new ArrayList<>();
    private String lastDirectory;
    /**
     * Tree of nested JsonObjects keyed by path segment. It may be null through setSubConfig;
     * traversePath then reports every path as absent, and the writers replace it with an empty
     * object.
     */
    private JsonObject subConfig;
    private List<String> lastSelectedDatabases;
    private List<List<String>> lastDatabases;
    private List<TabContent> contents = new ArrayList<>();
    private List<TabContent> frozenContents = new ArrayList<>();
    private int lastContentIndex;
    private List<SQLTool> sqlTools;
    private List<ExternalTool> externalTools;
    // TODO: Encrypt
    private boolean encryptedData;
    private transient char[] keypass;
    private List<CommandBinding> bindings;
    private OutputFormat outputFormat;

    /**
     * A new Config starts with empty strings and lists rather than nulls, an empty settings tree
     * and TABLE output.
     */
    public Config() {
        lastDirectory = "";
        setSubConfig(new JsonObject());
        lastSelectedDatabases = new ArrayList<>();
        lastDatabases = new ArrayList<>();
        sqlTools = new ArrayList<>();
        externalTools = new ArrayList<>();
        bindings = new ArrayList<>();
        outputFormat = OutputFormat.TABLE;
    }

    public void setDatabases(List<RunnerServerConfig> databases) {
        this.databases = databases;
    }

    public List<RunnerServerConfig> getDatabases() {
        return databases;
    }

    public String getLastDirectory() {
        return lastDirectory;
    }

    public void setLastDirectory(String lastDirectory) {
        this.lastDirectory = lastDirectory;
    }



    public JsonObject getSubConfig() {
        return subConfig;
    }

    public void setSubConfig(JsonObject subConfig) {
        this.subConfig = subConfig;
    }

    public List<TabContent> getContents() {
        return contents;
    }

    public void setContents(List<TabContent> contents) {
        this.contents = contents;
    }

    /**
     * An absent setting reads as false here; use the two-argument form for another default.
     */
    public Boolean getBooleanConfigValue(String path) {
        return getBooleanConfigValue(path, false);
    }

    /**
     * An empty or null path throws, while a missing key or missing parent object yields
     * defaultValue. A present value goes through Gson's conversion, so a stored string "true"
     * reads as true and any other string as false.
     */
    public Boolean getBooleanConfigValue(String path, Boolean defaultValue) {
        validatePath(path);
        JsonElement setting = traversePath(path);
        if (setting != null) {
            return setting.getAsBoolean();
        }
        return defaultValue;
    }

    public String getStringConfigValue(String path, String defaultValue) {
        validatePath(path);
        JsonElement setting = traversePath(path);
        if (setting != null) {
            return setting.getAsString();
        }
        return defaultValue;
    }


    public Number getNumberConfigValue(String path, Number defaultValue) {
        validatePath(path);
        JsonElement setting = traversePath(path);
        if (setting != null) {
            return setting.getAsNumber();
        }
        return defaultValue;
    }

    /**
     * Returns a new list on each call, empty when the path is absent; a present value must be a
     * JSON array whose elements convert to strings.
     */
    public List<String> getListValues(String path) {
        JsonElement setting = traversePath(path);
        if (setting != null) {
            List<String> list = new ArrayList<>();
            for (JsonElement val : setting.getAsJsonArray()) {
                list.add(val.getAsString());
            }
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * Only null and "" are rejected; a path such as "a..b" passes and splits into an empty middle
     * segment.
     */
    private void validatePath(String path) {
        if (path == null || path.length() == 0) {
            throw new RuntimeException("Path cannot be null or empty");
        }
    }

    /**
     * Walks the parents without creating them and returns quietly when one is missing, so removing
     * an absent setting is a no-op. A parent that exists but is not a JSON object fails the cast
     * inside getAsJsonObject.
     */
    public void removeConfigValue(String path) {
        validatePath(path);
        if (subConfig == null) {
            subConfig = new JsonObject();
        }
        // split takes a regex, hence the escaped dot: "query.queryplan" becomes ["query",
        // "queryplan"].
        String[] paths = path.split("\\.");
        JsonObject currentTree = subConfig;
        for (int i = 0; i < paths.length - 1; i++) {
            JsonObject subTree = currentTree.getAsJsonObject(paths[i]);
            if (subTree == null) {
                return;
            }
            currentTree = subTree;
        }
        currentTree.remove(paths[paths.length - 1]);
    }

    /**
     * Stores the strings as a JSON array, the shape getListValues reads back.
     */
    public void setConfigStringValues(String path, List<String> stringValues) {
        JsonArray arr = new JsonArray();
        for (String s : stringValues) {
            arr.add(s);
        }
        setConfigValue(path, arr);
    }

    /**
     * Missing parents are created on the way down, so on an empty tree
     * setConfigValue("query.newbiemode", true) produces {"query":{"newbiemode":true}}. An existing
     * leaf is overwritten. Parents are added before the value type is checked, so a rejected value
     * can still leave new empty parents in the tree.
     */
    public void setConfigValue(String path, Object value) {
        validatePath(path);
        if (subConfig == null) {
            subConfig = new JsonObject();
        }
        JsonObject currentTree = subConfig;
        String[] paths = path.split("\\.");
        for (int i = 0; i < paths.length - 1; i++) {
            JsonObject subTree = currentTree.getAsJsonObject(paths[i]);
            if (subTree == null) {
                subTree = new JsonObject();
                currentTree.add(paths[i], subTree);
            }
            currentTree = subTree;
        }

        // Only Boolean, String, Number, Character and JsonElement values are accepted; anything
        // else, including null, throws.
        if (value instanceof Boolean) {
            currentTree.addProperty(paths[paths.length - 1], (Boolean) value);
        } else if (value instanceof String) {
            currentTree.addProperty(paths[paths.length - 1], (String) value);
        } else if (value instanceof Number) {
            currentTree.addProperty(paths[paths.length - 1], (Number) value);
        } else if (value instanceof Character) {
            currentTree.addProperty(paths[paths.length - 1], (Character) value);
        } else if (value instanceof JsonElement) {
            currentTree.add(paths[paths.length - 1], (JsonElement) value);
        } else {
            throw new RuntimeException("Incompatible value for JSON:" + value);
        }

    }

    /**
     * Returns the leaf element, or null when the tree or any segment is missing. A JSON null
     * stored in the file comes back as a JsonNull element, not as null, so callers do not fall
     * back to their default for it.
     */
    private JsonElement traversePath(String path) {
        JsonObject mainSetting = getSubConfig();
        if (mainSetting == null) {
            return null;
        }
        JsonObject subSetting = null;
        String[] paths = path.split("\\.");
        for (int i = 0; i < paths.length - 1; i++) {
            subSetting = mainSetting.getAsJsonObject(paths[i]);
            if (subSetting == null) {
                return null;
            }
            mainSetting = subSetting;
        }
        return mainSetting.get(paths[paths.length - 1]);
    }


    public List<SQLTool> getSqlTools() {
        return sqlTools;
    }

    public void setSqlTools(List<SQLTool> sqlTools) {
        this.sqlTools = sqlTools;
    }

    public List<ExternalTool> getExternalTools() {
        return externalTools;
    }

    public void setExternalTools(List<ExternalTool> externalTools) {
        this.externalTools = externalTools;
    }

    public List<String> getLastSelectedDatabases() {
        return lastSelectedDatabases;
    }

    public void setLastSelectedDatabases(List<String> lastSelectedDatabases) {
        this.lastSelectedDatabases = lastSelectedDatabases;
    }

    public boolean isEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(boolean encryptedData) {
        this.encryptedData = encryptedData;
    }

    public char[] getKeypass() {
        return keypass;
    }

    public void setKeypass(char[] keypass) {
        this.keypass = keypass;
    }

    public List<CommandBinding> getBindings() {
        return bindings;
    }

    public void setBindings(List<CommandBinding> bindings) {
        this.bindings = bindings;
    }

    public int getLastContentIndex() {
        return lastContentIndex;
    }

    public void setLastContentIndex(int lastContentIndex) {
        this.lastContentIndex = lastContentIndex;
    }

    public List<TabContent> getFrozenContents() {
        return frozenContents;
    }

    public void setFrozenContents(List<TabContent> frozenContents) {
        this.frozenContents = frozenContents;
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    public List<List<String>> getLastDatabases() {
        return lastDatabases;
    }

    public void setLastDatabases(List<List<String>> lastDatabases) {
        this.lastDatabases = lastDatabases;
    }

    /**
     * Finds db servers with a missing or duplicated id and gives them new ids,
     * leaving one config per id untouched.
     */
    public void assignDatabaseIds() {
        // First pass: record the highest id and group entries by id, with id 0 standing for a
        // missing id.
        int maxId = 0;
        Map<Integer, List<RunnerServerConfig>> dups = new HashMap<>();
        for (RunnerServerConfig config : databases) {
            if (config.getId() > maxId) {
                maxId = config.getId();
            }

            dups.computeIfAbsent(config.getId(), f -> new ArrayList<>()).add(config);
        }

        // Second pass, from the last entry to the first. An entry with id 0, or one whose id group
        // still has more than one member, gets maxId + 1 and leaves its group. The first entry in
        // list order of each duplicated id therefore keeps it. Example: ids [3, 5, 3, 0] with
        // maxId 5 become [3, 5, 7, 6].
        for (int i = databases.size() - 1; i >= 0; i--) { // Give new ids from newest to oldest
            RunnerServerConfig config = databases.get(i);
            // Never null, because each entry was grouped under its original id in the first pass
            // and is read here before its own id changes.
            List<RunnerServerConfig> dupes = dups.get(config.getId());

            if (config.getId() == 0 || dupes.size() > 1) {
                maxId++;
                if (config.getId() > 0) {
                    System.out.println("Removing dupe: " + config + "with id: " + config.getId());
                }
                config.setId(maxId);

                // Remove the dupe from the map, leaving the config that will be in use when finished
                for (int j = 0; j < dupes.size(); j++) {
                    RunnerServerConfig theDupe = dupes.get(j);
                    if (theDupe == config) {
                        dupes.remove(j);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unlike the one-argument boolean reader, an absent setting here means true.
     */
    public boolean isStickyServer() {
        return getBooleanConfigValue(Config.STICKY_DATABASE_SETTING, true);
    }
}
