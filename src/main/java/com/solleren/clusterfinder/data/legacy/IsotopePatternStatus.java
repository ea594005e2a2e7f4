package com.solleren.clusterfinder.data.legacy;

/**
 * Marks whether a pattern was seen in data or derived from it.
 */
public enum IsotopePatternStatus {
    /** actually detected in real data */
    DETECTED,
    /** predicted e.g. fragment of detected precursor */
    PREDICTED
}
