package com.solleren.clusterfinder.persistence.io;

/**
 * Callback interface for reporting step-level progress during multi-step I/O operations.
 *
 * <p>Unlike {@link ProgressCallback} (byte-level streaming progress),
 * {@code ProgressReporter} fires at discrete steps.</p>
 */
@FunctionalInterface
public interface ProgressReporter {

    /**
     * Called when a step completes.
     *
     * @param step       index of the completed step
     * @param totalSteps total number of steps in the operation
     * @param detail     brief human-readable description of what just finished
     */
    void onStepComplete(int step, int totalSteps, String detail);

    /**
     * Notifies the reporter of a completed step; does nothing if the reporter is {@code null}.
     */
    static void notifyStep(ProgressReporter r, int step, int total, String detail) {
        // A null reporter is accepted, so call sites with optional reporters need no null check of
        // their own.
        if (r != null) {
            r.onStepComplete(step, total, detail);
        }
    }

    /** Same as {@link #notifyStep}; the writers call it under this name. */
    static void report(ProgressReporter r, int step, int total, String detail) {
        notifyStep(r, step, total, detail);
    }

    /** Same as {@link #notifyStep}; the readers call it under this name. */
    static void reportProgress(ProgressReporter r, int step, int total, String detail) {
        notifyStep(r, step, total, detail);
    }
}
