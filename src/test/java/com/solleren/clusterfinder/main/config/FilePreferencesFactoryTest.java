package com.solleren.clusterfinder.main.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePreferencesFactoryTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearProperty() {
        System.clearProperty(FilePreferencesFactory.FILE_PROPERTY);
    }

    /**
     * A new factory stands for a restart: it reads the file the previous one wrote. Node names and
     * keys with dots, slashes and spaces keep apart.
     */
    @Test
    void preferencesSurviveARestartThroughTheNamedFile() throws Exception {
        Path file = dir.resolve("conf").resolve("ClusterFinderPrefs.properties");
        System.setProperty(FilePreferencesFactory.FILE_PROPERTY, file.toString());

        Preferences node = new FilePreferencesFactory().userRoot().node("clusterfinder.main.config.Settings");
        node.putDouble("Max. shift between C12 and C13 envelopes, min", 0.25);
        node.put("RT tolerance for combining adducts/fragments, min", "0.1");
        node.node("child").putInt("width", 7);
        new FilePreferencesFactory().userRoot().node("other").put("key", "other value");
        assertTrue(Files.isRegularFile(file));

        Preferences root = new FilePreferencesFactory().userRoot();
        Preferences reread = root.node("clusterfinder.main.config.Settings");
        assertEquals(0.25, reread.getDouble("Max. shift between C12 and C13 envelopes, min", 0), 1e-9);
        assertEquals("0.1", reread.get("RT tolerance for combining adducts/fragments, min", null));
        assertEquals(7, reread.node("child").getInt("width", 0));
        assertEquals("other value", root.node("other").get("key", null));
        assertArrayEquals(new String[]{"child"}, reread.childrenNames());

        reread.remove("RT tolerance for combining adducts/fragments, min");
        reread.node("child").removeNode();
        Preferences afterRemoval = new FilePreferencesFactory().userRoot().node("clusterfinder.main.config.Settings");
        assertEquals(null, afterRemoval.get("RT tolerance for combining adducts/fragments, min", null));
        assertFalse(afterRemoval.nodeExists("child"));
        assertEquals(0.25, afterRemoval.getDouble("Max. shift between C12 and C13 envelopes, min", 0), 1e-9);
    }
}
