package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.ModificationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for operations used by feature-based workflows.
 */
public final class FeatureUtils {

    /** Minimum mass difference (Da) between two modifications to be treated as a distinct exchange group. */
    private static final double MIN_EXCHANGE_MASS_DIFF = 2.0;

    private FeatureUtils() {
    }

    /**
     * Returns the retention time range spanned by a feature's C12 base-peak scan and its
     * neighbouring flanking scans, or {@code null} when none of these scans has a retention time.
     *
     * @param feature     the IROA feature
     * @param flankScans  number of flanking scans around the base-peak scan to include
     * @return the retention time range, or {@code null} if undetermined
     */
    public static Range featureRetentionRange(IROAFeature feature, int flankScans) {
        // The scan list is the C12 base-peak scan plus up to flankScans neighbouring scans, as
        // returned by the feature.
        List<Integer> scans = feature.getScanWithFlanks(
                feature.getC12basePeak().getScan(), flankScans);
        Map<Integer, Double> retentionMap = feature.getScanRetentionMap();

        // These sentinels stay crossed (max < min) unless at least one scan has a retention time,
        // which is how "undetermined" is detected.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Integer scan : scans) {
            Double rt = retentionMap.get(scan);
            // Scans missing from the retention map are skipped rather than failing the whole
            // range.
            if (rt == null) {
                continue;
            }
            min = Math.min(min, rt);
            max = Math.max(max, rt);
        }
        // A single timed scan yields a zero-width range (min == max), not null.
        return max >= min ? new Range(min, max) : null;
    }

    /**
     * Returns the feature bins whose distinct data files include the given data file.
     *
     * @param bins  the candidate feature bins
     * @param file  the data file of interest
     * @return the bins containing the file (never {@code null})
     */
    public static List<IROAFeatureBin> binsContainingFile(Collection<IROAFeatureBin> bins, DataFile file) {
        List<IROAFeatureBin> selected = new ArrayList<>();
        for (IROAFeatureBin bin : bins) {
            if (bin.getDistinctDataFiles().contains(file)) {
                selected.add(bin);
            }
        }
        return selected;
    }

    /**
     * Matches feature bins to scan points (peaks) by accurate mass (m/z).
     *
     * <p>Only bins whose retention time lies within {@code [rtRange.min - rtMargin, rtRange.max + rtMargin]}
     * are considered. Each bin is matched to the closest peak within the ppm tolerance;
     * multiple bins competing for one peak are resolved in favour of the lowest error.
     *
     * @param points    the scan points of one data file
     * @param bins      candidate feature bins
     * @param ppm       mass error tolerance, ppm
     * @param rtRange   retention time range of reference peaks/bins
     * @param rtMargin  margin to extend the retention time range by
     * @return map of matched feature bin to the scan point representing it
     */
    public static Map<IROAFeatureBin, MsPoint> matchBinsToPoints(
            Collection<MsPoint> points, Collection<IROAFeatureBin> bins,
            double ppm, Range rtRange, double rtMargin) {
        // The margin widens both ends, e.g. range 5.0-6.0 with margin 0.5 accepts bins with
        // retention time 4.5 to 6.5 inclusive.
        double rtMin = rtRange.getMin() - rtMargin;
        double rtMax = rtRange.getMax() + rtMargin;

        Map<IROAFeatureBin, MsPoint> result = new HashMap<>();
        Map<MsPoint, Double> bestError = new HashMap<>();
        Map<MsPoint, IROAFeatureBin> bestBin = new HashMap<>();

        for (IROAFeatureBin bin : bins) {
            double rt = bin.getRetentionTime();
            if (rt < rtMin || rt > rtMax) {
                continue;
            }
            double mz = bin.getMonoisotopicMz();
            MsPoint closest = findClosestPoint(points, mz, ppm);
            if (closest == null) {
                continue;
            }
            // Relative error in ppm against the bin m/z, e.g. peak 500.0025 vs bin 500.0 gives
            // 0.0025 / 500 * 1e6 = 5 ppm.
            double error = Math.abs(closest.getMz() - mz) / mz * 1e6;
            Double existingError = bestError.get(closest);
            // A tie keeps the bin seen first, so iteration order of bins decides equal-error
            // conflicts.
            if (existingError != null && existingError <= error) {
                continue;
            }
            if (existingError != null) {
                // The displaced bin loses its match entirely and is not retried against its next
                // closest peak.
                result.remove(bestBin.get(closest));
            }
            bestError.put(closest, error);
            bestBin.put(closest, bin);
            result.put(bin, closest);
        }
        return result;
    }

    /**
     * Returns the point closest to the target m/z within the given error tolerance, or {@code null}.
     */
    private static MsPoint findClosestPoint(Collection<MsPoint> points, double mz, double ppm) {
        MsPoint best = null;
        double bestError = Double.MAX_VALUE;
        for (MsPoint point : points) {
            double error = Math.abs(point.getMz() - mz) / mz * 1e6;
            // Strict comparison keeps the first of equally close points.
            if (error <= ppm && error < bestError) {
                bestError = error;
                best = point;
            }
        }
        return best;
    }

    /**
     * Builds pairwise exchange modifications from the provided modifications.
     *
     * <p>For every pair of modifications whose mass difference is at least
     * {@link #MIN_EXCHANGE_MASS_DIFF}, a new {@link ModificationType#EXCHANGE exchange} modification
     * is created. For duplicate mass differences (after rounding to three decimal places) only the
     * first is kept.
     *
     * @param modifications source modifications
     * @return list of derived exchange modifications (never {@code null})
     */
    public static List<ChemicalModification> exchangeModifications(Collection<ChemicalModification> modifications) {
        List<ChemicalModification> result = new ArrayList<>();
        // Copied to a list so each unordered pair is visited exactly once by index.
        List<ChemicalModification> mods = new ArrayList<>(modifications);
        Set<Long> seenDiffs = new HashSet<>();
        for (int i = 0; i < mods.size(); i++) {
            for (int j = i + 1; j < mods.size(); j++) {
                ChemicalModification first = mods.get(i);
                ChemicalModification second = mods.get(j);
                // Absolute difference, so the derived correction is never negative regardless of
                // pair order.
                double diff = Math.abs(first.getMassCorrection() - second.getMassCorrection());
                if (diff < MIN_EXCHANGE_MASS_DIFF) {
                    continue;
                }
                // Rounded to thousandths as a key, e.g. diffs 18.0106 and 18.0108 both map to
                // 18011, so only the earlier pair produces a modification.
                if (!seenDiffs.add(Math.round(diff * 1000))) {
                    continue;
                }
                // Name follows list order, so the same pair always yields the same name for a
                // given input order.
                String name = first.getName() + "/" + second.getName() + " exchange";
                result.add(new ChemicalModification(name, name, 0, 1, diff, ModificationType.EXCHANGE));
            }
        }
        return result;
    }
}
