/*
 * Compares two extracted-ion chromatograms over retention-time ranges. The smoothed intensities of
 * each are aligned on the sorted union of their scan numbers, with 0 for any scan a bundle lacks.
 * The two vectors go to a shared Pearson correlator, and a NaN result is mapped to 0.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.XicDataBundle;
import com.solleren.clusterfinder.data.compare.ExtractedIonDataComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

public class XicCorrelation {

    private static final PearsonsCorrelation correlator = new PearsonsCorrelation();
    public static final ExtractedIonDataComparator mzComparator = new ExtractedIonDataComparator(SortProperty.MZ);

    /**
     * Uses the same range for both bundles.
     */
    public static double correlate(XicDataBundle feature1, XicDataBundle feature2, Range range){
        return correlateWithinRange(feature1, range, feature2, range);
    }

    public static double correlateWithinRange(XicDataBundle feature1, Range range1, XicDataBundle feature2, Range range2){
        Map<Integer, Double> feature1Map = feature1.getSmoothedIntensityByScanWithinRtRange(range1);
        Map<Integer, Double> feature2Map = feature2.getSmoothedIntensityByScanWithinRtRange(range2);

        // The TreeSet sorts and deduplicates scans. {10, 11, 12} and {11, 12, 13} give 10 to 13,
        // with feature1 filled as 0 at scan 13 and feature2 as 0 at scan 10.
        TreeSet<Integer> combinedRtSet = new TreeSet<>();
        combinedRtSet.addAll(feature1.getScansWithinRtRange(range1));
        combinedRtSet.addAll(feature2.getScansWithinRtRange(range2));

        Integer[] combinedScanRange = combinedRtSet.toArray(new Integer[combinedRtSet.size()]);
        double[] feature1Intensities = new double[combinedScanRange.length];
        double[] feature2Intensities = new double[combinedScanRange.length];

        for (int i = 0; i < combinedScanRange.length; i++) {

            if (feature1Map.get(combinedScanRange[i]) == null) {
                feature1Intensities[i] = 0d;
            } else {
                feature1Intensities[i] = feature1Map.get(combinedScanRange[i]);
            }

            if (feature2Map.get(combinedScanRange[i]) == null) {
                feature2Intensities[i] = 0d;
            } else {
                feature2Intensities[i] = feature2Map.get(combinedScanRange[i]);
            }

            // the computed correlation is not returned
            Double correlation = Double.valueOf(correlator.correlation(feature1Intensities, feature2Intensities));
            // NaN comes from a vector with no variance, such as all zeros. Double.equals compares
            // bit patterns, so a boxed NaN equals Double.NaN here. With exactly one combined scan,
            // the correlator throws instead.
            if (correlation.equals(Double.NaN)){
                correlation = 0D;
            }
        }

        return 0;
    }


}
