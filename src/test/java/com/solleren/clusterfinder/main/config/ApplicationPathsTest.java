/*
 * Tests how ApplicationPaths.resolve picks the resource home and the data home from its six
 * arguments, and how configDir depends on the resource home. The asserts go by argument position:
 * the first is the OS name, the second the user home, and the third to sixth are further path
 * sources.
 */
package com.solleren.clusterfinder.main.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ApplicationPathsTest {

    @Test
    void resourceHomeFollowsTheFirstGivenSource() {
        // Order traced: the third argument wins as is; otherwise the parent of the fourth plus
        // etc, e.g. /opt/app/bin/etc; a fourth without a parent gives ./etc even though the fifth
        // is set; then the fifth plus etc; with none, ./etc.
        assertEquals(Path.of("rel/home"), ApplicationPaths.resolve("Linux", "/u", "rel/home", "/opt/app/bin/app", "/x", null).resourceHome());
        assertEquals(Path.of("/opt/app/bin", "etc"), ApplicationPaths.resolve("Linux", "/u", null, "/opt/app/bin/app", "/x", null).resourceHome());
        assertEquals(Path.of(".", "etc"), ApplicationPaths.resolve("Linux", "/u", null, "app", null, null).resourceHome());
        assertEquals(Path.of("/x", "etc"), ApplicationPaths.resolve("Linux", "/u", null, null, "/x", null).resourceHome());
        assertEquals(Path.of(".", "etc"), ApplicationPaths.resolve("Linux", "/u", null, null, null, null).resourceHome());
    }

    @Test
    void dataHomeDependsOnPlatformAndUserHome() {
        // On Linux the sixth argument is used when set; an empty one falls back to the user home's
        // .local/share; Mac OS X uses Library/Application Support; Windows and a null user home
        // both take the resource home.
        assertEquals(Path.of("/xdg/IROATech/ClusterFinder"), ApplicationPaths.resolve("Linux", "/u", "/r", null, null, "/xdg").dataHome());
        assertEquals(Path.of("/u/.local/share/IROATech/ClusterFinder"), ApplicationPaths.resolve("Linux", "/u", "/r", null, null, "").dataHome());
        assertEquals(Path.of("/u", "Library", "Application Support", "IROATech/ClusterFinder"),
                ApplicationPaths.resolve("Mac OS X", "/u", "/r", null, null, null).dataHome());
        assertEquals(Path.of("/r"), ApplicationPaths.resolve("Windows 11", "/u", "/r", null, null, null).dataHome());
        assertEquals(Path.of("/r"), ApplicationPaths.resolve("Linux", null, "/r", null, null, "/xdg").dataHome());
    }

    @Test
    void configDirIsTheBuildFolderOnlyForTheDefaultResourceHome() {
        // Only the relative ./etc resource home sends its config to ./target/etc/conf; an absolute
        // etc gives the data home's conf.
        assertEquals(Path.of(".", "target", "etc", "conf"), new ApplicationPaths(Path.of(".", "etc"), Path.of("/d")).configDir());
        assertEquals(Path.of("/d", "conf"), new ApplicationPaths(Path.of("etc").toAbsolutePath(), Path.of("/d")).configDir());
    }
}
