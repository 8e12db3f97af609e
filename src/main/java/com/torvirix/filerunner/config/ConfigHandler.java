/*
 * Keeps the single process-wide Config in a static field, reads it from settings.json as UTF-8
 * through GsonFactory, and writes it back. load raises a loading flag that getConfig polls, so
 * callers on other threads wait until a load completes. A file that fails to parse or holds
 * nothing is replaced in memory by defaults, configError is set, and the file is copied to a
 * backup before any later save overwrites it. setConfig installs a test config and turns off file
 * writes.
 */
package com.torvirix.filerunner.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.CommandBinding;
import com.torvirix.filerunner.core.GsonFactory;
import com.siggemannen.backgroundrunner.AccumulatedBackgroundRunner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHandler {
    private static final String SETTING_FILE_ENCODING = "UTF-8";
    private static final String SETTING_FILE = "settings.json";


    /**
     * Volatile so a config assigned on the loading thread is seen by threads returning from
     * getConfig.
     */
    private static volatile Config CONFIG = new Config();
    /**
     * Starts true, so getConfig waits until load or setConfig has run at least once.
     */
    private static volatile boolean loading = true;
    private static boolean configError = false;
    private static boolean backupError = false;
    /**
     * Set only by setConfig; while true, save writes nothing.
     */
    private static boolean mock = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigHandler.class);

    private static final Gson GSON_WRITER = GsonFactory.forWriting();

    public static void load() {
        load(SETTING_FILE, SETTING_FILE_ENCODING);
    }

    /**
     * Returns the config in effect afterwards. A missing file, or any other failure apart from a
     * parse error, leaves the previous CONFIG in place without setting the error flags.
     */
    public static Config load(String file, String encoding) {

        loading = true;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), encoding)) {
            CONFIG = GsonFactory.forReading().fromJson(reader, Config.class);
            // Gson yields null for an empty file, which is handled like a broken one.
            if (CONFIG == null) {
                CONFIG = new Config();
                LOGGER.error("Config was null when loaded");
                configError = true;
                try {
                    createBackup();
                } catch (IOException ioe) {
                    backupError = true;
                }
            } else {
                configError = false;
                backupError = false;
            }
        } catch (JsonSyntaxException jsonE) {
            // Broken config, create backup
            configError = true;
            CONFIG = new Config();
            try {
                createBackup();
            } catch (IOException ioe) {
                backupError = true;
            }
        } catch (FileNotFoundException e) {
            // File not created yet
        } catch (Exception ex) {
            LOGGER.error("Couldn't load config file", ex);
        }
        loading = false;
        return CONFIG;
    }

    private static void createBackup() throws IOException, FileNotFoundException {
        // The backup always copies settings.json, whichever file load was given, and replaces any
        // earlier backup of the same name.
        createBackup("backup_" + SETTING_FILE);
    }

    /**
     * Copies the settings file to the given backup file
     */
    private static void createBackup(String name) throws IOException, FileNotFoundException {
        try (OutputStream out = new FileOutputStream(name)) {
            Files.copy(Paths.get(SETTING_FILE), out);
        }
    }

    /**
     * Schedules a save of the config in the background
     */
    public static void saveInBackground() {
        // Failures in a scheduled save are swallowed by saveAndIgnoreErrors.
        AccumulatedBackgroundRunner.schedule("saveSettings", () -> {
            saveAndIgnoreErrors();
        }, 300, TimeUnit.MILLISECONDS);
    }

    public static void saveAndIgnoreErrors() {
        try {
            save();
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so two saves never write the file at once. Each attempt reopens and truncates
     * the file, and a successful write leaves the loop. An IOException triggers another attempt,
     * and the third failure throws.
     */
    public synchronized static void save() throws Exception {
        if (!mock && CONFIG != null) {
            for (int i=0; i < 3; i++) {
                try {
                    try (Writer osw = new OutputStreamWriter(new FileOutputStream(SETTING_FILE), SETTING_FILE_ENCODING);) {
                        GSON_WRITER.toJson(CONFIG, osw);
                        break;
                    }
                } catch (IOException e) {
                    if (i == 2) {
                        throw new Exception("Error while saving config, check backup file");
                    }
                }
            }

        }
    }

    /**
     * Polls every 100 ms while a load runs. An interrupt stops the wait early and returns whatever
     * CONFIG holds at that moment.
     */
    public static Config getConfig() {
        while (loading) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return CONFIG;
    }

    public static boolean isConfigError() {
        return configError;
    }

    public static boolean isBackupError() {
        return backupError;
    }

    /**
     * Gets the keyStroke assigned to the command
     *
     * @param action
     * @param scope
     * @return
     */
    public static KeyStroke getForCommand(FileRunnerAction action, String scope) {
        // Starts from the action's default. A binding for this command whose scope equals the
        // given scope wins at once, with null equal to null. A binding without a scope replaces
        // the default but still loses to a later exact match. Example: bindings (cmd, none, "ctrl
        // A") and (cmd, "editor", "ctrl B") give ctrl B for scope "editor" and ctrl A for
        // "results". Bindings with no key string are skipped.
        KeyStroke k = action.getDefaultKeyStroke();
        for (CommandBinding cb : CONFIG.getBindings()) {
            if (cb.getBinding() == null) {
                continue;
            }
            if (cb.getCommandId().equals(action.id())) {
                if (Objects.equal(scope, cb.getScope())) {
                    return KeyStroke.getKeyStroke(cb.getBinding());
                }
                if (cb.getScope() == null) {
                    k = KeyStroke.getKeyStroke(cb.getBinding());
                }
            }
        }
        return k;
    }

    @VisibleForTesting
    public static void setConfig(Config c) {
        CONFIG = c;
        loading = false;
        mock = true;
    }
}
