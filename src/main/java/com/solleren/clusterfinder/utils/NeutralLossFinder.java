package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.NeutralLossDifference;
import com.solleren.clusterfinder.data.TandemMassSpectrum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility for detecting neutral-loss relationships between MS/MS peaks
 * within a specified ppm tolerance, matched against chemical modifications.
 */
public class NeutralLossFinder {

    private static final double PPM               = 1_000_000;
    private static final double MASS_THRESHOLD      = 75.0;
    private static final double ABSOLUTE_TOLERANCE   = 0.01; // Da, for light losses
    private static final int MAX_SHIFT_COUNT        = 3;

    /**
     * Check if an m/z matches a base mass with C13 isotope shifts (+0, +1, +2, +3).
     * Returns the shift count (0 = monoisotopic, 1 = +1 C13 shift, etc.),
     * or -1 if no match.
     */
    public static int matchIsotopeShift(double mz, double baseMass, double ppmTolerance) {
        // Tries shifts 0 to 3 in order and returns the first within tolerance. For example, base
        // 200.0 and m/z 201.0034 give shift 1, at about 0.2 ppm.
        for (int shift = 0; shift <= MAX_SHIFT_COUNT; shift++) {
            double shiftedBase = baseMass + shift * SpectrumUtils.C13_MASS_DIFFERENCE;
            double ppmDiff = Math.abs(mz - shiftedBase) / shiftedBase * PPM;
            if (ppmDiff <= ppmTolerance) return shift;
        }
        return -1;
    }

    /**
     * Find neutral-loss relationships between the peaks of one spectrum,
     * each pair matched against the closest given ChemicalModification.
     *
     * @param spectrum               the spectrum to search
     * @param modifications chemical modifications whose mass corrections are tested
     * @param ppmTolerance           maximum ppm difference for a "match"
     * @return a List with one NeutralLossDifference per peak pair
     */
    public static List<NeutralLossDifference> findNeutralLosses(
            TandemMassSpectrum spectrum,
            Collection<ChemicalModification> modifications,
            double ppmTolerance) {
        List<MsPoint> points = getSpectrumPeaks(spectrum);
        return findNeutralLosses(points, spectrum.getParent(), modifications, ppmTolerance);
    }

    /**
     * Every pair i<j yields one entry, matched or not, so n points give n(n-1)/2 entries. The
     * observed delta is a minus b, which is positive for the descending m/z order that
     * getSpectrumPeaks returns.
     */
    public static List<NeutralLossDifference> findNeutralLosses(List<MsPoint> points,
                                                               MsPoint precursor,
                                                               Collection<ChemicalModification> modifications,
                                                               double ppmTolerance) {

        List<NeutralLossDifference> losses = new ArrayList<>();

        // compare pairs within points
        for (int i = 0; i < points.size(); i++) {
            for (int j = i + 1; j < points.size(); j++) {
                MsPoint a = points.get(i);
                MsPoint b = points.get(j);
                double deltaMzObserved = a.getMz() - b.getMz();

                // Reference comparison, so only the exact precursor instance counts; filterPeaks
                // adds that instance to the list itself.
                boolean parentChild = (a == precursor);

                ChemicalModification cmod = null;
                double ppmMin = Double.MAX_VALUE;
                for (ChemicalModification cm : modifications) {
                    double deltaMzTest = Math.abs(cm.getMassCorrection());
                    // Only the magnitude of the correction is tested; zero corrections are
                    // skipped.
                    if (deltaMzTest <= 0) continue;

                    double diffAbs = Math.abs(deltaMzObserved - deltaMzTest);

                    boolean isMatch;
                    // Below 75 Da an absolute 0.01 Da window is used, because a ppm window shrinks
                    // with mass. For example, 10 ppm of 18 Da is only 0.00018 Da.
                    if (deltaMzTest < MASS_THRESHOLD) {
                        isMatch = diffAbs <= ABSOLUTE_TOLERANCE;
                    } else {
                        double ppmDiff = (diffAbs / deltaMzTest) * PPM;
                        isMatch = ppmDiff <= ppmTolerance;
                    }

                    // ppmMin holds the relative error before scaling to ppm. The closest matching
                    // modification wins, and ties keep the earlier one.
                    if (isMatch && diffAbs / deltaMzTest < ppmMin) {
                        ppmMin = diffAbs / deltaMzTest;
                        cmod = cm;
                    }
                }

                // Unmatched pairs carry a null modification and a 0.0 error.
                double ppmError = (cmod != null ? ppmMin * PPM : 0.0);
                losses.add(new NeutralLossDifference(a, b,
                        deltaMzObserved, cmod, ppmError, parentChild));
            }
        }

        return losses;
    }

    /**
     * @param spectrum the spectrum to extract peaks from
     * @return parent (if present) and peaks sorted descending by m/z, with near-duplicates
     *         and C13 satellites removed.
     */
    public static List<MsPoint> getSpectrumPeaks(TandemMassSpectrum spectrum) {

        return filterPeaks(spectrum, Double.MAX_VALUE, 0.0);
    }

    /**
     * Collect the peaks of the given MS/MS spectrum that lie at or below a given m/z.
     *
     * @return a filtered collection of peaks
     */
    public static List<MsPoint> getFilteredPeaks(TandemMassSpectrum spectrum, double parentMz) {

        return filterPeaks(spectrum, parentMz, 0.0);
    }

    /**
     * The parent goes in first so hasPeakNear drops spectrum peaks within 0.003 Da of it. Peaks
     * above min(parent m/z, maxMz) are dropped. So are peaks below minRelativeIntensity times the
     * highest intensity in range; for example, 0.01 of 500000 gives a threshold of 5000.
     */
    public static List<MsPoint> filterPeaks(TandemMassSpectrum spectrum, double maxMz,
                                     double minRelativeIntensity) {

        List<MsPoint> result = new ArrayList<>();
        MsPoint parent = spectrum.getParent();
        if (parent != null) {
            result.add(parent);
        }

        // Upper m/z limit: the smaller of parent m/z and maxMz
        double maxMzRange = Math.min(
                parent != null ? parent.getMz() : Double.MAX_VALUE, maxMz);

        MsPoint[] sortedSpectrumPoints = spectrum.getMassSortedSpectrum();

        // Compute intensity threshold
        double minIntensity = (minRelativeIntensity > 0)
                ? (maxIntensityBelow(sortedSpectrumPoints, maxMzRange)) * minRelativeIntensity
                : 0.0;

        // Iterate in descending m/z order (the mass sorted array is ascending)
        if (sortedSpectrumPoints != null) {
            for (int i = sortedSpectrumPoints.length - 1; i >= 0; i--) {
                MsPoint point = sortedSpectrumPoints[i];
                if (point.getMz() > maxMzRange) continue;
                if (point.getIntensity() < minIntensity) continue;
                // Because the scan runs from high to low m/z, the first of two peaks within 0.003
                // Da is kept and the lower-m/z one is dropped.
                if (hasPeakNear(point, result)) continue;
                result.add(point);
            }
        }

        // Sort descending by m/z
        result.sort((a, b) -> Double.compare(b.getMz(), a.getMz()));
        return removeIsotopePeaks(result, parent);
    }

    /**
     * Find the maximum intensity of peaks with m/z &lt;= maxMz in a sorted array.
     */
    static double maxIntensityBelow(MsPoint[] sortedPoints, double maxMz) {
        double max = 0.0;
        if (sortedPoints != null) {
            for (MsPoint p : sortedPoints) {
                if (p.getMz() <= maxMz) {
                    max = Math.max(max, p.getIntensity());
                }
            }
        }
        return max;
    }

    private static final double PEAK_NEAR_TOLERANCE = 0.003;

    private static boolean hasPeakNear(MsPoint candidate, List<MsPoint> existing) {
        for (MsPoint e : existing) {
            if (Math.abs(candidate.getMz() - e.getMz()) <= PEAK_NEAR_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove C13 isotope satellite peaks from the combined peak list.
     * A peak is flagged as a satellite if there exists an at least equally intense peak
     * at m/z - C13_OFFSET, m/z - 2×C13_OFFSET, or m/z - 3×C13_OFFSET
     * (within 0.0025 Da).
     * The precursor peak is always preserved.
     */
    private static final double SATELLITE_TOLERANCE = 0.0025;
    private static final int MAX_SATELLITE_SHIFT = 3;

    private static List<MsPoint> removeIsotopePeaks(List<MsPoint> peaks, MsPoint precursor) {
        List<MsPoint> filtered = new ArrayList<>(peaks.size());
        for (MsPoint p : peaks) {
            if (p == precursor || !isC13Satellite(p, peaks)) {
                filtered.add(p);
            }
        }
        return filtered;
    }

    private static boolean isC13Satellite(MsPoint peak, List<MsPoint> peaks) {
        for (MsPoint p : peaks) {
            if (p == peak) continue;
            // Only an equally or more intense peak 1 to 3 C13 steps lower marks a peak. The check
            // runs against the unfiltered list, so a satellite can still cause another peak's
            // removal.
            if (p.getIntensity() < peak.getIntensity()) continue;
            for (int shift = 1; shift <= MAX_SATELLITE_SHIFT; shift++) {
                double expected = p.getMz() + shift * 1.003354838;
                if (Math.abs(peak.getMz() - expected) <= SATELLITE_TOLERANCE) {
                    return true;
                }
            }
        }
        return false;
    }

}
