package com.solleren.clusterfinder.persistence.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs a write operation on a target file so that a crash or power loss does not leave a
 * partially-written file in place of the original.
 * <p>
 * The sequence is:
 * <ol>
 *   <li>Write to a {@code .tmp} sibling file</li>
 *   <li>Sync the temp file to disk</li>
 *   <li>Verify the temp file</li>
 *   <li>Move the original to a {@code .bak} sibling</li>
 *   <li>Move the temp file to the target path</li>
 *   <li>Delete the {@code .bak} file</li>
 * </ol>
 *
 * <p><b>Recovery lifecycle:</b></p>
 * <ul>
 *   <li>{@link #writeSafely} — creates {@code .tmp} and {@code .bak} as side effects during write</li>
 *   <li>{@link #recoverInterrupted} — deletes {@code .tmp} and restores from {@code .bak} if needed</li>
 * </ul>
 *
 * @see FileOps
 * @see ArchiveVerifier
 */
public final class SafeFileWriter {

    private static final Logger LOG = LoggerFactory.getLogger(SafeFileWriter.class);

    private final FileOps fileOps;
    private final ArchiveVerifier verifier;

    /**
     * @param fileOps   file-system operations
     * @param verifier  verification logic for the written temp file
     */
    public SafeFileWriter(FileOps fileOps, ArchiveVerifier verifier) {
        this.fileOps = Objects.requireNonNull(fileOps, "fileOps");
        this.verifier = Objects.requireNonNull(verifier, "verifier");
    }

    /**
     * Write a file safely via a temp file and backup.
     *
     * @param target   path where the final file should eventually live
     * @param writer   callback that writes the content to an output stream
     * @throws IOException if any step in the sequence fails
     */
    public void writeSafely(Path target, ContentWriter writer) throws IOException {
        Objects.requireNonNull(target, "file");
        Objects.requireNonNull(writer, "action");

        // Siblings keep the full name, so "a.cfz" gives "a.cfz.tmp" and "a.cfz.bak". Being in the
        // same directory keeps every move on one file system, which atomic moves require.
        Path tempFile = siblingWithSuffix(target, ".tmp");
        Path backupFile = siblingWithSuffix(target, ".bak");

        // ── Step 1: Write to temp file ──
        try (OutputStream out = Files.newOutputStream(tempFile)) {
            // Default open options create or truncate the file, so a leftover .tmp is overwritten.
            // The stream is closed before step 2 syncs it.
            writer.writeTo(out);
        } catch (IOException e) {
            // Removes the partial temp. The target has not been touched.
            deleteTempQuietly(tempFile);
            throw e;
        }

        // ── Step 2: Sync the temp file to disk ──
        try {
            // The sync runs after close and before the rename, so the rename never exposes content
            // that is not yet on disk.
            fileOps.syncToDisk(tempFile);
            LOG.info("fsync complete for {}", tempFile);
        } catch (IOException e) {
            deleteTempQuietly(tempFile);
            throw e;
        }

        // ── Step 3: Verify the written file before it replaces the original ──
        try {
            // Verification reads the synced file on disk. On failure the original target is still
            // in place.
            verifier.verify(tempFile);
            LOG.info("Verification passed for {}", tempFile);
        } catch (IOException e) {
            deleteTempQuietly(tempFile);
            throw e;
        }

        // ── Step 4: Move target → .bak ──
        try {
            // A NoSuchFileException means this is the first save, and no backup is made. An
            // existing .bak is replaced.
            fileOps.moveReplacing(target, backupFile);
        } catch (NoSuchFileException ignore) {
            // Target does not exist yet — skip backup step
        } catch (IOException e) {
            // The target is still in place, so deleting the temp restores the state before the
            // call.
            deleteTempQuietly(tempFile);
            throw e;
        }

        // ── Step 5: Move .tmp → target ──
        try {
            // Between step 4 and this move the target path is empty, and only .bak holds the
            // original.
            fileOps.moveReplacing(tempFile, target);
        } catch (IOException e) {
            // Best-effort restore: move .bak back if the target is missing,
            // so we don't lose the original target.
            if (fileOps.exists(backupFile) && !fileOps.exists(target)) {
                // The .tmp file is not deleted on this path. If this restore throws, that
                // exception propagates instead of e.
                fileOps.moveReplacing(backupFile, target);
            }
            throw e;
        }

        // ── Step 6: Clean up .bak ──
        fileOps.deleteIfExists(backupFile);

        // A .bak left behind by a failed step 6 is removed by recoverInterrupted.
        LOG.info("Safe write complete for {}", target);
    }

    /**
     * Recover from an interrupted {@link #writeSafely} call.
     * <p>
     * Deletes any leftover {@code .tmp} file; if the target is missing but a {@code .bak}
     * exists, the backup is moved back to the target. Any remaining {@code .bak} is deleted.
     *
     * @param target  the target file whose state needs recovery
     * @param fileOps file-system operations
     * @throws IOException if recovery fails
     */
    public static void recoverInterrupted(Path target, FileOps fileOps) throws IOException {
        // Needs no instance, so it can run on startup before a writer exists.
        Objects.requireNonNull(target, "file");
        Objects.requireNonNull(fileOps, "fileOps");

        Path tempFile = siblingWithSuffix(target, ".tmp");
        Path backupFile = siblingWithSuffix(target, ".bak");

        // A leftover .tmp is untrusted
        fileOps.deleteIfExists(tempFile);

        // When both files exist, the target is kept, since it is either the original before step 4
        // or the new file after step 5, and .bak is then deleted.
        if (fileOps.exists(backupFile) && !fileOps.exists(target)) {
            // Interrupted after the target was moved to .bak; restore it.
            fileOps.moveReplacing(backupFile, target);
            LOG.warn("Recovered from interrupted save: restored {} from .bak", target);
        }

        // Clean up .bak if it still exists after recovery
        fileOps.deleteIfExists(backupFile);
    }

    // ── Private helpers ──

    private static Path siblingWithSuffix(Path path, String suffix) {
        // A path with no file name component, such as a root, makes getFileName() return null and
        // throws here.
        return path.resolveSibling(path.getFileName().toString() + suffix);
    }

    /**
     * Cleanup failures are only logged, so the caller receives the exception from the step that
     * failed.
     */
    private void deleteTempQuietly(Path tempFile) {
        try {
            fileOps.deleteIfExists(tempFile);
        } catch (IOException e) {
            LOG.warn("Failed to delete temp file during cleanup: {}", tempFile, e);
        }
    }

    // ── Nested types ──

    /**
     * Callback for writing content to an output stream.
     */
    @FunctionalInterface
    public interface ContentWriter {
        /**
         * Write content to the given stream.
         *
         * @param out output stream
         * @throws IOException if writing fails
         */
        void writeTo(OutputStream out) throws IOException;
    }
}
