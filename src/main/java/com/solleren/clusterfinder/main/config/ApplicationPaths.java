package com.solleren.clusterfinder.main.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the application's read-only resource directory and writable data directory.
 *
 *   resourceHome  — shipped assets: icons, help, default database, default conf
 *   dataHome      — writable per-user data: database, conf, log, libraries,
 *                   database_exports, lock file
 *
 * resourceHome is taken from (first non-null wins):
 *   cf.home                  — used as-is
 *   jpackage.app-path        — etc/ next to the launcher's parent directory
 *   launch4j.exedir          — etc/ inside that directory
 *   otherwise                — ./etc
 *
 * dataHome depends on the platform:
 *   macOS:   ~/Library/Application Support/IROATech/ClusterFinder/
 *   Linux:   $XDG_DATA_HOME/IROATech/ClusterFinder/  (default: ~/.local/share/...)
 *   other:   same as resourceHome
 *   If user.home is not set, dataHome is resourceHome.
 *
 * Seeding: when dataHome differs from resourceHome, the shipped database and conf
 * directories are copied to dataHome if they are not there yet; otherwise only
 * missing *.layout files are copied into {@link #configDir()}.
 */
public final class ApplicationPaths {

    /**
     * Shared by every instance; used only by the static resolution and seeding helpers, so nothing
     * here depends on a specific ApplicationPaths. Not a static field, so resolve() starts no
     * logging backend before ClusterFinderCore has set the log folder.
     */
    private static Logger logger() {
        return LoggerFactory.getLogger(ApplicationPaths.class);
    }

    /**
     * Joined as one segment with a forward slash; Path.of treats the slash as a separator on macOS
     * and Linux, the only platforms that use it.
     */
    private static final String IROATECH_APP_DIR = "IROATech/ClusterFinder";

    /** Database directory under dataHome. */
    public static final String DATABASE_DIR       = "database/CFDB";

    /** Subdirectory under dataHome for database exports. */
    public static final String DATABASE_EXPORT_DIR = "database_exports";

    /** Config subdirectory name under both resourceHome and dataHome. */
    public static final String CONFIG_DIR         = "conf";

    /** Log, libraries, and lock file live only under dataHome. */
    public static final String LOG_DIR       = "log";

    /** Icon and help directories live only under resourceHome. */
    public static final String ICON_DIR      = "icons";

    public static final String LIBRARY_DIR      = "libraries";
    public static final String HELP_DIR         = "help/ClusterFinder";
    public static final String LOCK_FILE        = "cf.lock";

    private final Path resourceHome;
    private final Path dataHome;

    /** Creates paths from explicit directories; {@link #resolve()} derives them from the environment. */
    public ApplicationPaths(Path resourceHome, Path dataHome) {
        this.resourceHome = Objects.requireNonNull(resourceHome, "resourceHome must not be null");
        this.dataHome     = Objects.requireNonNull(dataHome,     "dataHome must not be null");
    }

    /**
     * Resolves resourceHome and dataHome from live system properties and environment.
     */
    public static ApplicationPaths resolve() {
        // os.name defaults to the empty string so resolveDataHome can lower-case it without a null
        // check; an empty name falls through to the "other platforms" branch.
        return resolve(
            System.getProperty("os.name", ""),
            System.getProperty("user.home"),
            System.getProperty("cf.home"),
            System.getProperty("jpackage.app-path"),
            System.getProperty("launch4j.exedir"),
            System.getenv("XDG_DATA_HOME"));
    }

    /**
     * Resolution from explicit inputs instead of live properties and environment.
     */
    static ApplicationPaths resolve(String osName, String userHome,
                                    String cfHome, String appPath,
                                    String exeDir, String xdgDataHome) {
        // resourceHome must be resolved first: dataHome falls back to it when user.home is missing
        // or the platform is neither macOS nor Linux.
        Path resourceHome = resolveResourceHome(cfHome, appPath, exeDir);
        Path dataHome     = resolveDataHome(osName, userHome, resourceHome, xdgDataHome);
        return new ApplicationPaths(resourceHome, dataHome);
    }

    private static Path resolveResourceHome(String cfHome, String appPath, String exeDir) {
        // 1. cf.home = explicit override
        if (cfHome != null) {
            // Taken verbatim, even if empty or relative; no etc/ is appended, unlike the
            // launcher-based cases.
            return Path.of(cfHome);
        }

        // 2. jpackage.app-path: etc/ under the launcher's parent directory
        if (appPath != null) {
            // A bare launcher name such as "app" has no parent, so the "." fallback yields ./etc,
            // which equals the default and makes configDir() switch to dev mode.
            String parent = new File(appPath).getParent();
            if (parent == null) {
                parent = ".";
            }
            return Path.of(parent, "etc");
        }

        // 3. launch4j.exedir: etc/ under the exe directory
        if (exeDir != null) {
            return Path.of(exeDir, "etc");
        }

        // 4. Default: ./etc
        return Path.of(".", "etc");
    }

    private static Path resolveDataHome(String osName, String userHome,
                                         Path resourceHome, String xdgDataHome) {
        // Checked before the OS test so no platform branch ever builds a path from a null home
        // directory.
        if (userHome == null) {
            logger().warn("user.home system property is null; using resourceHome for dataHome");
            return resourceHome;
        }
        // Locale.ROOT keeps the match stable under locales with unusual case rules, e.g. Turkish
        // dotless i in "linux".
        String os = osName.toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return Path.of(userHome, "Library", "Application Support", IROATECH_APP_DIR);
        } else if (os.contains("nux") || os.contains("nix")) {
            // An empty XDG_DATA_HOME is treated as unset, so "/home/u" gives
            // "/home/u/.local/share/IROATech/ClusterFinder".
            String xdg = (xdgDataHome != null && !xdgDataHome.isEmpty())
                         ? xdgDataHome : userHome + "/.local/share";
            return Path.of(xdg, IROATECH_APP_DIR);
        } else {
            // Other platforms (e.g. Windows): data lives in resourceHome
            return resourceHome;
        }
    }

    // ── Path accessors ──────────────────────────────────────────────────────

    /** Root directory for shipped assets (icons, help, default database/conf). */
    public Path resourceHome() { return resourceHome; }

    /** Root directory for per-user writable data (database, prefs, log, libraries, lock). */
    public Path dataHome() { return dataHome; }

    /** Database location under dataHome. */
    public Path databaseDir() { return dataHome.resolve(DATABASE_DIR); }

    /** Directory for database export files. */
    public Path databaseExportDir() { return dataHome.resolve(DATABASE_EXPORT_DIR); }

    /** Log directory — next to writable data. */
    public Path logDir() { return dataHome.resolve(LOG_DIR); }

    /** User libraries directory — next to writable data. */
    public Path libraryDir() { return dataHome.resolve(LIBRARY_DIR); }

    /** Lock file path — next to writable data. */
    public Path lockFile() { return dataHome.resolve(LOCK_FILE); }

    /** Icon directory — next to read-only assets. */
    public Path iconDir() { return resourceHome.resolve(ICON_DIR); }

    /** Help directory — next to read-only assets. */
    public Path helpDir() { return resourceHome.resolve(HELP_DIR); }

    /**
     * Config directory where *.layout files and other config files live.
     *
     *   resourceHome is ./etc:  configDir = ./target/etc/conf
     *   otherwise:              configDir = dataHome/conf
     */
    public Path configDir() {
        // Compared with Path.equals, not by resolving to an absolute path: only the exact relative
        // value ./etc triggers dev mode, so an absolute path to the same directory goes to
        // dataHome/conf instead.
        if (resourceHome.equals(Path.of(".", "etc"))) {
            // Dev mode — conf files come from the build output location
            return Path.of(".", "target", "etc", "conf");
        }
        return dataHome.resolve(CONFIG_DIR);
    }

    /**
     * Path of the ClusterFinderPrefs.properties file.
     */
    public Path prefsFile() {
        // When both roots are equal the two branches give the same path; the prefs file ignores
        // the dev-mode target/etc redirect that configDir() applies.
        if (resourceHome.equals(dataHome)) {
            // Same directory for resources and data: prefs under resourceHome/conf
            return resourceHome.resolve(CONFIG_DIR).resolve("ClusterFinderPrefs.properties");
        }
        // Separate data directory: prefs in writable user-state dir
        return dataHome.resolve(CONFIG_DIR).resolve("ClusterFinderPrefs.properties");
    }

    // ── First-run seeding ───────────────────────────────────────────────────

    /**
     * When dataHome differs from resourceHome, creates dataHome subdirectories and copies the
     * bundled database and default conf directories from resourceHome if they are absent there.
     *
     * When resourceHome == dataHome, only copies missing *.layout files into {@link #configDir()}.
     * Safe to call on every startup: skips steps where the target already exists.
     */
    public void seedIfNeeded() {
        // Equal roots mean the shipped tree is also the data tree, so whole-directory seeding
        // would copy a directory onto itself; only layout files are filled in.
        if (resourceHome.equals(dataHome)) {
            seedDevLayoutFiles();
            return;
        }
        // dataHome is created first; copyDirIfAbsent would still make parents itself, but the
        // later ensureDirectoryExists calls need it to exist.
        ensureDirectoryExists(dataHome);
        // Copied only when dataHome/database is absent, so an existing user database is never
        // overwritten or merged with shipped files.
        copyDirIfAbsent(resourceHome.resolve("database"), dataHome.resolve("database"));
        // Same all-or-nothing rule: once dataHome/conf exists, new default conf files added to
        // resourceHome are not copied on later starts.
        copyDirIfAbsent(resourceHome.resolve(CONFIG_DIR), dataHome.resolve(CONFIG_DIR));
        ensureDirectoryExists(dataHome.resolve(LOG_DIR));
        ensureDirectoryExists(dataHome.resolve(LIBRARY_DIR));
        ensureDirectoryExists(dataHome.resolve(DATABASE_EXPORT_DIR));
        // Layouts are written here on first start, also when no conf was shipped (dev mode).
        ensureDirectoryExists(configDir());
    }

    /**
     * Failures are logged, not thrown, so startup continues and the error surfaces later when
     * something writes into the directory.
     */
    private static void ensureDirectoryExists(Path dir) {
        if (!Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                logger().error("Could not create directory: {}", dir, e);
            }
        }
    }

    /**
     * Copies any *.layout files from resourceHome/conf to configDir()
     * if they do not yet exist at configDir().
     */
    private void seedDevLayoutFiles() {
        Path confSource  = resourceHome.resolve(CONFIG_DIR);
        Path targetDir   = configDir();
        // The target is created even when there is no source, so configDir() exists after seeding
        // either way.
        ensureDirectoryExists(targetDir);
        if (!Files.exists(confSource)) return;
        try (var stream = Files.list(confSource)) {
            // Only the top level of conf is listed; layout files in subdirectories are not copied.
            stream.filter(p -> p.getFileName().toString().endsWith(".layout"))
                  .forEach(src -> {
                      Path dst = targetDir.resolve(src.getFileName());
                      // Existing layout files are kept, so user edits survive restarts; a single
                      // failed copy is ignored and the rest are still tried.
                      if (!Files.exists(dst)) {
                          try {
                              Files.copy(src, dst);
                          } catch (IOException e) {
                              // best-effort
                          }
                      }
                  });
        } catch (IOException e) {
            logger().warn("Could not seed dev layout files from {}", confSource, e);
        }
    }

    private static void copyDirIfAbsent(Path source, Path target) {
        // Whole-directory copy happens only for a missing target; an existing but partial target
        // is left as is.
        if (Files.exists(target) || !Files.exists(source)) {
            return;
        }
        try {
            // Directories are created in preVisitDirectory before their files are visited, so
            // every copy has its parent directory.
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    Files.createDirectories(target.resolve(source.relativize(dir)));
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // Files.copy without options fails if the file already exists; the walk then
                    // stops and leaves a partial tree that the next start will not complete.
                    Files.copy(file, target.resolve(source.relativize(file)));
                    return FileVisitResult.CONTINUE;
                }
            });
            logger().info("Seeded {} from {}", target, source);
        } catch (IOException e) {
            logger().error("Failed to seed data directory {} from {}", target, source, e);
        }
    }

    @Override
    public String toString() {
        return "ApplicationPaths{resourceHome=" + resourceHome + ", dataHome=" + dataHome + '}';
    }
}
