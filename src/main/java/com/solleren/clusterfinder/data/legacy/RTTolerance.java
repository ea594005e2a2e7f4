package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.utils.Range;

/**
 * An absolute retention time tolerance, in the time unit of the retention times it is applied to.
 */
public class RTTolerance {

    private final double tolerance;

    public RTTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * @return the window rt - tolerance to rt + tolerance
     */
    public Range getToleranceRange(double rt) {
        // Example: rt 5.0 and tolerance 0.1 give 4.9 to 5.1. A negative tolerance passes a lower
        // bound above the upper.
        return new Range(rt - tolerance, rt + tolerance);
    }
}
