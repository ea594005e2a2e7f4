package com.solleren.clusterfinder.persistence.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.io.output.CountingOutputStream;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@link FilterOutputStream} that reports write progress via a {@link ProgressCallback}.
 *
 * <p>Wraps the underlying stream in a Commons IO {@link CountingOutputStream} to track
 * the total number of bytes written. Invokes the callback at configurable intervals
 * and once more at stream close.</p>
 *
 * <p>The callback receives {@code -1} as the total-bytes argument, indicating that
 * the total size is unknown.</p>
 */
public final class ProgressOutputStream extends FilterOutputStream {

    /** Default reporting interval: 256 KB. */
    public static final long DEFAULT_REPORT_INTERVAL_BYTES = 256 * 1024;

    private final IntervalProgressReporter progressReporter;
    private final CountingOutputStream countingStream;

    /** Sentinel value passed to the callback when the total size is unknown during writing. */
    private static final long UNKNOWN_TOTAL = -1;

    /**
     * Creates a progress-tracking output stream wrapping the given destination.
     *
     * @param out                 the underlying output stream
     * @param reportIntervalBytes byte count between progress reports (must be positive)
     * @param callback            receives {@code (bytesTransferred, -1)} at interval boundaries;
     *                            the {@code -1} indicates indeterminate total
     */
    public ProgressOutputStream(OutputStream out, long reportIntervalBytes,
                                ProgressCallback callback) {
        // Counting happens beneath this filter, so getByteCount() reflects exactly the bytes
        // passed to the destination.
        super(new CountingOutputStream(Objects.requireNonNull(out, "out must not be null")));
        // This cast always succeeds because the constructor has just stored a CountingOutputStream
        // in out.
        this.countingStream = (CountingOutputStream) super.out;
        this.progressReporter = new IntervalProgressReporter(callback, reportIntervalBytes, UNKNOWN_TOTAL);
    }

    @Override
    public void write(int value) throws IOException {
        // Writes go straight to the counting stream. The progress check runs after each write
        // call, not per byte.
        countingStream.write(value);
        progressReporter.reportIfIntervalElapsed(countingStream.getByteCount());
    }

    @Override
    public void write(byte @NonNull [] buffer) throws IOException {
        // Without this override, FilterOutputStream would send the array through write(int), one
        // byte at a time.
        countingStream.write(buffer);
        progressReporter.reportIfIntervalElapsed(countingStream.getByteCount());
    }

    @Override
    public void write(byte @NonNull [] buffer, int offset, int length) throws IOException {
        // The count comes only from CountingOutputStream, so nothing is counted twice.
        countingStream.write(buffer, offset, length);
        progressReporter.reportIfIntervalElapsed(countingStream.getByteCount());
    }

    @Override
    public void close() throws IOException {
        // FilterOutputStream.close() flushes before closing, so the final count includes buffered
        // bytes. The total is still reported as -1.
        super.close();
        // Report final byte count at completion so callers see the total
        progressReporter.reportProgress(countingStream.getByteCount());
    }
}
