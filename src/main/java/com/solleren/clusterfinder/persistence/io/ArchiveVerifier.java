package com.solleren.clusterfinder.persistence.io;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Verifies that a written file is a valid, readable archive.
 * <p>
 * Used by {@link SafeFileWriter} after writing the {@code .tmp} file,
 * before it replaces the target file.</p>
 */
@FunctionalInterface
public interface ArchiveVerifier {
    /**
     * Check an archive file for corruption.
     *
     * @param archiveFile the path to check (typically the {@code .tmp} sibling)
     * @throws IOException if the file is not a valid archive
     */
    void verify(Path archiveFile) throws IOException;
}
