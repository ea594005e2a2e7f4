package com.solleren.clusterfinder.persistence.io;

import java.util.Objects;

/**
 * Shared progress-reporting logic used by {@link ProgressInputStream} and {@link ProgressOutputStream}.
 *
 * <p>Tracks bytes transferred and invokes the callback whenever at least one reporting
 * interval has passed since the last report.
 */
final class IntervalProgressReporter {

    /** Default reporting interval: 256 KB. */
    static final long DEFAULT_REPORT_INTERVAL_BYTES = 256 * 1024;

    private final ProgressCallback callback;
    private final long reportIntervalBytes;
    private final long totalBytes;

    /** The byte count at the last callback invocation. */
    private long lastReportedBytes;

    /**
     * totalBytes is passed through to every callback unchanged. -1 means unknown.
     */
    IntervalProgressReporter(ProgressCallback callback, long reportIntervalBytes, long totalBytes) {
        this.callback = Objects.requireNonNull(callback, "callback must not be null");
        // A zero interval would fire the callback on every call, even reads of zero bytes.
        if (reportIntervalBytes <= 0) {
            throw new IllegalArgumentException("reportIntervalBytes must be positive");
        }
        this.reportIntervalBytes = reportIntervalBytes;
        this.totalBytes = totalBytes;
        this.lastReportedBytes = 0;
    }

    /**
     * Check whether enough bytes have accumulated since the last report and fire the callback if so.
     *
     * @param totalTransferred the cumulative byte count so far
     */
    void reportIfIntervalElapsed(long totalTransferred) {
        // Reports at the real count, not at interval multiples. With a 262144-byte interval and
        // 100000-byte reads, it fires at 300000 and then at 600000. It fires at most once per
        // call, however many intervals passed.
        if (totalTransferred - lastReportedBytes >= reportIntervalBytes) {
            callback.onProgress(totalTransferred, totalBytes);
            lastReportedBytes = totalTransferred;
        }
    }

    /**
     * Unconditionally fire the callback at the current byte count (e.g., on stream close).
     *
     * @param totalTransferred the final cumulative byte count
     */
    void reportProgress(long totalTransferred) {
        // Fires even when the count has not changed since the last report, so the final value may
        // repeat.
        callback.onProgress(totalTransferred, totalBytes);
    }
}
