package com.solleren.clusterfinder.main.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PreferencesFactory} that keeps java.util.prefs in one properties file instead of the
 * OS store. The file is named by the system property {@link #FILE_PROPERTY}, which
 * ClusterFinderCore sets before the first preferences access. Each value is stored under
 * "&lt;node path with dots&gt;.&lt;key&gt;", the form RestoreDerby resets, e.g.
 * "com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_X". That form cannot tell a dot in a
 * node name or key from the one between them, so a node's keys are all entries under its prefix
 * and its children are those created in this session. Every change is written through to the
 * file, entry by entry, so preferences survive a restart.
 */
public class FilePreferencesFactory implements PreferencesFactory {

    private static final Logger LOG = LoggerFactory.getLogger(FilePreferencesFactory.class);

    /** System property holding the path of the backing properties file. */
    public static final String FILE_PROPERTY = FilePreferencesFactory.class.getName() + ".file";

    private static final String KEY_SEPARATOR = ".";

    /** One lock for every read-modify-write of the backing file. */
    private static final Object FILE_LOCK = new Object();

    private Preferences root;

    @Override
    public Preferences systemRoot() {
        // System and user preferences share one tree and one file.
        return userRoot();
    }

    @Override
    public synchronized Preferences userRoot() {
        // Created lazily once; synchronized so concurrent first calls get the same root.
        if (root == null) {
            root = new FilePreferences(null, "");
        }
        return root;
    }

    private static File getPreferencesFile() {
        String fileName = System.getProperty(FILE_PROPERTY);
        // A blank property counts as unset.
        if (fileName == null || fileName.isBlank()) {
            // Without the property the file goes next to the user's home, as java.util.prefs would.
            fileName = System.getProperty("user.home") + File.separator + ".clusterfinder-prefs.properties";
        }
        return new File(fileName);
    }

    private static Properties readProperties() throws IOException {
        Properties properties = new Properties();
        File file = getPreferencesFile();
        // A missing file reads as empty properties, so a first start sees only defaults.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
        }
        return properties;
    }

    /**
     * The file is written to a sibling temp file first and then moved over the old one, so an
     * interrupted write leaves the previous preferences in place.
     */
    private static void writeProperties(Properties properties) throws IOException {
        Path target = getPreferencesFile().toPath().toAbsolutePath();
        // toAbsolutePath gives a parent even for a bare file name.
        Files.createDirectories(target.getParent());
        // The temp file sits in the target's directory, so the move stays on one file system.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            properties.store(out, "ClusterFinder preferences");
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static final class FilePreferences extends AbstractPreferences {

        private final Map<String, String> values = new TreeMap<>();
        private final Map<String, FilePreferences> children = new TreeMap<>();

        private FilePreferences(AbstractPreferences parent, String name) {
            super(parent, name);
            try {
                // Values are read from the file when the node is created. A read failure is logged
                // and the node starts empty.
                syncSpi();
            } catch (BackingStoreException e) {
                LOG.error("Failed to read preferences node {}", absolutePath(), e);
            }
        }

        private String keyPrefix() {
            // E.g. node "/com/solleren/x" gives prefix "com.solleren.x.", so key "WINDOW_X" is
            // stored as "com.solleren.x.WINDOW_X". The root, path "/", gives prefix ".".
            return absolutePath().substring(1).replace('/', '.') + KEY_SEPARATOR;
        }

        @Override
        protected void putSpi(String key, String value) {
            // The in-memory value is set even if the write-through fails, so it then lasts only
            // for this session.
            values.put(key, value);
            store(key, value);
        }

        @Override
        protected String getSpi(String key) {
            return values.get(key);
        }

        @Override
        protected void removeSpi(String key) {
            values.remove(key);
            store(key, null);
        }

        @Override
        protected void removeNodeSpi() throws BackingStoreException {
            synchronized (FILE_LOCK) {
                try {
                    Properties properties = readProperties();
                    String prefix = keyPrefix();
                    for (String name : new ArrayList<>(properties.stringPropertyNames())) {
                        // The prefix match covers this node and every descendant, e.g. prefix
                        // "a.b." matches "a.b.k" and "a.b.c.k".
                        if (name.startsWith(prefix)) {
                            properties.remove(name);
                        }
                    }
                    writeProperties(properties);
                } catch (IOException e) {
                    throw new BackingStoreException(e);
                }
            }
            // Cleared only after the file write succeeded. A failure throws and keeps the cached
            // values.
            values.clear();
        }

        @Override
        protected String[] keysSpi() {
            return values.keySet().toArray(new String[0]);
        }

        /**
         * Children created in this session; the file's key form does not tell child nodes apart.
         */
        @Override
        protected String[] childrenNamesSpi() {
            return children.keySet().toArray(new String[0]);
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
            FilePreferences child = children.get(name);
            // A removed child is replaced by a new node, which rereads its values from the file.
            if (child == null || child.isRemoved()) {
                child = new FilePreferences(this, name);
                children.put(name, child);
            }
            return child;
        }

        @Override
        protected void syncSpi() throws BackingStoreException {
            // A removed node has no entries left to reread.
            if (isRemoved()) {
                return;
            }
            synchronized (FILE_LOCK) {
                try {
                    Properties properties = readProperties();
                    String prefix = keyPrefix();
                    // Cleared only after a successful read, so a read failure keeps the previous
                    // values.
                    values.clear();
                    for (String name : properties.stringPropertyNames()) {
                        // Descendants' entries match the prefix too, so child "c" with key "k"
                        // shows up here as key "c.k".
                        if (name.startsWith(prefix)) {
                            values.put(name.substring(prefix.length()), properties.getProperty(name));
                        }
                    }
                } catch (IOException e) {
                    throw new BackingStoreException(e);
                }
            }
        }

        /**
         * Nothing to do: every change was written through. Rewriting the node's whole prefix would
         * also overwrite entries of nodes whose dotted path starts with this one's.
         */
        @Override
        protected void flushSpi() {
        }

        /**
         * Write-through of one entry after a change (a null value removes it); a failure is logged,
         * as put and remove cannot throw.
         */
        private void store(String key, String value) {
            // The file is reread before each write, so entries written by other nodes meanwhile
            // are kept. FILE_LOCK orders writers within this JVM only.
            synchronized (FILE_LOCK) {
                try {
                    Properties properties = readProperties();
                    if (value == null) {
                        properties.remove(keyPrefix() + key);
                    } else {
                        properties.setProperty(keyPrefix() + key, value);
                    }
                    writeProperties(properties);
                } catch (IOException e) {
                    LOG.error("Failed to write preferences file {}", getPreferencesFile(), e);
                }
            }
        }
    }
}
