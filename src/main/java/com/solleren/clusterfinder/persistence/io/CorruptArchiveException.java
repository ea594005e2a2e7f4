package com.solleren.clusterfinder.persistence.io;

import java.io.File;

/**
 * Thrown when an archive or one of its zip entries is corrupt.
 */
public class CorruptArchiveException extends ArchiveIOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param archiveFile the archive file
     * @param message     description of the problem
     */
    public CorruptArchiveException(File archiveFile, String message) {
        // Archive-level failure: passes a null entry name, so getEntryName() returns null.
        super("Corrupt archive " + archiveFile.getName() + ": " + message, archiveFile, null);
    }

    /**
     * @param archiveFile the archive file
     * @param entryName   the specific zip entry that failed
     * @param message     description of the problem
     */
    public CorruptArchiveException(File archiveFile, String entryName, String message) {
        // Entry-level failure: the entry name is kept so callers can report which zip entry
        // failed.
        super("Corrupt entry '" + entryName + "' in " + archiveFile.getName() + ": " + message, archiveFile, entryName);
    }
}
