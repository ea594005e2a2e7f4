package com.solleren.clusterfinder.main;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Properties;

/**
 * Centralized build metadata for the application.
 * Loads metadata from build-info.properties.
 */
public final class BuildInfo {

    private BuildInfo() {
        // Utility class
    }

    // MM-dd-yyyy format
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM-dd-yyyy").withZone(ZoneId.of("UTC"));

    private static final Properties buildProperties = loadBuildProperties();

    /**
     * Version from build-info.properties.
     */
    public static final String VERSION = getBuildProperty("app.version", "0.0.0-DEV");

    /**
     * Human-readable build date (MM-dd-yyyy).
     */
    public static final String BUILD_DATE = getBuildDate();

    /**
     * Current application run mode.
     */
    public static final RunMode APPLICATION = RunMode.RUN_CLUSTER_FINDER;

    /**
     * @return Fully formatted version string for display: "&lt;name&gt; Version &lt;version&gt; (&lt;build date&gt;) [ADMIN MODE]"
     */
    public static String getFullVersionString() {
        String base = APPLICATION.getName() + " Version " + VERSION + " (" + BUILD_DATE + ")";

        // Add admin mode indicator if enabled
        if (ClusterFinderCore.isAdminMode()) {
            base += " [ADMIN MODE]";
        }

        return base;
    }

    /**
     * @return Short version string: "Version &lt;version&gt; (&lt;build date&gt;)"
     */
    public static String getVersionString() {
        return "Version " + VERSION + " (" + BUILD_DATE + ")";
    }

    private static String getBuildProperty(String key, String defaultValue) {
        String val = buildProperties.getProperty(key);
        // A value that still starts with "${" is an unreplaced placeholder and counts as missing.
        // For example, "${project.version}" gives "0.0.0-DEV".
        if (val != null && !val.startsWith("${")) {
            return val.trim();
        }
        return defaultValue;
    }

    /**
     * The date must be an ISO instant; "2024-03-05T10:00:00Z" formats as "03-05-2024" in UTC. Any
     * text that fails to parse is returned unchanged, and a missing value gives "DEVELOPMENT".
     */
    private static String getBuildDate() {
        String raw = getBuildProperty("app.build.date", null);
        if (raw == null) return "DEVELOPMENT";
        try {
            // parse ISO Instant and re-format as MM-dd-yyyy
            return DATE_FORMATTER.format(Instant.parse(raw));
        } catch (DateTimeParseException e) {
            return raw; // fallback to raw if parsing fails
        }
    }

    /**
     * A missing resource or a read error gives empty properties, so every lookup falls back to its
     * default.
     */
    private static Properties loadBuildProperties() {
        Properties props = new Properties();
        try (InputStream is = BuildInfo.class.getResourceAsStream("/build-info.properties")) {
            if (is != null) {
                props.load(is);
            }
        } catch (IOException ignored) {
            // Fallbacks will be used
        }
        return props;
    }
}
