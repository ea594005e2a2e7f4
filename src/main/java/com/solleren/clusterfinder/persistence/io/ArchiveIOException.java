package com.solleren.clusterfinder.persistence.io;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Checked exception base for archive I/O errors.
 *
 * <p>Carries contextual information (archive file, entry name).
 *
 * <p><b>Sub-types:</b>
 * <ul>
 *   <li>{@link UnsupportedRevisionException} — manifest revision out of range</li>
 *   <li>{@link BlobDigestMismatchException} — digest mismatch</li>
 *   <li>{@link CorruptArchiveException} — corrupt archive or zip entry</li>
 * </ul>
 */
public abstract class ArchiveIOException extends IOException {

    private static final long serialVersionUID = 1L;

    private final File archiveFile;
    private final String entryName;

    /**
     * Create an archive exception with full context.
     *
     * @param message     human-readable description
     * @param archiveFile the archive file that caused the error
     * @param entryName   the specific zip entry, or {@code null} for archive-level errors
     */
    protected ArchiveIOException(String message, File archiveFile, String entryName) {
        // Subclasses build the message, including the archive name and, where relevant, the entry
        // name.
        super(message);
        // Every archive error must name its file. Subclass constructors call archiveFile.getName()
        // first, so a null archive fails there.
        this.archiveFile = Objects.requireNonNull(archiveFile, "archiveFile");
        // Null marks an archive-level error, as opposed to a failure in one entry.
        this.entryName = entryName;
    }

    /** @return the archive file that caused the error */
    public File getArchiveFile() {
        return archiveFile;
    }

    /** @return the affected entry, or {@code null} for archive-level errors */
    public String getEntryName() {
        return entryName;
    }
}
