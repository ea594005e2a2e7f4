/*
 * Tests FilePreferencesFactory, which keeps java.util.prefs nodes in a properties file whose path
 * it reads from a system property. Each test points that property into a temporary folder and
 * clears it afterwards. Values are written through one factory and read through new ones, and the
 * second test runs RestoreDerby in a child JVM against the same file, then checks which keys it
 * cleared.
 */
package com.solleren.clusterfinder.main.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.RestoreDerby;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePreferencesFactoryTest {

    /**
     * JUnit gives each test a new empty folder, so no file carries over between tests.
     */
    @TempDir
    Path dir;

    @AfterEach
    void clearProperty() {
        // The property is process-wide; left set, later tests in the same JVM would use this
        // test's file.
        System.clearProperty(FilePreferencesFactory.FILE_PROPERTY);
    }

    /**
     * A new factory stands for a restart: it reads the file the previous one wrote. Keys with dots,
     * slashes and spaces keep apart.
     */
    @Test
    void preferencesSurviveARestartThroughTheNamedFile() throws Exception {
        // The conf folder does not exist yet, so the first write must create it.
        Path file = dir.resolve("conf").resolve("ClusterFinderPrefs.properties");
        System.setProperty(FilePreferencesFactory.FILE_PROPERTY, file.toString());

        // The node name holds dots and the keys hold dots, slashes, commas and spaces; the reads
        // below and the single child name show none of them splits into extra nodes.
        Preferences node = new FilePreferencesFactory().userRoot().node("clusterfinder.main.config.Settings");
        node.putDouble("Max. shift between C12 and C13 envelopes, min", 0.25);
        node.put("RT tolerance for combining adducts/fragments, min", "0.1");
        node.node("child").putInt("width", 7);
        // A second factory writes a sibling node; the reads below show this did not drop the first
        // factory's values.
        new FilePreferencesFactory().userRoot().node("other").put("key", "other value");
        // No flush is called, yet the file exists and fresh factories read every value back.
        assertTrue(Files.isRegularFile(file));

        Preferences root = new FilePreferencesFactory().userRoot();
        Preferences reread = root.node("clusterfinder.main.config.Settings");
        assertEquals(0.25, reread.getDouble("Max. shift between C12 and C13 envelopes, min", 0), 1e-9);
        assertEquals("0.1", reread.get("RT tolerance for combining adducts/fragments, min", null));
        assertEquals(7, reread.node("child").getInt("width", 0));
        assertEquals("other value", root.node("other").get("key", null));
        assertArrayEquals(new String[]{"child"}, reread.childrenNames());

        // Removals made through the reread node must reach the file too: a fresh factory sees the
        // key and the child gone while the other key survives.
        reread.remove("RT tolerance for combining adducts/fragments, min");
        reread.node("child").removeNode();
        Preferences afterRemoval = new FilePreferencesFactory().userRoot().node("clusterfinder.main.config.Settings");
        assertEquals(null, afterRemoval.get("RT tolerance for combining adducts/fragments, min", null));
        assertFalse(afterRemoval.nodeExists("child"));
        assertEquals(0.25, afterRemoval.getDouble("Max. shift between C12 and C13 envelopes, min", 0), 1e-9);
    }

    /**
     * RestoreDerby --userPrefs, run in the folder holding etc/conf, clears the e-mail and window
     * keys the program's nodes wrote; other values come back unchanged.
     */
    @Test
    void restoreDerbyResetsThePreferencesTheProgramWrote() throws Exception {
        // The file sits under etc/conf inside the temporary folder because the child below runs in
        // that folder, as the test's javadoc requires.
        Path file = dir.resolve("etc").resolve("conf").resolve("ClusterFinderPrefs.properties");
        System.setProperty(FilePreferencesFactory.FILE_PROPERTY, file.toString());
        Preferences root = new FilePreferencesFactory().userRoot();
        Preferences window = root.node(MainWindow.class.getName());
        window.putInt(MainWindow.KEY_WINDOW_X, 120);
        window.putInt(MainWindow.KEY_WINDOW_HEIGHT, 700);
        // The base directory is written to show it survives; the window position and height are
        // what the tool clears.
        window.put(MainWindow.KEY_BASE_DIRECTORY, "C:\\Users\\me\\CF projects");
        root.node(ClusterFinderConfiguration.class.getName()).put(ClusterFinderConfiguration.USER_EMAIL, "me@example.org");

        // The child gets no file property on its command line; the file it edits follows from its
        // working directory set just below.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RestoreDerby.class.getName(), "--userPrefs")
                .directory(dir.toFile()).inheritIO().start();
        // A false result means the child still ran after a minute.
        assertTrue(p.waitFor(1, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue());

        Preferences reread = new FilePreferencesFactory().userRoot();
        // The e-mail comes back as an empty string rather than absent, while both window keys read
        // as absent.
        assertEquals("", reread.node(ClusterFinderConfiguration.class.getName()).get(ClusterFinderConfiguration.USER_EMAIL, null));
        assertEquals(null, reread.node(MainWindow.class.getName()).get(MainWindow.KEY_WINDOW_X, null));
        assertEquals(null, reread.node(MainWindow.class.getName()).get(MainWindow.KEY_WINDOW_HEIGHT, null));
        assertEquals("C:\\Users\\me\\CF projects", reread.node(MainWindow.class.getName()).get(MainWindow.KEY_BASE_DIRECTORY, null));
    }
}
