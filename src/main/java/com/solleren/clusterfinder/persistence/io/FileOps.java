package com.solleren.clusterfinder.persistence.io;

import java.io.IOException;
import java.nio.file.Path;

/**
 * File-system operations needed by {@link SafeFileWriter}.
 */
public interface FileOps {

    /**
     * Force a file's written contents to persistent media.
     *
     * @param path the file that was just written and closed
     * @throws IOException if the file cannot be opened or the sync fails
     */
    void syncToDisk(Path path) throws IOException;

    /**
     * Move {@code from} to {@code to}, replacing the target if it exists.
     *
     * @param from source path
     * @param to   destination path
     * @throws IOException if the move fails
     */
    void moveReplacing(Path from, Path to) throws IOException;

    /**
     * Check whether a file exists.
     *
     * @param path the file to check
     * @return {@code true} if the file exists
     */
    boolean exists(Path path);

    /**
     * Delete a file if it exists; no-op if it does not.
     *
     * @param path the file to delete
     * @throws IOException if deletion fails
     */
    void deleteIfExists(Path path) throws IOException;
}
