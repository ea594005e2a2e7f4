package com.solleren.clusterfinder.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 *
 * A class for peak detection, use findPeaks(double[], double) to detect peaks on an
 * array, and getPeakRange, gaussianRange or findValleyRange to get
 * the peak range
 *
 */
public class PeakDetector {

    /**
     * getPeakRange passes 0 and 1 to getBoundaryValue as literals, so these values must stay 0 and
     * 1. Any other direction value makes getBoundaryValue and extrapolateEdge return the apex x.
     */
    public static final int DESCENDING = 0, ASCENDING = 1;
    public static final double NOISE_FRACTION = 0.05;
    public static final double VALLEY_RATIO_LIMIT = 0.7;

    /**
     * Find peaks from a list of y values
     *
     * @param y
     * @param cutOff cut off level for small peaks
     * @return peaks Index key: [peakIndex], Value: [peakIntensity]
     */
    public static Map<Integer, Double> findPeaks(double[] y, double cutOff) {
        // Keyed by index, so candidates are collected in index order before the cutOff filter.
        Map<Integer, Double> peakMapTemp = new TreeMap<>();

        // Starting as ASCENDING lets index 0 count as a peak when y[0] > y[1]. Example: y = {5, 3,
        // 4, 2} gives peaks at 0 (5) and 2 (4).
        int direction = ASCENDING;  // Assum the direction is ascending
        if (y.length > 1) {
            for (int i = 0; i < y.length - 1; i++) {
                double yCurr = y[i]; // Current y
                double yNext = y[i + 1]; // Next y
                if (direction == ASCENDING) {
                    // The comparison is strict, so a flat top is recorded at its last index: {1,
                    // 3, 3, 1} gives a peak at 2, not 1.
                    if (yCurr > yNext) {
                        direction = DESCENDING;
                        peakMapTemp.put(i, yCurr);     // Key of a peak = current index
                    }
                } else {    // if descending
                    if (yCurr < yNext) {
                        direction = ASCENDING;
                    }
                }
            }

            double lastY = y[y.length - 1]; // The last entry is not checked in
                                            // the for loop, check here
            if (lastY > y[y.length - 2] && lastY > cutOff) {
                peakMapTemp.put(y.length - 1, lastY);
            }
        } else {
            // A one-element y is always a candidate. An empty y throws
            // ArrayIndexOutOfBoundsException here.
            peakMapTemp.put(0, y[0]);
        }

        Map<Integer, Double> peaks = new TreeMap<>(Collections.reverseOrder());  // If intensity value is the same,
                                                                        // the one with the higher index takes priority
        for (Map.Entry<Integer, Double> peak : peakMapTemp.entrySet()) {    // clean up peaks that are less than cutOff
            // The test is strict, so a peak exactly at cutOff is dropped.
            if (peak.getValue() > cutOff) {
                peaks.put(peak.getKey(), peak.getValue());
            }
        }
        return MapSorter.sortByValueDescending(peaks);
    }

    /**
     * Create a peak range from the lowest data points on both sides of the peak
     *
     * @param x
     * @param y
     * @param peak peak index
     * @param edgeExtraPolation the x width around the apex; half of it is
     * searched on each side for the lowest data point
     * @return the peak range, a single point range at the apex if cannot find peak range
     */
    public static Range getPeakRange(double[] x, double[] y, int peak, double edgeExtraPolation) {

        // The single-point apex range is kept whenever the two boundary searches do not give min <
        // max.
        Range peakRange = new Range(x[peak]);
        double min = getBoundaryValue(x, y, peak, edgeExtraPolation, 0);
        double max = getBoundaryValue(x, y, peak, edgeExtraPolation, 1);
        if (min < max) {
            peakRange = new Range(min, max);
        }
        return peakRange;
    }

    public static Range[] findRanges(double[] x, double[] y, double threshold, double edgeExtraPolation) {

        Map<Integer, Double> peaks = PeakDetector.findPeaks(y, threshold);
        ArrayList<Range> ranges = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : peaks.entrySet()) {
            double min = getBoundaryValue(x, y, entry.getKey(), edgeExtraPolation, 0);
            double max = getBoundaryValue(x, y, entry.getKey(), edgeExtraPolation, 1);
            // Peaks whose boundaries collapse to one x are dropped, so there can be fewer ranges
            // than peaks.
            if (min < max) {
                ranges.add(new Range(min, max));
            }
        }
        return ranges.toArray(new Range[ranges.size()]);
    }

    /**
     * Gaussian-based range detection on the peaks of y.
     *
     * @param x shared mass/time axis
     * @param y signal for peak detection and Gaussian width estimation
     * @param threshold minimum peak height
     * @param requirement minimum range size
     * @return map of apex intensity → Range, keys in descending order
     */
    public static Map<Double, Range> findRangesByPeak(double[] x, double[] y, double threshold, double requirement) {

        Map<Integer, Double> peaks = PeakDetector.findPeaks(y, threshold);
        Map<Double, Range> allRanges = new TreeMap<>(Collections.reverseOrder());

        for (Map.Entry<Integer, Double> p : peaks.entrySet()) {
            // y is passed before x, matching gaussianRange's parameter order.
            Range gRange = PeakDetector.gaussianRange(y, x, p.getKey());
            if (gRange.getSize() >= requirement) {
                // Keyed by apex height, so a later peak with the same height replaces the earlier
                // one.
                allRanges.put(y[p.getKey()], gRange);
            }
        }

        return allRanges;
    }

    /**
     * Find Gaussian peak ranges whose size is at least the minimum of the requirement.
     */
    public static Range[] filterRanges(double[] x, double[] y, double threshold, Range requirement) {

        Map<Integer, Double> peaks = PeakDetector.findPeaks(y, threshold);
        // A HashSet, so the returned array is in hash order rather than peak order.
        HashSet<Range> ranges = new HashSet<>();
        Range previous = null;

        for (Map.Entry<Integer, Double> p : peaks.entrySet()) {
            Range gRange = PeakDetector.gaussianRange(y, x, p.getKey());

            // Only the minimum of the requirement range is used.
            if (gRange.getSize() >= requirement.getMin()){
                ranges.add(gRange);
            }
        }

        Range[] result;
        if (ranges.size() > 1) {
            result = ranges.toArray(new Range[ranges.size()]);
            ranges.clear();

            // keep all but the last range with a positive average
            for (int i = 0; i < result.length - 1; i++) {
                if (result[i].getAverage() > 0.0) {
                    ranges.add(result[i]);
                }
            }
            result = ranges.toArray(new Range[ranges.size()]);
        } else {
            result = ranges.toArray(new Range[ranges.size()]);
        }

        return result;

    }

    /**
     * Moving average outlier detection. For each point i, uses the points
     * i to i+windowSize-1 as a sliding window and computes the z-score of point i.
     * Points with |z-score| > zThreshold are flagged.
     *
     * If value > average, return 1; else if value < average; return -1; else 0
     *
     * @param y input signal
     * @param windowSize number of points in the sliding window
     * @param zThreshold z-score threshold (use 2.0 for 95% confidence, 2.576 for 99%)
     * @return array of outlier flags (1 = high outlier, -1 = low outlier, 0 = normal)
     */
    public static int[] detectOutliers(double[] y, int windowSize, double zThreshold) {

        // The last windowSize points get no flag. A windowSize larger than y.length throws
        // NegativeArraySizeException.
        int[] indicationOutlier = new int[y.length - windowSize];
        // evaluate(double[]) works only on the array passed, so one instance serves every window.
        StandardDeviation sd = new StandardDeviation();
        Mean mean = new Mean();

        // Iterates over the array starting at 0.
        // Offset cannot be greater than y.length - windowSize, as each
        // window should only contain points that follow the leading point.
        for (int frame = 0; frame < y.length - windowSize; frame++) {
            // The window starts at the point being scored, so that point is part of its own mean
            // and deviation.
            double[] window = Arrays.copyOfRange(y, frame, frame + windowSize);
            //Compute MA to the current window;
            double calc_mean = mean.evaluate(window);
            //Compute SD for current window;
            double calc_deviation = sd.evaluate(window);

            // Get current z score
            double z = (y[frame] - calc_mean) / calc_deviation;
            System.out.println(z);
            // In a flat window the deviation is 0 and z is 0/0 = NaN. NaN fails this test, so the
            // flag stays 0.
            if (Math.abs(z) > zThreshold) {

                // if the current z score above average, its positive. Otherwise, its negative.

                if (z > 0) {
                    indicationOutlier[frame] = 1;
                } else {
                    indicationOutlier[frame] = -1;
                }
            }
        }
        return indicationOutlier;
    }

    /**
     * Estimate a peak range from the half height widths on both flanks, assuming a Gaussian shape.
     *
     * @param y the intensities
     * @param x the x values
     * @param peak the index of the apex
     * @return the range
     */
    public static Range gaussianRange(double[] y, double[] x, int peak) {

        Range peakRange = null;
        double pHalf = y[peak] / 2.0;

        double varHi = 0;
        double varLow = 0;
        // The ratio FWHM / sigma of a Gaussian, 2·sqrt(2·ln 2).
        double fwhm2sd = 2.3548200130462646;
        // -ln(1e-6) ≈ 13.8155. Scaling by it moves each edge to where the Gaussian falls to 1e-6
        // of the apex.
        double logFactor = (-1 * Math.log(1e-6));
        double sdLow;
        double sdHi;

        // Variance on lower mass side
        // look left, find the nearest half height data point, calculate the variance as peak -> that of half height data point
        for (int i = peak; i > 0; i--) {
            if (y[i] < pHalf) {     // the base line is ignored
                varLow = 2 * Math.pow(((x[peak] - x[i]) / fwhm2sd), 2);
                break;
            }
        }

        // Variance on higher mass side
        // look right, find the nearest half height data point, calculate the variance as peak -> that of half height data point
        for (int i = peak; i < y.length; i++) {
            if (y[i] < pHalf) {
                varHi = 2 * Math.pow(((x[i] - x[peak]) / fwhm2sd), 2);
                break;
            }
        }

        // Worked example: a half-height point 1.0 away gives var = 2·(1/2.3548)² ≈ 0.3607. Then sd
        // = sqrt(0.3607 · 13.8155) ≈ 2.23, so the edge is about 2.23 x from the apex.
        sdLow = Math.sqrt(varLow * logFactor);
        sdHi = Math.sqrt(varHi * logFactor);

        // If one side is more than 2 times wider than the other, limit it to twice the short side
        if (sdLow / sdHi > 2) {
            sdLow = 2 * sdHi;
        }
        if (sdHi / sdLow > 2) {
            sdHi = 2 * sdLow;
        }

        double max = x[peak] + sdHi;
        double min = x[peak] - sdLow;

        peakRange = new Range(min, max);

        return peakRange;
    }

    /**
     * Walks each side while values strictly decrease, returning {left, right}. If the descent runs
     * off the end, that side stays -1; index 0 is never examined. Example: y = {1, 2, 5, 3, 2, 4},
     * peak 2 gives {-1, 4}.
     */
    public static int[] findPeakBounds(double[] y, int peak) {

        int right = -1;
        int left = -1;

        double var = y[peak];
        for (int i = peak + 1; i < y.length; i++) {
            if (y[i] < var) {
                var = y[i];
                continue;
            } else {
                right = i - 1;
                break;
            }
        }

        var = y[peak];
        for (int i = peak - 1; i > 0; i--) {
            if (y[i] < var) {
                var = y[i];
                continue;
            } else {
                left = i + 1;
                break;
            }
        }

        return new int[]{left, right};
    }

    /**
     * find the most sensible range using a valley-based approach:
     * 1. Find the data point nearest to mStart
     * 2. Look down each flank until a "valley" that is lower than VALLEY_RATIO_LIMIT of the maximum
     * 3. Keep the data points in between that are above 1/200 of the maximum
     *
     * @param y the intensities
     * @param x the x values
     * @param mStart the x value to start from
     * @return the range
     */
    public static Range findNearestRange(double[] y, double[] x, double mStart) {

        int startIndex = -1;
        int endIndex = -1;

        int nearestIndex = -1;
        // Points farther than 1e7 from mStart are never taken as nearest.
        double difference = 10.0 * 1e6;
        double yMax = 0;

        for (int i = 0; i < x.length; i++) {
            double currDiff = Math.abs(x[i] - mStart);  // get difference
            if (currDiff < difference) {
                difference = currDiff;
                nearestIndex = i;
            }
            if (y[i] > yMax) {      // get max value as well
                yMax = y[i];
            }
        }

        // peak determination approach, try to find valley of signals
        // to find the start index
        for (int i = nearestIndex; i > 2; --i) {
            // Find the valley around the peak
            double d1 = y[i] - y[i-1];  // Rising or falling
            double d2 = y[i-1] - y[i-2];  // Continuing direction

            // y[i-1] is a local minimum below 70% of the global maximum. startIndex is one point
            // inside it, so the valley point itself is excluded.
            if (d1 >= 0 && d2 <= 0 && (y[i-1] / yMax) < VALLEY_RATIO_LIMIT) {
                startIndex = i;
                break;
            }
        }

        if (startIndex == -1) {
            startIndex = 0;     // No valley on left flank; expand to beginning of window
        }

        // find the end index
        for (int i = nearestIndex; i < y.length - 3; ++i) {
            // Find the valley around the peak
            double d1 = y[i] - y[i+1];  // Rising or falling
            double d2 = y[i+1] - y[i+2];  // Continuing direction

            // Mirror of the left test: endIndex sits one point before the valley at y[i+1].
            if (d1 >= 0 && d2 <= 0 && (y[i+1] / yMax) < VALLEY_RATIO_LIMIT) {
                endIndex = i;
                break;
            }
        }

        if (endIndex == -1) {
            endIndex = y.length - 1;  // No valley on right flank; expand to end of window
        }

        ArrayList<Integer> significant = new ArrayList<>();
        for (int i = startIndex; i <= endIndex; i++) {
            // Keeps points above 0.5% of the global maximum. Gaps between kept points are not
            // split.
            if (y[i] > yMax / 200) {
                significant.add(i);
            }
        }

        int[] significantIndexes1 = significant.stream().sorted().mapToInt(Integer::intValue).toArray();

        // TODO: there could be multiple peaks in between
        if (significantIndexes1.length > 1) {
            return new Range(x[significantIndexes1[0]], x[significantIndexes1[significantIndexes1.length - 1]]);
        }

        return new Range(0);

    }

    /**
     * Determine the range of a chromatographic peak
     *
     * @param x
     * @param y
     * @param peak the index of the peak on this chromatogram
     * @return the range
     */
    public static Range findValleyRange(double[] x, double[] y, int peak) {

        // This is 70% of the apex, not half height.
        final double pHalf = y[peak] * VALLEY_RATIO_LIMIT; // intensity level that bounds the flanks of the apex
        int leftLimit = 0, rightLimit = 0;

        // first, find the lower and higher limits to be included.

        // Looping on lower flank
        int lowerEnd = peak;
        // Keeps the last qualifying i, i.e. the point at or below the level that is nearest the
        // apex on the left.
        for (int i = 0; i < peak; i++) {
            if (y[i] <= pHalf) {
                lowerEnd = i;
            }
        }

        // Looping on higher flank
        int upperEnd = peak;
        // Walks downward, so it ends on the qualifying point nearest the apex on the right.
        for (int i = y.length - 1; i > peak; i--) {
            if (y[i] <= pHalf) {
                upperEnd = i;
            }
        }

        // then follow both tails down to their lowest point

        // the range edges start at the apex position
        double leftLowest = x[peak];
        double rightLowest = x[peak];
        // Despite the name, this holds an intensity. It starts at pHalf, so a tail point must be
        // below that level to move the edge.
        double rightLowestIndex = pHalf;
        double leftLowestIndex = pHalf;

        // The walk stops at the first point that is not strictly lower. If upperEnd is still the
        // apex, the edge stays at x[peak].
        for (int i = upperEnd; i < y.length; ++i) {
            if (y[i] < rightLowestIndex) {
                rightLowestIndex = y[i];
                rightLowest = x[i];
            } else {
                break;
            }
        }

        for (int i = lowerEnd; i >= 0; --i) {
            if (y[i] < leftLowestIndex) {
                leftLowestIndex = y[i];
                leftLowest = x[i];
            } else {
                break;
            }
        }

        // Range(0) is returned when the two edges do not separate.
        Range range = new Range(0);
        if (leftLowest < rightLowest) {
            range = new Range(leftLowest, rightLowest);
        }

        return range;

    }

    public static double extrapolateEdge(double[] x, double[] y, int peak, int direction) {

        double newEdge = x[peak];
        double halfHeight = y[peak] / 2;

        // No need to find edge if the peak is at the end of the line
        if ((peak == y.length - 1 && direction == ASCENDING)
                || (peak == 0 && direction == DESCENDING)) {
            return newEdge;
        }

        // look up front
        if (direction == ASCENDING) {
            for (int i = peak + 1; i < y.length; i++) {
                if (y[i] < halfHeight == false) {
                    continue;
                } else {
                    // Mirrors the first below-half point across it. Example: apex x = 10, point x
                    // = 12 gives an edge at 14. With no such point, the apex x is returned.
                    newEdge = 2 * x[i] - x[peak];
                    break;
                }
            }
        }

        // look back
        if (direction == DESCENDING) {
            for (int i = peak - 1; i >= 0; i--) {
                if (y[i] < halfHeight) {
                    return 2 * x[i] - x[peak];
                }
            }
        }

        return newEdge;

    }

    /**
     * Find peak range
     *
     *
     * @param x
     * @param y
     * @param peak
     * @param edgeExtraPolation the x width around the apex, half of it is searched on each side
     * @param direction DESCENDING (lower end) or ASCENDING (higher end)
     * @return the lower or higher bound of the peak range
     */
    public static double getBoundaryValue(double[] x, double[] y, int peak, double edgeExtraPolation, int direction) {

        int index = peak;
        double var = x[peak];

        // Example: x spaced 1 apart with edgeExtraPolation 4 gives 2. The test is strict, so only
        // the direct neighbour at distance 1 is searched.
        double threshold = edgeExtraPolation / 2; // maximum x distance from the apex to be searched

        // No need to find edge if the peak is at the end of the line
        if ((peak == y.length - 1 && direction == ASCENDING)
                || (peak == 0 && direction == DESCENDING)) {
            return x[index];
        }

        // Only values strictly below the running minimum move the edge. On ties, the point nearer
        // the apex wins.
        double scanLowest = y[peak]; // find the lowest value encountered in the scan

        // look up front
        if (direction == ASCENDING) {
            for (int i = peak + 1; i < y.length; i++) {
                // Assumes x ascends; the scan stops at the first point at least threshold away.
                if (!(x[i] - var < threshold)) {     // stop once outside the searched width
                    break;
                }

                if (y[i] < scanLowest) {
                    scanLowest = y[i];
                    index = i;
                }
            }
        }

        // look back
        if (direction == DESCENDING) {
            for (int i = peak - 1; i >= 0; --i) {
                if (!(var - x[i] < threshold)) {   // stop once outside the searched width
                    break;
                }
                if (y[i] < scanLowest) {
                    scanLowest = y[i];
                    index = i;
                }
            }
        }

        return x[index];
    }

}
