package com.solleren.clusterfinder.persistence.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@link FilterInputStream} that reports read progress via a {@link ProgressCallback}.
 *
 * <p>Counts bytes transferred during {@link #read()}, {@link #read(byte[])}, and
 * {@link #read(byte[], int, int)} operations, and invokes the callback at configurable
 * intervals and once more on close.</p>
 *
 * <p>{@link IOException}s propagate unchanged.</p>
 */
public final class ProgressInputStream extends FilterInputStream {

    /** Default reporting interval: 256 KB. */
    public static final long DEFAULT_REPORT_INTERVAL_BYTES = 256 * 1024;

    private final IntervalProgressReporter progressReporter;
    /**
     * Counts only bytes returned by the three read methods. skip() goes straight to the wrapped
     * stream and is not counted.
     */
    private long bytesRead;

    /**
     * @param in                  the underlying input stream
     * @param totalSize           the total number of bytes that will be read
     * @param reportIntervalBytes byte count between progress reports (must be positive)
     * @param callback            receives {@code (bytesTransferred, totalSize)} at interval boundaries
     */
    public ProgressInputStream(InputStream in, long totalSize, long reportIntervalBytes,
                               ProgressCallback callback) {
        // A null callback is rejected by IntervalProgressReporter with a NullPointerException.
        super(Objects.requireNonNull(in, "in must not be null"));
        this.progressReporter = new IntervalProgressReporter(callback, reportIntervalBytes, totalSize);
    }

    @Override
    public int read() throws IOException {
        // -1 marks end of stream and is not counted as a byte.
        int value = in.read();
        if (value != -1) {
            bytesRead++;
            progressReporter.reportIfIntervalElapsed(bytesRead);
        }
        return value;
    }

    @Override
    public int read(byte @NonNull [] buffer) throws IOException {
        // Reads the wrapped stream directly, not through read(byte[], int, int), so each byte is
        // counted exactly once.
        int count = in.read(buffer);
        if (count != -1) {
            bytesRead += count;
            progressReporter.reportIfIntervalElapsed(bytesRead);
        }
        return count;
    }

    @Override
    public int read(byte @NonNull [] buffer, int offset, int length) throws IOException {
        // A zero-length read returns 0, which leaves the count unchanged.
        int count = in.read(buffer, offset, length);
        if (count != -1) {
            bytesRead += count;
            progressReporter.reportIfIntervalElapsed(bytesRead);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        // The wrapped stream is closed first. If close throws, no final report fires. Each close
        // call fires one more report.
        super.close();
        // Report the final byte count on close
        progressReporter.reportProgress(bytesRead);
    }
}
