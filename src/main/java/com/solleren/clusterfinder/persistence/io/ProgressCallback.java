package com.solleren.clusterfinder.persistence.io;

/**
 * Callback interface for reporting byte-level progress during I/O operations.
 *
 * <p>All progress values are raw <em>byte counts</em> (bytes transferred vs. total bytes).
 * Converting to a 0–1 ratio is the caller's responsibility.
 *
 * <p>For step-level progress reporting, see {@link ProgressReporter}.
 */
@FunctionalInterface
public interface ProgressCallback {

    /**
     * Report the current progress.
     *
     * @param bytesTransferred bytes processed so far
     * @param totalBytes       total number of bytes to process, or {@code -1} if unknown
     */
    void onProgress(long bytesTransferred, long totalBytes);
}
