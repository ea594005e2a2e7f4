package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Produces the list of spectrum peaks eligible to serve as fragment-nodes for a precursor.
 *
 * <p>All peaks at or below a given m/z threshold are considered. Weak peaks can optionally be
 * filtered out via a relative intensity cutoff. The precursor itself is always kept.
 */
public final class PrecursorPeaks {

    private PrecursorPeaks() {
    }

    /**
     * Extracts peaks that can serve as fragment-nodes for the given precursor.
     *
     * @param points         MS2 point list
     * @param precursor      detected precursor peak (anchor), may be {@code null}
     * @param maxMz          upper m/z limit
     * @param intensityRatio relative cutoff (0..1) against the maximum intensity at or below the
     *                       limit; peaks with lower intensity are dropped
     * @return ordered (descending m/z) list of kept peaks, containing all peaks up to the
     *         limit that passed the intensity filter plus the precursor itself
     */
    public static List<MsPoint> peaksBelowPrecursor(Collection<MsPoint> points, MsPoint precursor,
            double maxMz, double intensityRatio) {

        List<MsPoint> result = new ArrayList<>();
        if (precursor != null) {
            result.add(precursor);
        }

        // The limit is the lower of the precursor m/z and maxMz; without a precursor only maxMz
        // applies.
        double limit = Math.min(precursor != null ? precursor.getMz() : Double.MAX_VALUE, maxMz);

        // reference intensity = maximum at or below the limit
        MsPoint[] sorted = points.stream()
                .sorted((a, b) -> Double.compare(b.getMz(), a.getMz()))
                .toArray(MsPoint[]::new);
        // A ratio of zero or less disables the filter by leaving the cutoff at 0.
        double reference = intensityRatio > 0 ? NeutralLossFinder.maxIntensityBelow(sorted, limit) : 0;
        // E.g. reference intensity 1000 with ratio 0.05 drops peaks below 50.
        double cutoff = intensityRatio > 0 ? reference * intensityRatio : 0;

        for (MsPoint point : sorted) {
            // Identity check: the precursor was added up front regardless of limit or intensity,
            // so it is skipped here to avoid a duplicate.
            if (point == precursor) {
                continue;
            }
            if (point.getMz() > limit || point.getIntensity() < cutoff) {
                continue;
            }
            result.add(point);
        }
        // Re-sorted because the precursor was inserted first, outside the descending order.
        result.sort((a, b) -> Double.compare(b.getMz(), a.getMz()));
        return result;
    }
}
