package com.solleren.clusterfinder.persistence.io;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipFile;

import com.solleren.clusterfinder.main.BuildInfo;

/**
 * Metadata stored as {@code manifest.json} in a ClusterFinder archive.
 *
 * <p>{@link FormatSwitchingSerializer} checks for the presence of this entry to decide
 * whether an archive is in the JSON format or the legacy XML format.
 *
 * @param formatRevision  Schema revision of the JSON snapshot inside the archive.
 * @param appVersion      ClusterFinder version that wrote this file, sourced from {@link BuildInfo#VERSION}.
 * @param projectClass    Fully-qualified class name of the top-level serialized object.
 */
public record ManifestInfo(int formatRevision, String appVersion, String projectClass) {

    /**
     * The current supported format revision.
     *
     * <p>Increment whenever the serialized JSON schema changes in a way that breaks
     * compatibility with older revisions.
     */
    public static final int CURRENT_FORMAT_REVISION = 1;

    /** Minimum supported format revision (inclusive). */
    public static final int MIN_SUPPORTED_REVISION = 1;

    /** The zip entry name for the manifest file. */
    private static final String MANIFEST_ENTRY = "manifest.json";

    /**
     * Create a manifest for the current application version.
     *
     * @param projectClass FQCN of the top-level object being serialized
     * @return a new ManifestInfo with current revision and build version
     */
    public static ManifestInfo current(String projectClass) {
        // Stamps the current schema revision and the running build's version, so a saved archive
        // records which revision its JSON follows.
        return new ManifestInfo(CURRENT_FORMAT_REVISION, BuildInfo.VERSION, projectClass);
    }

    /**
     * Validate that the format revision is supported. Throws if the revision is out of range.
     *
     * @param archiveFile the file being loaded (for error context)
     * @throws UnsupportedRevisionException if the revision is below {@link #MIN_SUPPORTED_REVISION}
     *         or above {@link #CURRENT_FORMAT_REVISION}
     */
    public void validate(File archiveFile) throws UnsupportedRevisionException {
        // Both bounds pass CURRENT_FORMAT_REVISION as the supported value, so even a too-old
        // archive's message names the newest revision.
        if (formatRevision < MIN_SUPPORTED_REVISION) {
            throw new UnsupportedRevisionException(archiveFile, formatRevision, CURRENT_FORMAT_REVISION);
        }
        // A higher revision means the archive came from a newer build whose schema this code
        // cannot read.
        if (formatRevision > CURRENT_FORMAT_REVISION) {
            throw new UnsupportedRevisionException(archiveFile, formatRevision, CURRENT_FORMAT_REVISION);
        }
    }

    /**
     * Check if a zip file contains the manifest entry (quick format detection).
     *
     * @param archiveFile the file to check
     * @return true if the zip contains a {@code manifest.json} entry
     * @throws IOException if the file cannot be read
     */
    public static boolean hasManifestEntry(File archiveFile) throws IOException {
        // Opening the zip reads its central directory. A file that is not a zip throws IOException
        // here instead of returning false. The file is closed before returning.
        try (ZipFile zipFile = ZipFile.builder().setFile(archiveFile).get()) {
            // The name must match exactly. An entry nested in a folder does not count.
            return zipFile.getEntry(MANIFEST_ENTRY) != null;
        }
    }
}
