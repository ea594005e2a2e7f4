package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.database.DatabaseCleaner;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans the packaged Derby database and the user preferences file back to their
 * first-use state.
 *
 *   (no args)       - clear user and library data from the database AND reset the preferences
 *   --userDbRecord  - clear just the USER_DATA table
 *   --userPrefs     - reset just the preferences (email address and window position)
 *
 * Missing preference keys are treated as already-clean, so the delete is always safe.
 */
public class RestoreDerby {

    private static final Logger LOG = LoggerFactory.getLogger(RestoreDerby.class);

    public static final String ETC_DIR = "." + File.separator + "etc";
    public static final String DB_PATH = ETC_DIR + File.separator + "database" + File.separator + "CFDB";
    public static final String CONF_DIR = ETC_DIR + File.separator + "conf" + File.separator;

    private static String APP_NAME = "clusterfinder";
    private static String APP_SHORT_NAME = "clustfind";

    // Window-position preference keys written by MainWindow. Asserted absent after a
    // reset so the packaged app cannot replay the build machine's window rectangle.
    private static final String[] WINDOW_PREF_KEYS = {
            "com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_X",
            "com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_Y",
            "com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_WIDTH",
            "com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_HEIGTH"
    };

    /**
     * The cleanup flags determine what gets reset.
     */
    public static void main(String[] args) {

        // Every requested reset is attempted even when an earlier one failed;
        // a failure anywhere fails the whole cleanup.
        boolean ok = true;
        // The & operator does not short-circuit, so the preferences reset still runs after a
        // failed database clean.
        if (args.length == 0) {
            // Full reset: clean the database and the preferences
            ok = ok & cleanFullDatabase() & resetPreferences();
        } else {
            // Only the first argument selects the database reset. "--userPrefs" is accepted as
            // either the first or the second of exactly two arguments, and any other flag is
            // ignored, which leaves ok true.
            if (args[0].equals("--userDbRecord")) {
                ok &= cleanUserDatabase();
            }
            if (args[0].equals("--userPrefs") || (args.length == 2 && args[1].equals("--userPrefs"))) {
                ok &= resetPreferences();
            }
        }
        if (!ok) {
            LOG.error("Cleanup FAILED - the packaged database/preferences are not in first-use state");
            System.exit(1);
        }
        LOG.info("Cleanup completed");
    }

    /**
     * Clears the user email and the window position preferences, then verifies the reset.
     */
    private static boolean resetPreferences() {
        LOG.info("Cleaning user-specific preferences");
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                .configure(params.properties()
                        .setFileName(CONF_DIR + "ClusterFinderPrefs.properties"));

        Configuration prefs;
        try {
            prefs = builder.getConfiguration();
        } catch (ConfigurationException ex) {
            LOG.error("Failed to read the preferences file to reset", ex);
            return false;
        }
        // The email key is kept with an empty value. The window keys are removed completely, and
        // clearing a key that is not there does nothing.
        prefs.setProperty("com.solleren.clusterfinder.main.config.ClusterFinderConfiguration.userEmailAddress",
                "");
        // Drop the saved window position as well.
        for (String key : WINDOW_PREF_KEYS) {
            prefs.clearProperty(key);
        }
        try {
            builder.save();
        } catch (ConfigurationException ex) {
            LOG.error("Failed to write reset preferences", ex);
            return false;
        }
        // The file is read back from disk, so this checks what was actually saved and not the
        // in-memory configuration.
        return verifyPreferencesReset();
    }

    /**
     * Re-reads the preferences file and fails if any window position key survived the reset.
     */
    private static boolean verifyPreferencesReset() {
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                .configure(params.properties()
                        .setFileName(CONF_DIR + "ClusterFinderPrefs.properties"));
        try {
            Configuration prefs = builder.getConfiguration();
            for (String key : WINDOW_PREF_KEYS) {
                if (prefs.containsKey(key)) {
                    LOG.error("Preference {} survived the reset; the packaged app would open at the build machine's window position", key);
                    return false;
                }
            }
        } catch (ConfigurationException ex) {
            LOG.error("Failed to re-read preferences to verify the reset", ex);
            return false;
        }
        return true;
    }

    /**
     * Clears user and library data from the database, setting the application back
     * to a clean slate, then shuts Derby down.
     */
    private static boolean cleanFullDatabase() {
        LOG.info("Cleaning database from user-specific data");

        ClusterFinderConfiguration.initialize();
        boolean ok = true;
        try {
            // The home is set before connecting so the relative name "CFDB" resolves to
            // ./etc/database/CFDB. All paths here are relative to the working directory.
            System.setProperty("derby.system.home", ETC_DIR + File.separator + "database");

            DerbyDatabase.connect("CFDB", APP_NAME, APP_SHORT_NAME, false);
            DatabaseCleaner.clearUserAndLibraryData();
            // USER_DATA table
            DerbyDatabase.update("DELETE FROM CLUSTERFINDER.USER_DATA");
        } catch (Exception e) {
            LOG.error("Error cleaning database", e);
            ok = false;
        }

        // Shut down the embedded Derby engine so its file locks are released.
        try {
            java.sql.DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (java.sql.SQLException e) {
            if (e.getErrorCode() == 50000 && "XJ015".equals(e.getSQLState())) {
                LOG.info("Derby shut down normally");
            } else {
                LOG.error("Derby shut down error", e);
            }
        }
        return ok;
    }

    /**
     * Clears the USER_DATA table, then shuts Derby down so its file locks are released.
     */
    private static boolean cleanUserDatabase() {
        LOG.info("Cleaning database from user-specific data");
        ClusterFinderConfiguration.initialize();

        boolean ok = true;
        try {
            System.setProperty("derby.system.home", ETC_DIR + File.separator + "database");

            DerbyDatabase.connect("CFDB", APP_NAME, APP_SHORT_NAME, false);
            // USER_DATA table
            DerbyDatabase.update("DELETE FROM CLUSTERFINDER.USER_DATA");
        } catch (Exception e) {
            LOG.error("Error resetting user data", e);
            ok = false;
        }

        try {
            java.sql.DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (java.sql.SQLException e) {
            if (e.getErrorCode() == 50000 && "XJ015".equals(e.getSQLState())) {
                LOG.info("Derby shut down normally");
            } else {
                LOG.error("Derby shut down error", e);
            }
        }
        return ok;
    }
}
