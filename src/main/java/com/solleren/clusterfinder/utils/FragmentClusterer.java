/*
 * Finds C12/C13 isotope cluster pairs in a peak list and returns them as IROAmsmsFragment objects.
 * findFragments seeds a cluster from each unused peak in order of falling intensity, grows it in
 * steps of the C13 mass difference with extendCluster, and labels it C12, C13 or 2M with
 * classifyCluster. C12 clusters are then matched greedily to unused C13 clusters by shift count,
 * ppm error and apex intensity ratio. A 2M cluster is added when its middle peak lies at the
 * summed apex m/z of a matched pair. The fragment list is then pruned by carbon count and by
 * near-identical C12 m/z; all working state is local to one call.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class FragmentClusterer {

    private static final Comparator<MsPoint> mzComparator = new MsPointComparator(SortProperty.MZ);
    /**
     * Descending order, so the first element after sorting is the most intense peak.
     */
    private static final Comparator<MsPoint> intensityComparator = new MsPointComparator(SortProperty.Intensity, SortDirection.DESC);
    /**
     * Mass gap in Da between one 13C and one 12C atom, used as the step between neighbouring
     * cluster peaks.
     */
    private static final double C13_MASS_DIFFERENCE = 1.003354838;

    /**
     * Output of one findFragments call: the accepted fragments, plus the peaks of the C12 side
     * (left) and C13 side (right) that produced them.
     */
    public static class ClusterResult {
        private final Collection<IROAmsmsFragment> fragments = new ArrayList<>();
        private final Set<MsPoint> leftPeaks = new HashSet<>();
        private final Set<MsPoint> rightPeaks = new HashSet<>();

        public Collection<IROAmsmsFragment> getFragments() { return fragments; }
        public Set<MsPoint> getLeftPeaks() { return leftPeaks; }
        public Set<MsPoint> getRightPeaks() { return rightPeaks; }

        public boolean isEmpty() {
            return fragments.isEmpty();
        }
    }

    // Minimum number of peaks in a cluster
    private static final int MIN_CLUSTER_SIZE = 2;

    // Single unit mass shift for C12/C13
    private static final int SINGLE_UNIT = 1;

    public static ClusterResult findFragments(Collection<MsPoint> peaks,
                                               double ppmTolerance, int maxShift) {
        ClusterResult result = new ClusterResult();
        // A cluster needs at least two peaks, so null input or a single peak gives an empty
        // result.
        if (peaks == null || peaks.size() < 2) return result;

        // Two orderings are needed: intensity order picks cluster seeds, and m/z order lets
        // extendCluster binary-search neighbours.
        List<MsPoint> peaksByIntensity = peaks.stream()
                .sorted(intensityComparator)
                .collect(Collectors.toList());
        MsPoint[] peaksByMz = peaks.stream()
                .sorted(mzComparator)
                .toArray(MsPoint[]::new);

        // Parallel primitive array so Arrays.binarySearch can locate a window start in the
        // m/z-sorted peaks.
        double[] mzValues = new double[peaksByMz.length];
        for (int i = 0; i < peaksByMz.length; i++) {
            mzValues[i] = peaksByMz[i].getMz();
        }

        Set<MsPoint> usedPeaks = new HashSet<>();
        List<IsotopeCluster> c12Clusters = new ArrayList<>();
        List<IsotopeCluster> c13Clusters = new ArrayList<>();

        for (MsPoint peak : peaksByIntensity) {
            if (usedPeaks.contains(peak)) continue;

            // Ordered by m/z, so the first and last elements are the lowest and highest cluster
            // peaks, which classifyCluster relies on.
            TreeSet<MsPoint> clusterPeaks = new TreeSet<>(mzComparator);
            clusterPeaks.add(peak);
            clusterPeaks.add(peak);

            // Grows upward first, then downward from the same seed; each call adds at most one
            // peak per C13 step until a step fails.
            extendCluster(peak, peak.getIntensity(), peaksByMz, mzValues, clusterPeaks, true, ppmTolerance);
            extendCluster(peak, peak.getIntensity(), peaksByMz, mzValues, clusterPeaks, false, ppmTolerance);

            // Seeds that found no neighbour are not marked used and may still be absorbed into a
            // later cluster.
            if (clusterPeaks.size() < 2) {
                continue;
            }

            String clusterType = classifyCluster(clusterPeaks);
            if (clusterType == null) continue;

            IsotopeCluster cluster = new IsotopeCluster(clusterPeaks, clusterType);
            if (clusterType.equals("C12")) {
                c12Clusters.add(cluster);
            } else if (clusterType.equals("C13")) {
                c13Clusters.add(cluster);
            } else if (clusterType.equals("2M")) {
                // Dimer pattern: 3 peaks with similar spacing
                // Stored with the C12 clusters — picked up when its middle peak
                // m/z matches a C12+C13 pair sum
                c12Clusters.add(cluster);
            }

            // Only classified clusters consume their peaks; extension does not consult usedPeaks,
            // so a later cluster can still include peaks placed earlier.
            usedPeaks.addAll(clusterPeaks);
        }

        List<IsotopeCluster> dimerClusters = c12Clusters.stream()
                .filter(candidate -> candidate.getType().equals("2M"))
                .collect(Collectors.toList());
        List<IsotopeCluster> monoClusters = c12Clusters.stream()
                .filter(candidate -> candidate.getType().equals("C12"))
                .collect(Collectors.toList());

        // For each C12 cluster, find the best matching C13 cluster
        Set<IsotopeCluster> usedC13 = new HashSet<>();
        // Clusters are visited in seed order (strongest apex first), and each C13 cluster can pair
        // with at most one C12 cluster.
        for (IsotopeCluster c12 : monoClusters) {
            double c12Mz = c12.getMonoisotopicMz();
            double c12Intensity = c12.getApex().getIntensity();

            IsotopeCluster bestC13 = null;
            double bestArea = 0;

            for (IsotopeCluster c13 : c13Clusters) {
                if (usedC13.contains(c13)) continue;

                double c13Mz = c13.getMonoisotopicMz();
                // Number of C13 steps between the two apexes, e.g. 100.000 and 106.020 give 6.020
                // / 1.00335 ≈ 5.9999, which rounds to 6.
                int expectedShift = (int)Math.round((c13Mz - c12Mz) / C13_MASS_DIFFERENCE);

                // Only shifts from 1 to maxShift are accepted, so a C13 cluster must lie above the
                // C12 one.
                if (expectedShift < 1 || expectedShift > maxShift) continue;

                // Verify that the C13 m/z actually matches the expected shift
                double expectedC13Mz = c12Mz + expectedShift * C13_MASS_DIFFERENCE;
                // Continuing the example, 100 + 6 × 1.003354838 = 106.020129, so 106.020 is about
                // 1.2 ppm off and passes a typical tolerance.
                double ppmError = Math.abs(c13Mz - expectedC13Mz) / expectedC13Mz * 1e6;
                if (ppmError > ppmTolerance) continue;

                // Check intensity ratio
                double c13Intensity = c13.getApex().getIntensity();
                double intensityRatio = Math.min(c12Intensity, c13Intensity) / Math.max(c12Intensity, c13Intensity);
                // Apexes of 1000 and 80 give 0.08 and are rejected; the weaker apex must reach a
                // tenth of the stronger.
                if (intensityRatio < 0.1) continue;

                // Prefer the C13 with larger total area
                double c13Area = c13.getTotalArea();
                // The comparison is strict and starts from 0, so a C13 cluster with zero summed
                // intensity is never chosen.
                if (c13Area > bestArea) {
                    bestArea = c13Area;
                    bestC13 = c13;
                }
            }

            if (bestC13 != null) {
                usedC13.add(bestC13);
                IROAmsmsFragment fragment = new IROAmsmsFragment(c12.getApex(), bestC13.getApex());
                result.getFragments().add(fragment);
                result.getLeftPeaks().addAll(c12.getPeaks());
                result.getRightPeaks().addAll(bestC13.getPeaks());

                // Check if this unlabeled peak pairs with any dimer cluster
                double unlabeledMz = c12.getMonoisotopicMz() + bestC13.getMonoisotopicMz();
                for (IsotopeCluster dimer : dimerClusters) {
                    MsPoint[] dimerPeaks = dimer.getPeaks().toArray(new MsPoint[0]);
                    // classifyCluster labels 2M only for three-peak clusters; the array is in m/z
                    // order, so index 1 is the middle peak.
                    if (dimerPeaks.length != 3) continue;
                    // Dimer back-reference via PPM tolerance
                    double ppmError = Math.abs(dimerPeaks[1].getMz() - unlabeledMz) / unlabeledMz * 1e6;
                    if (ppmError < ppmTolerance) {
                        // Dimer interior is unlabeled — add to match result
                        IROAmsmsFragment dimerFragment = new IROAmsmsFragment(dimerPeaks[0], dimerPeaks[2]);
                        result.getFragments().add(dimerFragment);
                        result.getLeftPeaks().add(dimerPeaks[0]);
                        result.getRightPeaks().add(dimerPeaks[2]);
                        // The middle peak is recorded on the left side along with the low flank.
                        result.getLeftPeaks().add(dimerPeaks[1]);
                    }
                }
            }
        }

        // Filter out small fragments (less than 3 carbons)
        result.getFragments().removeIf(f -> (f.getNumCarbons() < 3));

        // Filter duplicate fragments by unlabeled m/z - keep higher area
        List<IROAmsmsFragment> fragArr = new ArrayList<>(result.getFragments());
        Set<IROAmsmsFragment> duplicateCandidates = new HashSet<IROAmsmsFragment>();
        // Pairwise scan over fragments whose C12 peaks lie within 0.1 Da; the one with the smaller
        // getArea is marked, and on a tie the later one is marked.
        for (int index = 0; index < fragArr.size(); index++) {
            if (duplicateCandidates.contains(fragArr.get(index))) {
                continue;
            }
            for (int index2 = index + 1; index2 < fragArr.size(); index2++) {
                if (duplicateCandidates.contains(fragArr.get(index2))) {
                    continue;
                }
                if (Math.abs(fragArr.get(index).getC12peak().getMz() -
                        fragArr.get(index2).getC12peak().getMz()) < 0.1) {

                    if (fragArr.get(index).getArea() >= fragArr.get(index2).getArea()) {
                        duplicateCandidates.add(fragArr.get(index2));
                    } else {
                        duplicateCandidates.add(fragArr.get(index));
                    }
                }
            }
        }
        // Marked fragments are removed only after the scan, so marks taken mid-loop do not change
        // the list being indexed.
        result.getFragments().removeAll(duplicateCandidates);
        return result;
    }

    /**
     * Recursively walks from current toward higher (forward) or lower m/z, adding the candidate
     * closest to one C13 step away until none is found or the intensity rule stops it.
     */
    private static void extendCluster(MsPoint current, double apexIntensity,
                                      MsPoint[] sortedByMz, double[] mzValues,
                                      TreeSet<MsPoint> cluster, boolean forward,
                                      double ppmTolerance) {

        double expectedMz = forward ? (current.getMz() + C13_MASS_DIFFERENCE)
                : (current.getMz() - C13_MASS_DIFFERENCE);

        // Tolerance window around the expected m/z; the binary search returns an exact index or an
        // encoded insertion point, decoded on the next line to the first m/z ≥ the window minimum.
        Range range = SpectrumUtils.ppmRange(expectedMz, ppmTolerance);
        int searchIdx = Arrays.binarySearch(mzValues, range.getMin());
        if (searchIdx < 0) searchIdx = -(searchIdx + 1);

        MsPoint best = null;
        double bestDelta = Double.MAX_VALUE;
        // The scan stops at the first m/z above the window maximum, so only in-window peaks are
        // tested.
        for (int i = searchIdx; i < sortedByMz.length && sortedByMz[i].getMz() <= range.getMax(); i++) {
            MsPoint candidate = sortedByMz[i];
            // Skipping peaks already in the cluster stops the walk from stepping back onto the
            // seed.
            if (!cluster.contains(candidate)) {
                double delta = Math.abs(candidate.getMz() - expectedMz);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    best = candidate;
                }
            }
        }

        if (best == null) {
            return;
        }

        // Check if this peak should be added to the cluster
        // Skip it if it is more intense than the current peak and above half the apex intensity
        if (best.getIntensity() > current.getIntensity() &&
                best.getIntensity() > apexIntensity * 0.5) {
            // With an apex of 1000 and a current peak of 300, a 400 candidate is added (not above
            // 500), but a 600 candidate ends the walk.
            return;
        }

        cluster.add(best);

        // Each step is measured from the peak just added, so small spacing errors do not
        // accumulate across the walk.
        extendCluster(best, apexIntensity, sortedByMz, mzValues, cluster, forward, ppmTolerance);
    }

    /**
     * Labels an m/z-ordered cluster by where its most intense peak sits: lowest gives C12, highest
     * gives C13, and an interior apex gives 2M or is split by the intensity on each side; returns
     * null for fewer than two peaks.
     */
    private static String classifyCluster(TreeSet<MsPoint> cluster) {
        MsPoint[] peaks = cluster.toArray(new MsPoint[0]);

        if (peaks.length < 2) return null;

        // The first element under the descending intensity comparator is the most intense peak.
        MsPoint apex = cluster.stream().sorted(intensityComparator).toArray(MsPoint[]::new)[0];

        // Check if apex is monoisotopic: C12
        if (apex.equals(peaks[0])) {
            return "C12";
        }

        // Check if apex is last: C13
        if (apex.equals(peaks[peaks.length - 1])) {
            return "C13";
        }

        // Dimer classification — apex is interior, check pattern before generic interior
        int apexIndex = java.util.Arrays.asList(peaks).indexOf(apex);
        if (apexIndex > 0 && apexIndex < peaks.length - 1) {
            // Dimer pattern: exactly 3 peaks, apex is center, similar spacing,
            // weaker flank at least 30% of the stronger one
            if (peaks.length == 3 && apexIndex == 1) {
                // Flanks of 300 and 1000 give exactly 0.30 and still pass.
                double flankRatio = Math.min(peaks[0].getIntensity(), peaks[2].getIntensity()) /
                        Math.max(peaks[0].getIntensity(), peaks[2].getIntensity());
                if (flankRatio >= 0.30) {
                    // Check that the spacings on both sides are similar
                    double spacing1 = peaks[1].getMz() - peaks[0].getMz();
                    double spacing2 = peaks[2].getMz() - peaks[1].getMz();
                    // Spacings of 1.003 and 0.950 give 0.947 and fail the 0.95 test.
                    boolean validSpacing = Math.min(spacing1, spacing2) /
                            Math.max(spacing1, spacing2) >= 0.95;
                    if (validSpacing) {
                        return "2M";  // dimer pattern
                    }
                }
            }
            // Interior apex without valid dimer pattern: classify as C12 if
            // the heavier side holds more intensity, otherwise C13
            double lowerSum = 0, higherSum = 0;
            // Example: intensities 200, 1000, 300, 100 with the apex at index 1 give lowerSum 200
            // and higherSum 400, so the result is C12.
            for (int i = 0; i < apexIndex; i++) {
                lowerSum += peaks[i].getIntensity();
            }
            for (int i = apexIndex + 1; i < peaks.length; i++) {
                higherSum += peaks[i].getIntensity();
            }
            return (lowerSum < higherSum) ? "C12" : "C13";
        }

        return null;
    }

    /**
     * A cluster's peaks, sorted by m/z, plus the type label from classifyCluster; findFragments
     * only builds clusters of two or more peaks.
     */
    private static class IsotopeCluster {
        private final TreeSet<MsPoint> peaks;
        private final String type;

        public IsotopeCluster(TreeSet<MsPoint> peaks, String type) {
            this.peaks = peaks;
            this.type = type;
        }

        /**
         * Returns the m/z of the most intense peak, not the lowest-m/z peak.
         */
        public double getMonoisotopicMz() {
            return findApex().getMz();
        }

        public MsPoint getApex() {
            return findApex();
        }

        private MsPoint findApex() {
            return peaks.stream().max(Comparator.comparingDouble(MsPoint::getIntensity)).orElse(peaks.first());
        }

        public double getTotalArea() {
            // Sum of raw peak intensities, used to choose among competing C13 candidates.
            return peaks.stream().mapToDouble(MsPoint::getIntensity).sum();
        }

        public Collection<MsPoint> getPeaks() {
            return peaks;
        }

        public String getType() {
            return type;
        }
    }
}
