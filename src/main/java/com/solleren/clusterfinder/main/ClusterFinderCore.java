package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.data.enums.DatabaseEvent;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.events.DatabaseChangeEvent;
import com.solleren.clusterfinder.gui.events.DatabaseChangeListener;
import com.solleren.clusterfinder.gui.dialogs.MessageType;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.config.ApplicationPaths;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.FilePreferencesFactory;

import java.io.File;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import umich.ms.datatypes.LCMSData;

/**
 * Application entry point and static core. Wires together the database layer,
 * the application services, and the {@link MainWindow}, and owns the app-wide
 * singletons (event listeners, LC-MS data cache, libraries, the
 * current project).
 */
public class ClusterFinderCore {

    private static Logger logger() {
        return LoggerFactory.getLogger(ClusterFinderCore.class);
    }

    /**
     * Identifiers passed along with the database name when connecting to Derby.
     */
    private static String APP_NAME = "clusterfinder";
    private static String APP_SHORT_NAME = "clustfind";

    public static final String DOCS_URL = "https://docs.example/";

    // Expiry cutoff, formatted "yyyy-MM-dd HH:mm".
    public static final String EXPIRY_DATE = "2027-01-01 23:59";

    // Project
    private static ClusterFinderProject currentProject;
    private static CFBatchProject batchProject;

    // GUI
    private static transient MainWindow mainWindow;

    // DB/storage related constructs
    private static Collection<CompoundLibrary> compoundLibraries;
    private static Collection<StandardLibrary> standardLibraries;
    protected static Set<DatabaseChangeListener> listeners;

    // Admin options
    private static boolean adminMode;

    private static InstanceLock instanceLock;

    // Guards shutdown() against re-entry.
    private static final AtomicBoolean shutdownStarted = new AtomicBoolean(false);

    // Loaded LC-MS data per data file
    private static Map<DataFile, LCMSData> lcmsDataByFile;

    // Flag to suppress events when adding new items
    private static boolean eventsSuppressed;

    // Internal counter
    private static int counter;

    /**
     * Startup order matters: paths are resolved before anything touches disk, the instance lock is
     * taken before logging or data is set up, and the database and data lists are loaded before
     * the caches and the window. If any one-time step fails, the process exits without showing the
     * window.
     */
    public static void main(final String[] args) {

        // On macOS use the screen menu bar and set the application name.
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.name", "ClusterFinder");
        }

        // Resolve on-disk locations before anything else reads or writes data.
        ApplicationPaths paths = ApplicationPaths.resolve();
        // Logs live under the resolved log directory. Set before the first logger (InstanceLock's)
        // starts the logging backend, which reads it once.
        System.setProperty("clusterfinder.log.dir", paths.logDir().toString());

        // Prevent multiple instances touching the same on-disk state.
        instanceLock = acquireInstanceLock(paths.lockFile().toFile());

        // Initialize logging after we know we will continue starting the app.
        // Removing the JUL root handlers before installing the bridge keeps java.util.logging
        // records from being printed twice, once by JUL and once through SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        logger().info("Paths resolved: {}", paths);
        paths.seedIfNeeded();

        // Route preferences to a file-based backing store instead of the OS default.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
        System.setProperty("com.solleren.clusterfinder.main.config.FilePreferencesFactory.file",
                paths.prefsFile().toString());

        // Initialize splash screen
        final SplashScreen splash = new SplashScreen(paths.iconDir().resolve("splash.gif").toString());
        splash.setStatus("Starting " + BuildInfo.APPLICATION.getName() + " version " + BuildInfo.VERSION);

        // putLcmsData checks this null value, so nothing is cached until a project is opened.
        currentProject = null;

        // Load configuration
        ClusterFinderConfiguration.initialize();

        // Initialize derby
        splash.setStatus("Initializing database ...");
        logger().info("Initializing database ...");
        // initDatabase exits the JVM with status -2 on any failure, so the later steps can assume
        // the database is connected.
        initDatabase(splash, paths.databaseDir().toString());

        // Initialize the chemical modification data lists
        loadDataLists(splash);

        // Reload the data caches after the data lists
        DataCache.reloadAll();

        // The map is created only here, so the LC-MS accessors throw a NullPointerException if
        // they are called before main reaches this line.
        lcmsDataByFile = new ConcurrentHashMap<>();

        // Initialize GUI
        splash.setStatus("Loading user interface ...");
        logger().info("Loading user interface ...");
        // Only the exact first argument "--ADM" turns on admin mode; any later arguments are
        // ignored.
        adminMode = args.length > 0 && args[0].equals("--ADM");

        // event listeners
        listeners = ConcurrentHashMap.newKeySet();

        // The dock warning needs no hiding: docking-frames 1.1.1 has no core warning.

        // Build and show the main window.
        mainWindow = createMainWindow(splash, new AppContext(paths));

        splash.close();
        logger().info("Application started successfully");
    }

    public static void showErrorDialog(String title, String message) {
        new TaskError(title, message, MessageType.ERROR, null);
    }

    public static void showException(String title, Throwable message) {
        new TaskError(title, message, null);
    }

    public static void showLog() {
        MainWindow.showLog();
    }

    public static void hideLog() {
        MainWindow.hideLog();
    }

    public static ClusterFinderProject getCurrentProject() {
        return currentProject;
    }

    /**
     * The last path element becomes the Derby database name and its parent becomes
     * derby.system.home. For example, /data/db/CFDB gives the home /data/db and the name CFDB. A
     * bare relative name still has a parent because the path is made absolute first.
     */
    private static void initDatabase(final SplashScreen splash, final String derbyDir) {
        try {
            Path base = Path.of(derbyDir).toAbsolutePath();
            // Point Derby's system home at the parent directory so the database
            // name resolves relative to it.
            System.setProperty("derby.system.home", base.getParent().toString());
            DerbyDatabase.connect(base.getFileName().toString(), APP_NAME, APP_SHORT_NAME, false);
            splash.setStatus("Started database");
        } catch (Exception e) {
            logger().error("Failed to initialize database, exiting as database has to be present.", e);
            System.exit(-2);
        }
    }

    private static void loadDataLists(final SplashScreen splash) {
        try {
            ChemicalModificationCache.populateDataLists();
            splash.setStatus("Loaded chemical modifications");
        } catch (Exception e) {
            logger().error("Failed to populate chemical modifications data", e);
        }
    }

    public static MainWindow getMainWindow() {
        return mainWindow;
    }

    public static MainWindow getMainFrame() {
        return mainWindow;
    }

    public static ClusterFinderProject getProject() {
        return currentProject;
    }

    public static ClusterFinderProject getActiveProject() {
        return currentProject;
    }

    public static void setCurrentProject(ClusterFinderProject p) {
        currentProject = p;
    }

    /**
     * Steps run in a fixed order: database, Derby engine, preferences, lock. Each step has its own
     * catch so one failure does not skip the rest, and the finally block always exits with status
     * 0.
     */
    public static void shutdown() {
        // Re-entry guard: only the first call shuts down.
        if (!shutdownStarted.compareAndSet(false, true)) {
            return;
        }
        try {
            // Disconnect any lingering database connections first
            try {
                DerbyDatabase.disconnect();
            } catch (Exception e) {
                logger().warn("Error closing lingering DB connections", e);
            }
            // Shut down the embedded Derby engine
            try {
                // This call never returns a connection. The embedded engine always answers a
                // whole-system shutdown by throwing an SQLException, so the catch is the normal
                // path.
                java.sql.DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } catch (java.sql.SQLException e) {
                // The engine signals a normal shutdown with SQLState XJ015 / error 50000
                if (e.getErrorCode() == 50000 && "XJ015".equals(e.getSQLState())) {
                    logger().info("Derby shut down normally");
                } else {
                    logger().error("Derby shut down error", e);
                }
            }
            // Persist window preferences
            try {
                if (ClusterFinderCore.getMainWindow() != null) {
                    ClusterFinderCore.getMainWindow().savePreferences();
                    logger().debug("Preferences saved successfully during shutdown");
                }
            } catch (Exception e) {
                logger().error("Error saving preferences during shutdown", e);
            }
            // Release the single-instance lock
            try {
                // instanceLock is set only by main, so this throws if main did not run. The catch
                // logs that and moves on to the exit.
                instanceLock.release();
                logger().debug("Instance lock released successfully during shutdown");
            } catch (Exception e) {
                logger().error("Error releasing instance lock during shutdown", e);
            }
        } finally {
            logger().debug("Shutdown complete, exiting application");
            System.exit(0);
        }
    }

    public static Map<DataFile, LCMSData> getLcmsDataMap() {
        return lcmsDataByFile;
    }

    public static LCMSData getLcmsData(DataFile dataFile) {
        return lcmsDataByFile.get(dataFile);
    }

    public static void removeLcmsData(DataFile dataFile) {
        lcmsDataByFile.remove(dataFile);
    }

    /**
     * Puts made while no project is open are dropped silently, and callers get no sign of it.
     */
    public static void putLcmsData(DataFile dataFile, LCMSData data) {
        // Only cache while a project is open
        if (currentProject == null) {
            return;
        }
        lcmsDataByFile.put(dataFile, data);
    }

    /**
     * Both library collections are TreeSets, so their elements must be Comparable and
     * equal-comparing entries are stored only once.
     */
    public static Collection<StandardLibrary> getStandardLibraries() {
        if (standardLibraries == null) {
            standardLibraries = new TreeSet<>();
        }
        return standardLibraries;
    }

    public static Collection<CompoundLibrary> getCompoundLibraries() {
        if (compoundLibraries == null) {
            compoundLibraries = new TreeSet<>();
        }
        return compoundLibraries;
    }

    /**
     * This returns null when no library id matches. The filter calls getLibraryId().equals(name),
     * so a library with a null id throws a NullPointerException.
     */
    public static CompoundLibrary findCompoundLibrary(String name) {
        if (compoundLibraries == null) {
            compoundLibraries = new TreeSet<>();
        }
        return compoundLibraries.stream()
                .filter(clib -> clib.getLibraryId().equals(name))
                .findFirst()
                .orElse(null);
    }

    public static void setEventsSuppressed(boolean eventsSuppressed) {
        // Default is FALSE.
        // When events are suppressed (TRUE), database events are not fired
        // to the registered listeners.
        ClusterFinderCore.eventsSuppressed = eventsSuppressed;
    }

    public static void addListener(DatabaseChangeListener l) {
        if (listeners == null) {
            listeners = ConcurrentHashMap.newKeySet();
        }

        listeners.add(l);
    }

    public static void removeListener(DatabaseChangeListener l) {
        if (listeners == null) {
            listeners = ConcurrentHashMap.newKeySet();
        }

        listeners.remove(l);
    }

    public static Set<DatabaseChangeListener> getListeners() {

        if (listeners == null) {
            listeners = ConcurrentHashMap.newKeySet();
        }
        return listeners;
    }

    public static void clearListeners() {
        listeners = ConcurrentHashMap.newKeySet();
    }

    /**
     * The set is replaced with a new one rather than the old one being changed, so references
     * taken earlier from getListeners no longer see updates.
     */
    public static void setListeners(List<DatabaseChangeListener> l) {
        listeners = ConcurrentHashMap.newKeySet();
        listeners.addAll(l);
    }

    /**
     * If no listener set exists yet, one is created and this event is dropped. Events are also
     * dropped, not queued, while suppression is on.
     */
    public static void fireDatabaseEvent(DatabaseEvent event) {
        if (listeners == null) {
            listeners = ConcurrentHashMap.newKeySet();
            return;
        }

        if (!eventsSuppressed) {
            DatabaseChangeEvent ev = new DatabaseChangeEvent(ClusterFinderCore.class, event);
            listeners.stream().forEach(l -> l.databaseChanged(ev));
        }
    }

    public static void setBatchProject(CFBatchProject p) {
        batchProject = p;
    }

    private static InstanceLock acquireInstanceLock(File lockFile) {
        InstanceLock lock = new InstanceLock(lockFile);
        if (!lock.tryAcquire()) {
            String message = lock.getMessage();
            if (message == null) {
                message = "Another instance of the application is already running.";
            }
            logger().error(message);
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                JOptionPane.showMessageDialog(null, message, "Application Already Running", JOptionPane.WARNING_MESSAGE);
            } catch (Exception e) {
                logger().error("Failed to show instance lock error dialog", e);
            }
            System.exit(1);
        }
        return lock;
    }

    /**
     * Builds the main window, restores its preferences, shows it and selects
     * the project setup panel.
     */
    private static MainWindow createMainWindow(SplashScreen splash, AppContext appContext) {
        MainWindow window = new MainWindow(BuildInfo.APPLICATION, splash, appContext);
        window.loadPreferences();
        window.setVisible(true);
        window.selectPanel(CFPanels.IROA_PROJECT_SETUP);
        return window;
    }

    public static int getCounter() {
        return counter;
    }

    public static void setCounter(int counter) {
        ClusterFinderCore.counter = counter;
    }

    public static boolean isAdminMode() {
        return adminMode;
    }

    public static CFBatchProject getBatchProject() {
        return batchProject;
    }

}
