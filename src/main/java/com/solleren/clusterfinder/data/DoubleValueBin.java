/*
 * Groups double values that lie close together. A bin starts at one value with limits of plus or
 * minus window and accepts a new value only if it falls inside the current limits. After each
 * accepted value the limits are re-centred on the median of everything accepted so far, and bins
 * are ordered by that median.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.utils.Range;

import java.io.Serializable;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class DoubleValueBin implements Serializable, Comparable<DoubleValueBin> {

    private static final long serialVersionUID = -4413630040861948959L;
    private Range limits;
    private DescriptiveStatistics stats;
    private double window;

    protected DoubleValueBin() {
        // hidden
    }

    public DoubleValueBin(double value, double window) {
        this.window = window;
        this.stats = new DescriptiveStatistics();
        stats.addValue(value);
        limits = new Range(value - window, value + window);
    }

    public boolean addValue(double value) {
        if (limits.contains(value)) {
            stats.addValue(value);
            // Example: a bin started at 100.0 with window 0.5 accepts 100.4, so the median becomes
            // 100.2 and the limits move to 99.7 to 100.7; a later 99.6 is then rejected.
            limits = new Range(stats.getPercentile(50) - window, stats.getPercentile(50) + window);
            return true;
        } else {
            return false;
        }
    }

    public double[] getValues() {
        return stats.getValues();
    }

    public DescriptiveStatistics getStatistics() {
        return stats;
    }

    @Override
    public int compareTo(DoubleValueBin bin) {
        return Double.compare(stats.getPercentile(50), bin.getStatistics().getPercentile(50));
    }

}
