/*
 * Pairs the C12 and C13 base-peak XIC bundles of one candidate with each one's RT range and
 * base-peak RT and a peak correlation value. From these it derives combined measures: total area,
 * mean base-peak RT, the union of the two RT ranges and their overlap.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.utils.Range;

/**
 * Pair of C12 and C13 base peak XICs with their RT ranges
 * 
 */
public class IROAXicGroup {
    private XicDataBundle bpC12Bundle;
    private XicDataBundle bpC13Bundle;
    private Range c12RTRange;
    private Range c13RTRange;
    private double c12bpRt;
    private double c13bpRt;

    private double peakCorrelation;

    public IROAXicGroup(XicDataBundle bpC12Bundle, XicDataBundle bpC13Bundle, Range c12RTRange, Range c13RTRange, double c12bpRt, double c13bpRt,
                        double peakCorrelation) {
        this.bpC12Bundle = bpC12Bundle;
        this.bpC13Bundle = bpC13Bundle;
        this.c12RTRange = c12RTRange;
        this.c13RTRange = c13RTRange;
        this.c12bpRt = c12bpRt;
        this.c13bpRt = c13bpRt;
        this.peakCorrelation = peakCorrelation;
    }

    /**
     * Sum of the raw C12 and C13 areas within their RT ranges
     */
    public double getTotalArea() {
        // Each bundle's raw area is taken within its own RT range, not within a shared one.
        return bpC12Bundle.getRawAreaWithinRtRange(c12RTRange) + bpC13Bundle.getRawAreaWithinRtRange(c13RTRange);
    }

    public double getAverageRt() {
        // Plain mean of the two base-peak RTs; 5.0 and 5.2 give 5.1.
        return (c12bpRt + c13bpRt) / 2;
    }

    public XicDataBundle getBpC12Bundle() {
        return bpC12Bundle;
    }

    public XicDataBundle getBpC13Bundle() {
        return bpC13Bundle;
    }

    public Range getC12RTRange() {
        return c12RTRange;
    }

    public Range getC13RTRange() {
        return c13RTRange;
    }

    public Range getCompleteRTRange() {
        // Starts from a new Range built from the C12 range and extends it by the C13 range.
        Range completeRange = new Range(c12RTRange);
        completeRange.extendRange(c13RTRange);
        return completeRange;
    }

    public Range getRTRangeIntersection() {
        // The overlap runs from the later start to the earlier end; [1, 3] and [2, 4] give [2, 3].
        double min = Math.max(c12RTRange.getMin(), c13RTRange.getMin());
        double max = Math.min(c12RTRange.getMax(), c13RTRange.getMax());

        // The comparison is strict, so ranges that only touch, such as [1, 2] and [2, 3], return
        // null, as disjoint ranges do.
        if (min < max) {
            return new Range(min, max);
        }

        return null;
    }

    public double getC12bpRt() {
        return c12bpRt;
    }

    public double getC13bpRt() {
        return c13bpRt;
    }

    public double getPeakCorrelation() {
        return peakCorrelation;
    }
    
}
