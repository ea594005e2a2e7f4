package com.solleren.clusterfinder.persistence.io;

import java.io.File;

/**
 * Thrown when an archive's format revision is outside the supported range
 * ({@link ManifestInfo#MIN_SUPPORTED_REVISION} to {@link ManifestInfo#CURRENT_FORMAT_REVISION}).
 */
public class UnsupportedRevisionException extends ArchiveIOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param archiveFile       the file that cannot be loaded
     * @param foundRevision     the format revision found in the zip manifest
     * @param supportedRevision the max supported format revision
     */
    public UnsupportedRevisionException(File archiveFile, int foundRevision, int supportedRevision) {
        // The entry name is fixed to manifest.json, the same name ManifestInfo checks for. The
        // message tells the user to update even when the revision is below the minimum.
        super("Unsupported format revision " + foundRevision + " in " + archiveFile.getName()
                        + " (max supported: " + supportedRevision + "). Please update to the latest version of ClusterFinder.",
                archiveFile, "manifest.json");
        // The supportedRevision argument is stored as the maximum. ManifestInfo.validate passes
        // CURRENT_FORMAT_REVISION for both failed bounds.
        this.foundRevision = foundRevision;
        this.maxSupportedRevision = supportedRevision;
    }

    private final int foundRevision;
    private final int maxSupportedRevision;

    /** @return the revision found in the archive manifest */
    public int getFoundRevision() {
        return foundRevision;
    }

    /** @return the maximum supported format revision */
    public int getMaxSupportedRevision() {
        return maxSupportedRevision;
    }
}
