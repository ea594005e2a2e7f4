/*
 * Merges centroid peaks that sit close together in m/z. mergePeaks sorts the points by ascending
 * m/z, chains neighbours into groups by a ppm tolerance and hands each group to mergeGroup.
 * mergeGroup finds apex candidates, keeps only apexes separated by a deep enough valley, and turns
 * each kept apex into one point. That point has the apex intensity and an m/z from a log-parabola
 * fit or an intensity-weighted centroid. mergeOverlappingPeaks is the entry point that reads the
 * tolerance and cutoff from user preferences; no state is kept between calls.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.main.config.SettingsClassMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Merges centroid peaks that overlap in m/z.
 */
public final class SpectrumUtils2 {

    private SpectrumUtils2() {
    }

    /**
     * Merges overlapping centroid peaks using the mass tolerance and intensity cutoff settings.
     *
     * @param points the centroid points
     * @return the merged centroid points
     */
    public static Collection<MsPoint> mergeOverlappingPeaks(Collection<MsPoint> points) {
        // The settings are read from user preferences on every call, falling back to 50 ppm and
        // 0.7 when a key is absent.
        Preferences preferences = Preferences.userRoot().node(SettingsClassMap.UNTARGETED_IROA.getName());
        double massTolerancePpm = preferences.getDouble("MSMS precursor M/Z tolerance, ppm", 50.0);
        double intensityCutoff = preferences.getDouble(
                "Relative intensity cutoff for splitting overlapping peaks (0.00 - 1.00)", 0.7);
        return mergePeaks(points, massTolerancePpm, intensityCutoff);
    }

    /**
     * Groups peaks that are within mass tolerance and merges each group around its apexes.
     *
     * @param points the centroid points
     * @param massTolerancePpm the mass tolerance in parts per million
     * @param intensityCutoff the intensity cutoff used to split overlapping peaks
     * @return the merged centroid points
     */
    public static Collection<MsPoint> mergePeaks(Collection<MsPoint> points, double massTolerancePpm, double intensityCutoff) {
        if (points == null) {
            return Collections.emptyList();
        }
        // This also protects groupByMassTolerance, which reads sorted.get(0) without checking for
        // an empty list.
        if (points.size() < 2) {
            return new ArrayList<>(points);
        }

        // The sort is required because grouping compares each point only with its immediate
        // predecessor.
        List<MsPoint> sorted = points.stream()
                .sorted((alpha, beta) -> Double.compare(alpha.getMz(), beta.getMz()))
                .collect(Collectors.toList());

        List<MsPoint> result = new ArrayList<>();
        for (List<MsPoint> cluster : groupByMassTolerance(sorted, massTolerancePpm)) {
            result.addAll(mergeGroup(cluster, intensityCutoff));
        }
        return result;
    }

    /**
     * Groups are chained: the tolerance is measured from the previous point, not from the first
     * point, so one group can span more than the tolerance. At 50 ppm near m/z 200 the step limit
     * is 0.01, so 200.000, 200.009 and 200.018 form one group.
     */
    private static List<List<MsPoint>> groupByMassTolerance(List<MsPoint> sorted, double massTolerancePpm) {
        List<List<MsPoint>> result = new ArrayList<>();
        List<MsPoint> current = new ArrayList<>();
        current.add(sorted.get(0));
        for (int i = 1; i < sorted.size(); i++) {
            MsPoint previous = sorted.get(i - 1);
            MsPoint point = sorted.get(i);
            double tolerance = previous.getMz() * massTolerancePpm / 1_000_000.0;
            if ((point.getMz() - previous.getMz()) <= tolerance) {
                current.add(point);
            } else {
                result.add(current);
                current = new ArrayList<>();
                current.add(point);
            }
        }
        // The last open group is only added here, after the loop.
        result.add(current);
        return result;
    }

    private static List<MsPoint> mergeGroup(List<MsPoint> group, double intensityCutoff) {
        // A single point is returned as the same list, without any interpolation.
        if (group.size() == 1) {
            return group;
        }

        double[] intensities = group.stream().mapToDouble(MsPoint::getIntensity).toArray();
        // The map keys are used as indices into the group and sorted so that apexes are compared
        // left to right; if none are found, the most intense point becomes the only apex.
        List<Integer> apexes = new ArrayList<>(PeakDetector.findPeaks(intensities, 0.0).keySet());
        Collections.sort(apexes);
        if (apexes.isEmpty()) {
            apexes = List.of(indexOfMaxIntensity(intensities));
        }

        apexes = selectApexIndices(intensities, apexes, intensityCutoff);

        List<MsPoint> result = new ArrayList<>();
        for (Integer apex : apexes) {
            result.add(representativePoint(group, apex));
        }
        return result;
    }

    /**
     * Each apex is compared with the last kept one. Adjacent indices are never split. Otherwise
     * they split when the valley ratio is below the cutoff: with cutoff 0.7 a ratio of 0.5 keeps
     * both, while 0.8 keeps only the more intense one, and the earlier one wins on a tie.
     */
    private static List<Integer> selectApexIndices(double[] intensities, List<Integer> apexes, double intensityCutoff) {
        List<Integer> result = new ArrayList<>();
        result.add(apexes.get(0));
        for (int i = 1; i < apexes.size(); i++) {
            int previous = result.get(result.size() - 1);
            int current = apexes.get(i);

            boolean split = false;
            if (current - previous > 1) {
                int valleyIndex = PeakSplitter.findValleyIndex(intensities, previous, current);
                double ratio = PeakSplitter.valleyRatio(intensities[valleyIndex], intensities[previous],
                        intensities[current]);
                split = ratio < intensityCutoff;
            }

            if (split) {
                result.add(current);
            } else if (intensities[current] > intensities[previous]) {
                result.set(result.size() - 1, current);
            }
        }
        return result;
    }

    /**
     * Ties resolve to the lowest index.
     */
    private static int indexOfMaxIntensity(double[] intensities) {
        int maxIndex = 0;
        for (int i = 1; i < intensities.length; i++) {
            if (intensities[i] > intensities[maxIndex]) {
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * The result always keeps the apex intensity. Only the m/z changes: a parabola fit or
     * three-point centroid when both neighbours exist, a two-point centroid at a group edge, and
     * the apex itself when it is alone.
     */
    private static MsPoint representativePoint(List<MsPoint> group, int apexIndex) {
        MsPoint apex = group.get(apexIndex);
        boolean hasLeft = apexIndex > 0;
        boolean hasRight = apexIndex < group.size() - 1;

        if (hasLeft && hasRight) {
            MsPoint left = group.get(apexIndex - 1);
            MsPoint right = group.get(apexIndex + 1);

            Double interpolatedMz = interpolatedCentroidMz(left, apex, right);
            if (interpolatedMz != null) {
                return new MsPoint(interpolatedMz, apex.getIntensity());
            }

            return weightedCentroid(Arrays.asList(left, apex, right), apex.getIntensity());
        }

        if (hasLeft) {
            return weightedCentroid(Arrays.asList(group.get(apexIndex - 1), apex), apex.getIntensity());
        }

        if (hasRight) {
            return weightedCentroid(Arrays.asList(apex, group.get(apexIndex + 1)), apex.getIntensity());
        }

        return apex;
    }

    /**
     * Fits a parabola through the log intensities of three points and returns the m/z of its
     * maximum, or {@code null} if there is no maximum within the range of the points.
     */
    private static Double interpolatedCentroidMz(MsPoint left, MsPoint apex, MsPoint right) {
        double x0 = left.getMz();
        double x1 = apex.getMz();
        double x2 = right.getMz();
        double y0 = Math.log(left.getIntensity());
        double y1 = Math.log(apex.getIntensity());
        double y2 = Math.log(right.getIntensity());

        double dx0 = x1 - x0;
        double dx1 = x2 - x1;
        if (dx0 == 0 || dx1 == 0) {
            return null;
        }

        double slope0 = (y1 - y0) / dx0;
        double slope1 = (y2 - y1) / dx1;
        double curvature = (slope1 - slope0) / (x2 - x0);
        // A non-negative curvature gives no maximum, so no peak centre can be found.
        if (curvature >= 0) {
            return null;
        }

        // For y = a·x² + b·x + c, the divided difference slope0 equals a·(x0 + x1) + b. So this
        // line recovers b, and the vertex lies at -b / (2a).
        double slope = slope0 - curvature * (x0 + x1);
        double center = -slope / (2 * curvature);
        // The negated check also returns null when the centre is NaN, for example after taking the
        // log of non-positive intensities.
        if (!(center >= x0 && center <= x2)) {
            return null;
        }
        return center;
    }

    /**
     * The m/z is the sum of m/z times intensity divided by the summed intensity. For 100.0 with
     * intensity 1 and 100.1 with intensity 3 this gives 400.3 / 4 = 100.075.
     */
    private static MsPoint weightedCentroid(List<MsPoint> points, double intensity) {
        double sum = points.stream().mapToDouble(point -> point.getMz() * point.getIntensity()).sum();
        double norm = points.stream().mapToDouble(MsPoint::getIntensity).sum();
        return new MsPoint(sum / norm, intensity);
    }
}
