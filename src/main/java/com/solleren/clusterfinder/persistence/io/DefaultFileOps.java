package com.solleren.clusterfinder.persistence.io;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * {@link FileOps} implementation backed by {@link java.nio.file.Files}.
 */
public final class DefaultFileOps implements FileOps {

    /**
     * {@inheritDoc}
     *
     * <p>Opens the file read-only and forces pending writes to disk via
     * {@link FileChannel#force(boolean)}.
     */
    @Override
    public void syncToDisk(Path path) throws IOException {
        // READ access is enough for force(). Passing true also flushes file metadata such as
        // length, not just content.
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            ch.force(true);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Attempts an ATOMIC_MOVE first; falls back to REPLACE_EXISTING if the
     * file system does not support atomic moves.
     */
    @Override
    public void moveReplacing(Path from, Path to) throws IOException {
        try {
            // An atomic rename means a reader of the target sees either the whole old file or the
            // whole new one, never a partial one.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            // Fall back to best-effort move when atomic move is not supported by the filesystem
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean exists(Path path) {
        // A file that cannot be checked, for example for lack of permission, reports false.
        return Files.exists(path);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteIfExists(Path path) throws IOException {
        // Absence is not an error. Only a failed delete throws.
        Files.deleteIfExists(path);
    }
}
