package com.solleren.clusterfinder.utils;

import java.io.Serializable;
import java.text.NumberFormat;

import umich.ms.util.DoubleRange;

/**
 * A closed interval of doubles (retention times, m/z values, ...). Both ends are part of the
 * range. The ends are stored as given; callers that may pass them in reverse order sort them
 * first.
 */
public class Range implements Serializable {

    private static final long serialVersionUID = 2471535466519498312L;

    private double min;
    private double max;

    /**
     * Both ends stay at 0.0, so a range made this way is the single point 0 until its ends are
     * changed.
     */
    protected Range() {
    }

    /**
     * A range of zero size holding just this value.
     */
    public Range(double value) {
        this.min = value;
        this.max = value;
    }

    public Range(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Copy constructor; the copy can be extended without changing the source.
     */
    public Range(Range range) {
        this.min = range.getMin();
        this.max = range.getMax();
    }

    /**
     * Takes the ends of a range read by the raw data library (e.g. a precursor isolation window).
     */
    public Range(DoubleRange range) {
        this.min = range.getLo();
        this.max = range.getHi();
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getSize() {
        // Negative when the ends were stored in reverse order; zero for a single value.
        return max - min;
    }

    public double getAverage() {
        return (min + max) / 2.0d;
    }

    /**
     * Both ends count as inside.
     */
    public boolean contains(double value) {
        return value >= min && value <= max;
    }

    /**
     * True when this range lies completely inside the other one (shared ends included).
     */
    public boolean isWithin(Range range) {
        // The ends are compared inclusively, so a range is within itself.
        return min >= range.getMin() && max <= range.getMax();
    }

    /**
     * Widens this range so that it also covers the given value.
     */
    public void extendRange(double value) {
        // Two separate checks rather than else-if: on a range whose ends are reversed, one value
        // can move both ends.
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    /**
     * Widens this range so that it also covers the other range. A gap between the two is covered
     * too.
     */
    public void extendRange(Range range) {
        extendRange(range.getMin());
        extendRange(range.getMax());
    }

    /**
     * @return the part both ranges share, or null when they do not meet. Ranges that only touch
     * give a range of zero size.
     */
    public Range getOverlap(Range range) {
        // The shared part runs from the larger start to the smaller end; for example, 10-12 and
        // 11-15 give 11-12.
        double lo = Math.max(min, range.getMin());
        double hi = Math.min(max, range.getMax());
        // Equal ends are kept as a zero-size overlap, so ranges that only touch still meet.
        if (lo > hi) {
            return null;
        }
        return new Range(lo, hi);
    }

    /**
     * True when the shared part covers at least minOverlapFraction of the shorter of the two
     * ranges. With a fraction of 0 any contact counts; a zero-size range overlaps whenever it lies
     * inside the other. For example 10-12 and 11-15 share 1 of the shorter 2, so they overlap at
     * 0.5 but not at 0.7.
     */
    public boolean overlapsWith(Range range, double minOverlapFraction) {
        Range overlap = getOverlap(range);
        if (overlap == null) {
            return false;
        }
        // Measured against the shorter range, so a short range lying inside a long one counts as
        // fully overlapping.
        double shorter = Math.min(getSize(), range.getSize());
        // Avoids dividing by zero. Reaching here means a zero-size range lies inside the other,
        // and minOverlapFraction is then ignored.
        if (shorter <= 0) {
            return true;
        }
        return overlap.getSize() / shorter >= minOverlapFraction;
    }

    /**
     * Formats as "min ~ max", the form used for ranges in tables and logs.
     */
    public String getFormattedString(NumberFormat format) {
        // a RangeParameter made without a format passes null: the plain numbers are written then
        if (format == null)
            return min + " ~ " + max;
        return format.format(min) + " ~ " + format.format(max);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Range)) {
            return false;
        }
        Range other = (Range) obj;
        // Double.compare treats NaN ends as equal and keeps 0.0 and -0.0 apart, the same way
        // Double.hashCode does, so equals and hashCode agree.
        return Double.compare(min, other.min) == 0 && Double.compare(max, other.max) == 0;
    }

    @Override
    public int hashCode() {
        // Mixes both ends, so 1 ~ 2 and 2 ~ 1 hash differently.
        return 31 * Double.hashCode(min) + Double.hashCode(max);
    }

    @Override
    public String toString() {
        // The same text getFormattedString writes when it is given no format.
        return min + " ~ " + max;
    }
}
