/*
 * Detects IROA isotope clusters in one LC-MS data file, builds features from them, and pairs
 * C13-pattern features with C12-pattern features. run drives a fixed pipeline: load raw and peak
 * data, grow per-scan clusters from candidate points, classify and extract features, merge split
 * peaks, merge incomplete patterns, match C12 to C13, then look up MS/MS spectra. The stages share
 * the features list, which each cleanup stage rebuilds in place. They also share the inherited
 * usedPoints set, which stops points already assigned to a feature from seeding or joining later
 * clusters. Matching fills matchedFeatures and unmatchedFeatures, which the charge-filtered
 * getters read after the run.
 */
package com.solleren.clusterfinder.analysis.discovery;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.search.AbstractSearchTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.ClassifiedIroaPattern;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.XicDataBundle;
import com.solleren.clusterfinder.data.compare.IROAFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.config.parameters.RangeParameter;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.CorrelationUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The class to detect C12 and C13 pairs in IROA studies.
 *
 */
public class BatchTask extends AbstractSearchTask {

    private static final Logger log = LoggerFactory.getLogger(BatchTask.class);

    /**
     * Used only by logSplitMerge: four decimals for m/z, three for retention times, scientific
     * notation for intensities.
     */
    private static final NumberFormat fourDecimalFormat = new DecimalFormat("0.0000");
    private static final NumberFormat threeDecimalFormat = new DecimalFormat("0.000");
    private static final NumberFormat scientificFormat = new DecimalFormat("0.00E0");

    /**
     * Serves both as a pattern type and as a search direction: expectedMzRange looks below the
     * current m/z for this value.
     */
    public final static String LOOKUP_C13 = "LOOKUP_C13";

    /**
     * As a search direction, expectedMzRange looks above the current m/z for this value.
     */
    public final static String LOOKUP_C12 = "LOOKUP_C12";

    /**
     * Default type from classifyCluster; findCarbonClusters never extracts a feature from a
     * cluster left with this type.
     */
    public final static String FALSE_POSITIVE = "FALSE_POSITIVE";

    public static final int MAX_ISOTOPE_SHIFT = 3;

    public static final double DEFAULT_SPLIT_TOLERANCE = 0.045;

    /**
     * Percentages on a 0 to 100 scale, read in the constructor and passed on to the labeling
     * checks in SpectrumUtils.
     */
    protected double labelPercentSample;
    protected double labelPercentControl;
    /**
     * Applied only by getChargeFilteredMatches and getChargeFilteredUnmatched; detection itself
     * always tries charges 3, 2 and 1.
     */
    protected int maxChargeToReport;
    protected int minSplitPeaks;

    /**
     * Largest allowed retention time difference in minutes between a C12 and a C13 feature in
     * isCompatiblePair.
     */
    protected double maxEnvelopeShiftMin;

    /**
     * The minimum rejects narrow XIC peaks in extractFeature; the maximum sets the smoothing span
     * and the length of the split-merge window.
     */
    protected Range peakWidthRange;

    protected boolean useLabelFilter;

    /**
     * Minimum number of XIC traces a LOOKUP_C12 cluster and feature must have to be kept.
     */
    protected int minC12Points;

    /**
     * Minimum number of XIC traces a LOOKUP_C13 cluster and feature must have to be kept.
     */
    protected int minC13Points;

    /**
     * Smallest cluster size worth classifying; with both minimums hard-coded to 2 it is 2.
     */
    protected int minPointsRequired;

    /**
     * When true, matching is skipped, so matchedFeatures and unmatchedFeatures stay the empty
     * lists made in the constructor.
     */
    protected boolean skipMatching;

    /**
     * Smaller of the two label percentages as a fraction; findNextPoint uses it only as a default
     * that both lookup directions overwrite.
     */
    protected double labelFraction;

    /**
     * Working feature list: filled by extractFeature, then replaced in place by mergeSplitPeaks
     * and removeIncompletePatterns.
     */
    protected ArrayList<IROAFeature> features;

    protected Collection<IROAFeature> matchedFeatures;

    protected Collection<IROAFeature> unmatchedFeatures;

    /**
     * Ranks candidate C12 partners during matching; the first one in area-descending order wins.
     */
    protected IROAFeatureComparator featureComparator = new IROAFeatureComparator(SortProperty.Area,
            SortDirection.DESC);

    /**
     * The parameter names must match the names in the ParameterSet exactly, and each cast must fit
     * the stored parameter type, or construction fails.
     */
    public BatchTask(final DataFile dataFile, final ParameterSet parameters) {
        super(dataFile, parameters);
        statusMessage = dataFile.getFileName() + " - Detecting IROA clusters and identifying compounds";
        // read parameters
        labelPercentControl = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
        labelPercentSample = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
        maxChargeToReport = ((IntegerParameter) parameters.getParameter("Maximal charge to report")).getIntegerValue();

        maxEnvelopeShiftMin = ((DoubleParameter) parameters.getParameter("Max. shift between C12 and C13 envelopes, min")).getDoubleValue();
        peakWidthRange = ((RangeParameter) parameters.getParameter("Peak width range, min")).getRange();

        // hard code some parameters
        meanRtSpacing = 1.5;
        skipMatching = false;
        minC12Points = 2;
        minC13Points = 2;

        // Both minimums are fixed at 2, so clusters of one point are always dropped.
        minPointsRequired = Math.min(minC12Points, minC13Points);
        // Example: sample 5 and control 95 give labelFraction 0.05, since the lower of the two
        // percentages is taken.
        if (labelPercentSample < labelPercentControl) {
            labelFraction = labelPercentSample / 100d;
        } else {
            labelFraction = labelPercentControl / 100d;
        }

        // Fresh empty lists, so the getters return empty collections if run never reaches
        // matching.
        features = new ArrayList<>();
        matchedFeatures = new ArrayList<>();
        unmatchedFeatures = new ArrayList<>();
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        setState(TaskState.PROCESSING);

        try {
            // Load raw data
            loadFile(dataFile);
            if (isCancelled()) {
                return;
            }

            loadPeakData();
            if (isCancelled()) {
                return;
            }

            // span for smoothing the profiles
            smoothingSpan = (int) Math.ceil((peakWidthRange.getMax() / scanInterval) * meanRtSpacing);

            // The smoothing span set just above scales the widest allowed peak by the scan
            // interval: a 0.3 min width at 0.01 min per scan gives ceil(30 × 1.5) = 45 scans.
            findCarbonClusters();
            if (isCancelled()) {
                return;
            }
            
            // split peaks of the same class are merged before the incomplete patterns are cleaned up
            mergeSplitPeaks();
            if (isCancelled()) {
                return;
            }

            removeIncompletePatterns();
            if (isCancelled()) {
                return;
            }

            if (!skipMatching && !isCancelled()) {
                matchC12C13Clusters();
            }

            // Now locate MS/MS and extract spectra                
            if (loadMs2Spectra() && !isCancelled()) {
                if (!matchedFeatures.isEmpty()) {
                    lookupMsmsForFeatures(matchedFeatures);
                }
                if (!unmatchedFeatures.isEmpty()) {
                    lookupMsmsForFeatures(unmatchedFeatures);
                }
            }

            // Raw data memory is released on this success path and, in the catch block, on the
            // error path as well.
            lcmsData.releaseMemory();

            long endTime = System.currentTimeMillis();
            // Elapsed milliseconds are divided as longs, so the reported seconds are truncated,
            // not rounded.
            System.out.println("Total discovery search time for " + dataFile.getFileName() + ": " + Math.round((endTime - startTime) / 1000L) + " seconds");

            statusMessage = dataFile.getFileName() + " - Finished discovery search";
            setState(TaskState.FINISHED);
        } catch (Exception ex) {
            if (lcmsData != null) {
                lcmsData.releaseMemory();
            }
            error = new TaskError("Discovery search failed!", ex, null);
            setState(TaskState.ERROR);

        }
    }

    /**
     * Greedy grouping in retention time order: the earliest unprocessed peak seeds a group of
     * same-class, same-charge peaks whose second isotope m/z matches it within ppm tolerance.
     * Their RT ranges must also overlap it past the 0.7 fraction, and each group collapses into
     * one merged feature.
     */
    private void removeIncompletePatterns() {
        if (isCancelled()) {
            return;
        }
        statusMessage = dataFile.getFileName() + " - Cleaning up incomplete patterns";
        progressTotal = features.size();
        progressDone = 0;

        // ordered by retention time
        List<IROAFeature> sortedPeaks = features.parallelStream()
                .sorted(new IROAFeatureComparator(SortProperty.RT))
                .collect(Collectors.toList());
        ArrayList<IROAFeature> newPeaks = new ArrayList<>();
        HashSet<IROAFeature> processedPeaks = new HashSet<>();

        // Progress counts every sorted peak, including peaks already absorbed into an earlier
        // group.
        for (IROAFeature peak : sortedPeaks) {
            if (isCancelled()) {
                return;
            }

            // process the current peak only if this peak was not previously added to any recognized hit group
            if (!processedPeaks.contains(peak)) {
                // peaks of the same class and charge whose second isotope peak matches this one
                Set<IROAFeature> hitGroup = sortedPeaks.parallelStream()
                        .filter(p -> !peak.equals(p) && !processedPeaks.contains(p)) // process only if this is different and not processed.
                        .filter(p -> p.getIroaPatternClass().equals(peak.getIroaPatternClass()))
                        .filter(p -> p.getAbsoluteCharge() == peak.getAbsoluteCharge())
                        .filter(p -> p.matchesSecondIsotopePeakMzWithAccuracyPpm(peak, ppmTolerance))
                        .filter(p -> p.getRtRange().overlapsWith(peak.getRtRange(), 0.7))
                        .sorted(new IROAFeatureComparator(SortProperty.RT)) // sort by rt to merge them one by one
                        .collect(Collectors.toCollection(HashSet::new));

                // An empty group means no other unprocessed peak matched, so the peak is kept
                // unchanged.
                if (hitGroup.isEmpty()) {
                    // no qualifying candidates: leave this peak as is
                    newPeaks.add(peak);
                    processedPeaks.add(peak);
                } else {
                    // The seed joins its own group so its points are merged too; marking all
                    // members processed keeps them from seeding or joining any later group.
                    hitGroup.add(peak);
                    newPeaks.add(buildMergedFeature(hitGroup));
                    processedPeaks.addAll(hitGroup);
                }
            }

            progressDone++;
        }

        System.out.println(dataFile.getFileName() + " before cleaning up incomplete patterns: " + features.size());

        System.out.println(dataFile.getFileName() + " after cleaning up incomplete patterns: " + newPeaks.size());
        // The list object is kept and only its contents are replaced, so any holder of the
        // features reference sees the cleaned set.
        features.clear();
        features.addAll(newPeaks);
    }

    /**
     * Merges the chromatographic pieces of a feature that were detected as
     * separate peaks. Candidates share pattern class, charge and monoisotopic
     * m/z with the primary peak; they are merged when their RT ranges overlap
     * the primary's by the 0.7 fraction, or when they start within one maximal
     * peak width after the primary ends and pass the border intensity test.
     */
    private void mergeSplitPeaks() {
        // Groups come from pieces sharing class, charge and monoisotopic C12/C13 m/z with the
        // primary, walked in RT order like removeIncompletePatterns.
        if (isCancelled()) {
            return;
        }
        statusMessage = dataFile.getFileName() + " - Merging split peaks";
        progressTotal = features.size();
        progressDone = 0;

        // ordered by rt
        List<IROAFeature> sortedPeaks = features.parallelStream()
                .sorted(new IROAFeatureComparator(SortProperty.RT))
                .collect(Collectors.toList());
        ArrayList<IROAFeature> newPeaks = new ArrayList<>();
        HashSet<IROAFeature> processedPeaks = new HashSet<>();
        // why neighbours were absorbed, per branch; counts feed the run summary
        EnumMap<SplitMergeReason, Integer> splitMergeCounts = new EnumMap<>(SplitMergeReason.class);

        for (IROAFeature peak : sortedPeaks) {
            if (isCancelled()) {
                return;
            }
            // Peaks absorbed into an earlier merge are skipped but still advance the progress
            // count.
            if (processedPeaks.contains(peak)) {
                progressDone++;
                continue;
            }

            // window after the primary's end in which a later piece may start
            Range window = new Range(peak.getRtRange().getMax(), peak.getRtRange().getMax() + peakWidthRange.getMax());
            // These candidates are not yet limited to the RT window; the window is applied only to
            // the border test below.
            List<IROAFeature> peaksInWindow = sortedPeaks.parallelStream()
                    .filter(p -> !peak.equals(p) && !processedPeaks.contains(p))
                    .filter(p -> p.getIroaPatternClass().equals(peak.getIroaPatternClass()))
                    .filter(p -> p.getAbsoluteCharge() == peak.getAbsoluteCharge())
                    .filter(p -> p.matchesMonoisotopicC12C13PeakMzWithAccuracyPpm(peak, ppmTolerance))
                    .collect(Collectors.toList());

            if (peaksInWindow.isEmpty()) {
                // no qualifying candidates: leave this peak as is
                newPeaks.add(peak);
                processedPeaks.add(peak);
                progressDone++;
                continue;
            }

            // candidates whose RT range overlaps the primary's
            Set<IROAFeature> hitGroup = peaksInWindow.stream()
                    .filter(p -> p.getRtRange().overlapsWith(peak.getRtRange(), 0.7))
                    .collect(Collectors.toCollection(HashSet::new));
            // A separate copy of the overlap members, so recordSplitMerges can still tell overlap
            // pieces from border pieces after hitGroup gains the border ones.
            HashSet<IROAFeature> overlapPeaks = new HashSet<>(hitGroup);

            // A zero right-border intensity on the primary disables the border branch, since the
            // filter then rejects every candidate.
            double rightFloor = peak.getRightBorderBpIntensity();
            // A missing base peak counts as apex 0.
            double peakApex = peak.getBasePeak() != null ? peak.getBasePeak().getIntensity() : 0d;
            // later candidates starting in the window: absorbed when their apex does not rise
            // above the primary's right border, or when both borders are similar and high
            // enough relative to the larger apex
            Set<IROAFeature> borderPeaks = peaksInWindow.stream()
                    .filter(p -> window.contains(p.getRtRange().getMin()))
                    .filter(p -> {
                        // Example: primary right border 2e5, neighbour left border 3e5, apexes 1e6
                        // and 8e5. The border ratio is 0.67, so the test goes on to 3e5 / 1e6 =
                        // 0.3, which is compared with splitPeakRatioCutoff.
                        double leftFloor = p.getLeftBorderBpIntensity();
                        if (rightFloor != 0d && leftFloor != 0d) {
                            double apex = p.getBasePeak() != null ? p.getBasePeak().getIntensity() : 0d;
                            // A neighbour whose apex never rises above the primary's right border
                            // is treated as its decaying tail and absorbed without further tests.
                            if (apex <= rightFloor) {
                                return true;
                            }
                            // Borders differing by more than a factor of two, such as 1e5 against
                            // 3e5 (ratio 0.33), mark a real separation and reject the neighbour.
                            if (Math.min(rightFloor, leftFloor) / Math.max(rightFloor, leftFloor) < 0.5) {
                                return false;
                            }
                            double maxApex = Math.max(peakApex, apex);
                            // Prevents dividing by zero when neither peak has a base peak
                            // intensity.
                            if (maxApex == 0d) {
                                return false;
                            }
                            return Math.max(rightFloor, leftFloor) / maxApex >= splitPeakRatioCutoff;
                        }
                        // Reached when either border intensity is zero.
                        return false;
                    })
                    .collect(Collectors.toCollection(HashSet::new));
            // A piece that is in both sets appears once in hitGroup, and recordSplitMerges counts
            // it only under an overlap reason.
            hitGroup.addAll(borderPeaks);

            if (hitGroup.isEmpty()) {
                // no qualifying candidates: leave this peak as is
                newPeaks.add(peak);
                processedPeaks.add(peak);
            } else {
                // Logged before the primary joins hitGroup, so the primary itself is never
                // reported as absorbed.
                recordSplitMerges(peak, overlapPeaks, borderPeaks, rightFloor, peakApex, splitMergeCounts);
                hitGroup.add(peak);
                newPeaks.add(buildMergedFeature(hitGroup));
                processedPeaks.addAll(hitGroup);
            }

            progressDone++;
        }

        System.out.println(dataFile.getFileName() + " peaks before split merge: " + features.size());
        System.out.println(dataFile.getFileName() + " peaks after split merge: " + newPeaks.size());

        // Each merge records at least one absorbed piece, so the summary shows per-branch counts
        // whenever the peak count dropped.
        logSplitSummary(features.size(), newPeaks.size(), splitMergeCounts);

        features.clear();
        features.addAll(newPeaks);
    }

    /**
     * Counts features classed as C12_ORPHAN and C13_ORPHAN and prints both counts on one line.
     */
    private void logOrphanCounts() {
        long nC12Orphans = features.stream()
                .filter(p -> p.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
                .count();

        long nC13Orphans = features.stream()
                .filter(p -> p.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
                .count();

        System.out.println(Long.toString(nC12Orphans) + " C12 peaks @ " + Long.toString(nC13Orphans) + " C13 peaks");
    }

    /**
     * Why a neighbouring peak was absorbed into a split merge, by branch.
     */
    private enum SplitMergeReason {
        /**
         * Assigned to overlap pieces when rangesNest is true; otherwise they get RANGE_OVERLAP.
         */
        RANGE_CONTAINMENT("one RT range lies wholly inside the other"),
        RANGE_OVERLAP("RT ranges overlap past the 0.7 fraction"),
        /**
         * Assigned to border pieces whose apex is at or below the primary's right-border
         * intensity; other border pieces get SHALLOW_BOUNDARY.
         */
        DECAYING_TAIL("neighbour apex at or below the primary's right-border intensity"),
        SHALLOW_BOUNDARY("boundary intensities within 50% and no valley below the cutoff");

        /**
         * Appended as the final placeholder of each per-merge log line.
         */
        private final String explanation;

        SplitMergeReason(String explanation) {
            this.explanation = explanation;
        }

        String getExplanation() {
            return explanation;
        }
    }

    /** Counts and logs every absorbed neighbour with the reason it was absorbed. */
    private void recordSplitMerges(IROAFeature peak, Set<IROAFeature> overlapPeaks,
            Set<IROAFeature> hitGroup, double rightFloor, double peakApex,
            Map<SplitMergeReason, Integer> counts) {
        // Overlap pieces are logged first, each with one of the two range reasons depending on
        // whether the ranges nest.
        for (IROAFeature piece : overlapPeaks) {
            logSplitMerge(peak, piece, rangesNest(peak, piece)
                    ? SplitMergeReason.RANGE_CONTAINMENT : SplitMergeReason.RANGE_OVERLAP,
                    rightFloor, peakApex, counts);
        }
        // The set received here is the border set from mergeSplitPeaks; members already logged as
        // overlap pieces are skipped so no piece is counted twice.
        for (IROAFeature piece : hitGroup) {
            if (overlapPeaks.contains(piece)) {
                continue;
            }
            // Repeats the first test of the border filter, so DECAYING_TAIL marks pieces accepted
            // by that test and SHALLOW_BOUNDARY marks pieces accepted by the ratio tests.
            double pieceApex = piece.getBasePeak() != null ? piece.getBasePeak().getIntensity() : 0d;
            logSplitMerge(peak, piece, pieceApex <= rightFloor
                    ? SplitMergeReason.DECAYING_TAIL : SplitMergeReason.SHALLOW_BOUNDARY,
                    rightFloor, peakApex, counts);
        }
    }

    /**
     * True when either RT range isWithin the other, whichever way round.
     */
    private static boolean rangesNest(IROAFeature first, IROAFeature second) {
        return first.getRtRange().isWithin(second.getRtRange()) || second.getRtRange().isWithin(first.getRtRange());
    }

    private void logSplitMerge(IROAFeature peak, IROAFeature piece, SplitMergeReason reason,
            double rightFloor, double peakApex, Map<SplitMergeReason, Integer> counts) {
        // Counting happens before the log-level check, so the summary totals stay complete even
        // when INFO logging is off.
        counts.merge(reason, 1, Integer::sum);
        if (!log.isInfoEnabled()) {
            return;
        }
        double pieceApex = piece.getBasePeak() != null ? piece.getBasePeak().getIntensity() : 0d;
        log.info("Split merge [{}] m/z {} : kept {}-{} (apex {}) absorbed {}-{} (apex {}); "
                + "primary right border {}, neighbour left border {} - {}",
                reason,
                fourDecimalFormat.format(peak.getBasePeakMz()),
                threeDecimalFormat.format(peak.getRtRange().getMin()),
                threeDecimalFormat.format(peak.getRtRange().getMax()),
                scientificFormat.format(peakApex),
                threeDecimalFormat.format(piece.getRtRange().getMin()),
                threeDecimalFormat.format(piece.getRtRange().getMax()),
                scientificFormat.format(pieceApex),
                scientificFormat.format(rightFloor),
                scientificFormat.format(piece.getLeftBorderBpIntensity()),
                reason.getExplanation());
    }

    /**
     * Counts stay empty only when no merge happened, so the first message reports the unchanged
     * peak count.
     */
    private void logSplitSummary(int before, int after, Map<SplitMergeReason, Integer> counts) {
        if (counts.isEmpty()) {
            log.info("{} - split merge kept all {} peaks", dataFile.getFileName(), before);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // EnumMap iterates in declaration order, giving text such as RANGE_OVERLAP=3,
        // DECAYING_TAIL=1 and leaving out reasons that never occurred.
        for (Map.Entry<SplitMergeReason, Integer> entry : counts.entrySet()) {
            sb.append(sb.length() > 0 ? ", " : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        log.info("{} - split merge {} -> {} peaks; neighbours absorbed by branch: {}",
                dataFile.getFileName(), before, after, sb);
    }

    /**
     * Builds a single feature holding every C12 and C13 point of all the given features, each
     * point keeping the retention time its source feature gave it. It returns null if the task is
     * cancelled.
     */
    private IROAFeature buildMergedFeature(Collection<IROAFeature> features) {
        if (isCancelled()) {
            return null;
        }

        // The starting RT range, pattern class and charge come from whichever element the iterator
        // yields first; for a HashSet that order is unspecified.
        Range mergedRtRange = new Range(features.iterator().next().getRtRange());
        IROAFeature mergedFeature = new IROAFeature(dataFile, mergedRtRange);
        mergedFeature.setIroaPatternClass(features.iterator().next().getIroaPatternClass());
        mergedFeature.setCharge(features.iterator().next().getAbsoluteCharge());
        for (IROAFeature f : features) {
            if (!f.getC12points().isEmpty()) {
                for (MsPoint c12Point : f.getC12points()) {
                    mergedFeature.addC12MsPoint(c12Point, f.getRtForDataPoint(c12Point));
                }
            }
            if (!f.getC13points().isEmpty()) {
                for (MsPoint c13Point : f.getC13points()) {
                    mergedFeature.addC13MsPoint(c13Point, f.getRtForDataPoint(c13Point));
                }
            }
        }
        // finalizePeak runs once, after every point has been added.
        mergedFeature.finalizePeak();
        return mergedFeature;
    }

    /**
     * For each unused candidate point, tries charges 3, 2 and 1 in turn: it grows a cluster within
     * the point's scan, classifies it, and hands qualifying patterns to extractFeature.
     */
    protected void findCarbonClusters() {
        statusMessage = dataFile.getFileName() + " - Finding carbon clusters";
        progressTotal = candidatePoints.size();
        progressDone = 0;
        if (isCancelled()) {
            return;
        }

        for (MsPoint startPoint : candidatePoints) {
            if (isCancelled()) {
                return;
            }
            // extractFeature adds the points of accepted features to usedPoints, so later
            // candidates already in a feature do not start new clusters.
            if (!usedPoints.contains(startPoint)) {

                // loop from higher charged to lower charged
                for (int absCharge = 3; absCharge > 0; absCharge--) {
                    if (isCancelled()) {
                        return;
                    }

                    // The same start point is retried at each lower charge even after a higher
                    // charge yielded a feature.
                    Collection<MsPoint> cluster = collectCluster(startPoint, absCharge);

                    // skip this cluster if it has too few points
                    if (cluster.size() < minPointsRequired) {
                        continue;
                    }

                    // classify it based on how the points in the cluster compare with each other
                    ClassifiedIroaPattern pattern = classifyCluster(cluster);
                    // A rejected cluster of three or more points gets one more chance, classified
                    // again on the points from findLocalExtremaPoints.
                    if (pattern.getPatternType().equals(FALSE_POSITIVE) && cluster.size() >= 3) {
                        cluster = findLocalExtremaPoints(cluster);
                        pattern = classifyCluster(cluster);
                    }

                    // && binds tighter than ||, so each size minimum applies only to its own
                    // pattern type.
                    if (pattern.getPatternType().equals(LOOKUP_C12) && cluster.size() >= minC12Points
                            || pattern.getPatternType().equals(LOOKUP_C13) && cluster.size() >= minC13Points) {
                        extractFeature(pattern.getPatternPoints(), pattern.getPatternType(), absCharge);
                    }
                }

            }
            progressDone++;
        }
    }

    /**
     * Every C13-bearing feature, in RT order, is offered the unused C12-bearing features that pass
     * isCompatiblePair and correlate well enough. The winner's points are merged into the C13
     * feature, and the pair is kept only if its labeling score passes.
     */
    protected void matchC12C13Clusters() {
        if (isCancelled()) {
            return;
        }

        statusMessage = dataFile.getFileName() + " - Matching C12 and C13 clusters";
        // Records C12 features already consumed by an accepted pair, so each C12 feature ends up
        // in at most one match.
        ArrayList<IROAFeature> usedC12Features = new ArrayList<>();
        // Reset here, so a repeated call does not accumulate results from an earlier call.
        matchedFeatures = new ArrayList<>();
        unmatchedFeatures = new ArrayList<>();

        List<IROAFeature> c13Features = features.stream()
                .filter(f -> !f.getC13points().isEmpty())
                .sorted(new MsFeatureComparator(SortProperty.RT))
                .collect(Collectors.toList());

        List<IROAFeature> c12Features = features.stream()
                .filter(f -> !f.getC12points().isEmpty())
                .sorted(new MsFeatureComparator(SortProperty.RT))
                .collect(Collectors.toList());

        progressTotal = c13Features.size();
        progressDone = 0;

        for (IROAFeature c13Feature : c13Features) {
            if (isCancelled()) {
                return;
            }
            HashMap<IROAFeature, Double> correlations = new HashMap<>();
            for (IROAFeature c12Feature : c12Features) {
                if (isCancelled()) {
                    return;
                }

                // skip already assigned c12s
                if (usedC12Features.contains(c12Feature)) {
                    continue;
                }

                // test for retention time and isotope shifts
                if (!isCompatiblePair(c13Feature, c12Feature)) {
                    // Charge, isotope shift and retention time gates run before the more costly
                    // XIC correlation.
                    continue;
                }

                // calculate the correlation
                double correlation = CorrelationUtils.scanCorrelation(c13Feature.getBasePeakXic(), c12Feature.getBasePeakXic());
                // The correlation only gates candidates; the partner is chosen afterwards by area.
                if (correlation >= peakCorrelationCutoff) {
                    correlations.put(c12Feature, correlation);
                }
            }

            if (!correlations.isEmpty()) {
                // The chosen partner is the candidate with the largest area under
                // featureComparator, not the one with the highest correlation.
                IROAFeature bestC12Feature = correlations.keySet().stream()
                        .sorted(featureComparator)
                        .findFirst()
                        .get();

                // Each C12 point's retention time is looked up by its scan number in rtByScan.
                bestC12Feature.getC12points().forEach(s -> c13Feature.addC12MsPoint(s, rtByScan.get(s.getScan())));
                c13Feature.finalizePeak();
                // The score is computed on the combined feature, after finalizePeak has run with
                // both point sets.
                double qualityScore = SpectrumUtils.computeLabelingScore(c13Feature, labelPercentSample, labelPercentControl);
                if (qualityScore >= minPatternScore) {
                    c13Feature.setQualityScore(qualityScore);
                    matchedFeatures.add(c13Feature);
                    // A C12 feature is consumed only when its pair passes the score, so a failed
                    // pairing leaves it free for later C13 features.
                    usedC12Features.add(bestC12Feature);
                } else {
                    // Removing the borrowed C12 points and finalizing again returns the C13
                    // feature to its own points before it joins the unmatched list.
                    c13Feature.getC12points().clear();
                    c13Feature.finalizePeak();
                    unmatchedFeatures.add(c13Feature);
                }
            } else {
                // C13 peak without matching C12 peak
                unmatchedFeatures.add(c13Feature);
            }

            progressDone++;
        }
        // C12 features never consumed by an accepted pair are reported as unmatched alongside the
        // unpaired C13 features.
        List<IROAFeature> remainingC12Features = c12Features.stream()
                .filter(p -> !usedC12Features.contains(p))
                .collect(Collectors.toList());
        unmatchedFeatures.addAll(remainingC12Features);

    }

    /**
     * Estimates how many carbon-isotope spacings lie between the first isotopic-pattern m/z of the
     * first feature and the last one of the second feature. It returns that count when the
     * remainder fits the ppm tolerance, and -1 otherwise or on cancellation.
     */
    protected int countIsotopeShift(IROAFeature c13Peak, IROAFeature c12Peak) {
        if (isCancelled()) {
            return -1;
        }
        int plausibleShift = -1;

        // first m/z of the first feature's isotopic pattern against the last m/z of the second's
        double monoC13Mz = c13Peak.getIsotopicPattern()[0].getMz();
        // The last entry of the second feature's isotopic pattern; this m/z is also the reference
        // for the tolerance window.
        double pentaC12Mz = c12Peak.getIsotopicPattern()[c12Peak.getIsotopicPattern().length - 1].getMz();

        // Example with a spacing of 1.0034: a difference of 3.0105 gives 3.0105 / 1.0034 ≈ 3.0003,
        // which rounds to 3, leaving a remainder of about 0.0003.
        double diffMz = pentaC12Mz - monoC13Mz;
        double absDiffMz = Math.abs(diffMz);
        double absMzInCluster = pentaC12Mz;

        // the rough estimate is how many carbons would fit into such a difference
        int roughEstimate = (int) Math.round(absDiffMz / C13_C12_MASS_DIFFERENCE);
        // note: maybe we should test peak by peak over the whole isotopic orbit
        double measuredSeparation = diffMz - roughEstimate * C13_C12_MASS_DIFFERENCE;
        // The signed remainder is added back, so a negative difference ends far outside the window
        // unless it is under half a spacing. In that case the estimate is 0, which
        // isCompatiblePair rejects anyway.
        double correctedMass = absMzInCluster + measuredSeparation;
        // accept if within expected isotope range
        if (SpectrumUtils.ppmRange(absMzInCluster, ppmTolerance).contains(correctedMass)) {
            // Accepted only when the remainder stays inside SpectrumUtils.ppmRange around the last
            // m/z, so the allowed error grows with m/z.
            plausibleShift = roughEstimate;
        } 
        // only return values if there is a plausible value
        return plausibleShift;
    }

    /**
     * A pair is compatible when both charges are equal, at least two carbon spacings separate the
     * envelopes, and the two retention times differ by no more than maxEnvelopeShiftMin.
     */
    private boolean isCompatiblePair(IROAFeature c13Peak, IROAFeature c12Peak) {
        if (isCancelled()) {
            return false;
        }
        // test for the same charge-state
        if (c13Peak.getAbsoluteCharge() != c12Peak.getAbsoluteCharge()) {
            return false;
        }

        // Arguments go in C12-then-C13 order, so the shift runs from the first m/z of the C12
        // feature's pattern to the last m/z of the C13 feature's pattern.
        int plausibleShift = countIsotopeShift(c12Peak, c13Peak);
        // accept if within expected isotope shift range
        if (plausibleShift < 2) {
            // Shifts of 0 and 1, and the -1 returned for no fit, all reject the pair.
            return false;
        }

        // check if both peaks elute within the allowed RT shift
        double rtDelta = Math.abs(c12Peak.getRt() - c13Peak.getRt());
        // Checked last, using the retention time each feature reports.
        if (rtDelta > this.maxEnvelopeShiftMin) {
            return false;
        }

        return true;
    }

    /**
     * Builds an m/z-ordered cluster in the start point's scan by walking down in m/z first and
     * then up. Points that mzComparator rates as equal collapse into one entry.
     */
    private Collection<MsPoint> collectCluster(MsPoint peak, int absCharge) {

        Collection<MsPoint> cluster = new TreeSet<>(mzComparator);        
        if (isCancelled()) {
            return cluster;
        }

        cluster.add(peak);

        // Both walks begin at the start point itself, so the order of the two calls does not
        // change which points are reached.
        expandCluster(peak, pointsByScan.get(peak.getScan()), cluster, LOOKUP_C13, absCharge);
        expandCluster(peak, pointsByScan.get(peak.getScan()), cluster, LOOKUP_C12, absCharge);
            
        return cluster;
    }

    /**
     * Turns a classified pattern into a feature. It extracts the XIC of the first point in
     * intensity order, gathers XICs of the other points over the same RT range while they keep
     * correlating, and keeps the feature only if the trace count and
     * SpectrumUtils.isIsotopicPatternValid agree.
     */
    protected void extractFeature(Collection<MsPoint> pattern, String patternType, int absoluteChargeState) {
        if (isCancelled()) {
            return;
        }
        MsPoint[] sortedPoints = pattern.stream()
                .sorted(this.intensityComparator)
                .toArray(MsPoint[]::new);

        XicDataBundle data = null;
        // Any exception from buildXicAroundPoint leaves data null, so the pattern is dropped like
        // one with no XIC.
        try {
            data = buildXicAroundPoint(sortedPoints[0], false, 0.0);
        } catch (Exception ex) {

        }
        if (data == null) {
            return;
        }

        // The peak range bounds the collection of the other points; the extraction range is passed
        // along so their smoothed traces line up by scan.
        Range rtRange = data.getPeakRtRange();
        Range unchangedRtRange = data.getXicExtractionRtRange();

        // XIC peaks narrower than the minimum peak width yield no feature.
        if (data.getPeakRtRange().getSize() < peakWidthRange.getMin()) {
            return;
        }
        if (data.getSmoothXic().size() < 2) {
            return;
        }

        ArrayList<Collection<MsPoint>> rawXics = new ArrayList<>();
        rawXics.add(data.getRawXic());

        ArrayList<Collection<MsPoint>> smoothXics = new ArrayList<>();
        smoothXics.add(data.getSmoothXic());

        // Stops at the first point that fails, so the later, weaker points in intensity order are
        // never tried.
        for (int i = 1; i < sortedPoints.length; i++) {
            Collection<MsPoint> collectedPoints = collectPointsInRange(sortedPoints[i], rtRange);
            if (collectedPoints.size() < 2) {
                break;
            }
            // The raw trace is stored before the correlation test, so a point rejected just below
            // still has its raw points marked used if the feature is accepted.
            rawXics.add(collectedPoints);

            Collection<MsPoint> collectedSmoothPoints = collectPointsByScanRange(sortedPoints[i], rtRange, unchangedRtRange);
            // The cutoff relaxes by 0.5 per extra trace: with a cutoff of 0.9, the second point
            // needs 0.9, the third 0.4 and the fourth -0.1.
            double corrWeight = i - 1;
            if (collectedSmoothPoints.size() < 2
                    || !(CorrelationUtils.scanCorrelation(data.getSmoothXic(), collectedSmoothPoints)
                            >= this.peakCorrelationCutoff - corrWeight * 0.5d)) {
                break;
            }
            // Padding happens after the correlation test, so the flanking scans never affect that
            // test.
            collectedSmoothPoints = padWithFlankingScans(collectedSmoothPoints);
            smoothXics.add(collectedSmoothPoints);
        }

        // The count includes the seed trace, so with minimums of 2 one correlated extra trace is
        // enough.
        if (patternType.equals(LOOKUP_C12) && smoothXics.size() >= minC12Points
                || patternType.equals(LOOKUP_C13) && smoothXics.size() >= minC13Points) {

            IROAFeature feature = new IROAFeature(dataFile, rtRange);

            // The stored charge is signed by the assay polarity; the absolute value is the charge
            // used during the search.
            feature.setCharge(dataFile.getAssayMethod().getPolarity().getSign() * absoluteChargeState);

            if (patternType.equals(LOOKUP_C12)) {
                smoothXics.stream().forEach(xic -> xic.stream().forEach(p -> feature.addC12MsPoint(p, rtByScan.get(p.getScan()))));
            }
            if (patternType.equals(LOOKUP_C13)) {
                smoothXics.stream().forEach(xic -> xic.stream().forEach(p -> feature.addC13MsPoint(p, rtByScan.get(p.getScan()))));
            }

            feature.finalizePeak();
            // Points are claimed in usedPoints only for accepted features, so points of rejected
            // patterns can still seed or join other clusters.
            if (SpectrumUtils.isIsotopicPatternValid(feature, labelPercentSample, labelPercentControl)) {
                usedPoints.addAll(rawXics.stream().flatMap(s -> s.stream()).collect(Collectors.toList()));                
                features.add(feature);        
            }
        }
    }

    /**
     * Classifies the isotope pattern pts
     *
     * possible classes: LOOKUP_C13 LOOKUP_C12 FALSE_POSITIVE
     *
     * LOOKUP C13 results from isotope patterns where the smallest m/z
     * intensity is higher than those of higher m/z LOOKUP C12 results from
     * isotope patterns where the smallest m/z intensity has the lowest
     * intensity of all pattern points FALSE_POSITIVE results from isotope pattern
     * where the intensity order of the data points differs from that of a
     * natural isotope pattern.
     *
     * @param pts the pattern to be tested
     * @return A MS data point pattern with classification information
     */
    protected ClassifiedIroaPattern classifyCluster(final Collection<MsPoint> pts) {
        // Starts as FALSE_POSITIVE holding all points, so a single-point cluster keeps that type.
        ClassifiedIroaPattern cpt = new ClassifiedIroaPattern(pts, FALSE_POSITIVE);
        if (isCancelled()) {
            return cpt;
        }

        MsPoint[] pointsByMz = pts.stream()
                .sorted(this.mzComparator)
                .toArray(MsPoint[]::new);
        MsPoint[] pointsByIntensity = pts.stream()
                .sorted(this.intensityComparator)
                .toArray(MsPoint[]::new);

        // every two points can be a C12 and a C13
        if (pointsByMz.length == 2) {
            // With two points, the lower-m/z point being strictly more intense gives LOOKUP_C12;
            // equal intensities fall to LOOKUP_C13.
            if (pointsByMz[0].getIntensity() > pointsByMz[1].getIntensity()) {
                cpt.setPatternType(LOOKUP_C12);
            } else {
                cpt.setPatternType(LOOKUP_C13);
            }
        }

        if (pointsByMz.length >= 3) {
            // The lowest-m/z point leads the intensity order; the loop then demands that intensity
            // never rises from one m/z step to the next.
            if (pointsByMz[0].equals(pointsByIntensity[0])) {
                cpt.setPatternType(LOOKUP_C12);
                for (int i = 1; i < pointsByMz.length; i++) {
                    if (pointsByMz[i].getIntensity() > pointsByMz[i - 1].getIntensity()) {
                        cpt.setPatternType(FALSE_POSITIVE);
                    }
                }
            } else if (pointsByMz[pointsByMz.length - 1].equals(pointsByIntensity[0])) {
                // The mirror case: with the highest-m/z point leading, intensity must never fall
                // as m/z rises.
                cpt.setPatternType(LOOKUP_C13);
                if (pointsByMz.length >= 3) {
                    for (int i = pointsByMz.length - 2; i >= 0; i--) {
                        if (pointsByMz[i].getIntensity() > pointsByMz[i + 1].getIntensity()) {
                            cpt.setPatternType(FALSE_POSITIVE);
                        }
                    }
                }
            } else {
                // An interior apex is classified further only above the mass limit; below it, the
                // cluster stays FALSE_POSITIVE.
                if (exceedsMassLimit(pointsByIntensity[0].getMz())) {
                    // The apex is interior here, so classifyPointPattern always has at least one
                    // point on each side.
                    cpt = classifyPointPattern(pointsByMz, pointsByIntensity[0]);
                } 
            }
        }

        return cpt;
    }

    /**
     * Classifies a pattern whose most intense point lies inside the m/z range
     * by comparing the points below and above it.
     *
     * @param pointsByMz the pattern points sorted by m/z
     * @param mostIntensePoint the most intense point of the pattern
     * @return A MS data point pattern with classification information
     */
    protected ClassifiedIroaPattern classifyPointPattern(final MsPoint[] pointsByMz, MsPoint mostIntensePoint) {
        // On cancellation, returns an empty FALSE_POSITIVE pattern instead of a partial one.
        if (isCancelled()) {
            return new ClassifiedIroaPattern(new TreeSet<>(mzComparator), FALSE_POSITIVE);
        }

        String patternType = FALSE_POSITIVE;
        Collection<MsPoint> sortedPattern = new TreeSet<>(mzComparator);
        Collection<MsPoint> c13Pattern = new ArrayList<>();
        Collection<MsPoint> c12Pattern = new ArrayList<>();
        ArrayList<Double> lowerIntensityRatios = new ArrayList<>();
        ArrayList<Double> upperIntensityRatios = new ArrayList<>();

        // Categorize each data point
        for (int i = 0; i < pointsByMz.length; i++) {
            // Each non-apex point goes to the lower or upper side and records its intensity ratio
            // to its neighbour nearer the apex.
            if (pointsByMz[i].equals(mostIntensePoint)) {
                continue;
            }
            if (pointsByMz[i].getMz() < mostIntensePoint.getMz()) {
                c13Pattern.add(pointsByMz[i]);
                // Example with intensities 20, 60, 100, 40 by m/z: the lower ratios are 60/20 =
                // 3.0 and 100/60 ≈ 1.67, and the single upper ratio is 100/40 = 2.5.
                lowerIntensityRatios.add(pointsByMz[i + 1].getIntensity() / pointsByMz[i].getIntensity());
            } else {
                c12Pattern.add(pointsByMz[i]);
                upperIntensityRatios.add(pointsByMz[i - 1].getIntensity() / pointsByMz[i].getIntensity());
            }
        }
        double c13PatternIntensity = c13Pattern.stream().mapToDouble(p -> p.getIntensity()).sum();
        int c13PointsCount = c13Pattern.size();
        double c12PatternIntensity = c12Pattern.stream().mapToDouble(p -> p.getIntensity()).sum();
        int c12PointsCount = c12Pattern.size();

        // With one point on each side, the side with the smaller summed intensity sets the type,
        // and the result keeps only the apex and that side's point.
        if (c13PointsCount == 1 && c12PointsCount == 1) {
            if (c13PatternIntensity < c12PatternIntensity) {
                patternType = LOOKUP_C13;
                sortedPattern.add(mostIntensePoint);
                sortedPattern.addAll(c13Pattern);
            } else {
                patternType = LOOKUP_C12;
                sortedPattern.add(mostIntensePoint);
                sortedPattern.addAll(c12Pattern);
            }
        }

        // In the example, two lower points outnumber one upper point, and 2.5 < 3.0, so all four
        // points are kept as LOOKUP_C13. Otherwise only the apex and the lower points are kept.
        if (c13PointsCount > c12PointsCount) {
            if (upperIntensityRatios.get(0) < lowerIntensityRatios.get(0)) {
                sortedPattern.addAll(Arrays.asList(pointsByMz));
                patternType = LOOKUP_C13;
            } else {
                patternType = LOOKUP_C13;
                sortedPattern.add(mostIntensePoint);
                sortedPattern.addAll(c13Pattern);
            }
        }

        // Mirror of the previous branch with more points above the apex. Equal counts above one
        // match no branch and give FALSE_POSITIVE with an empty point set.
        if (c13PointsCount < c12PointsCount) {
            if (upperIntensityRatios.get(0) > lowerIntensityRatios.get(0)) {
                sortedPattern.addAll(Arrays.asList(pointsByMz));
                patternType = LOOKUP_C12;
            } else {
                patternType = LOOKUP_C12;
                sortedPattern.add(mostIntensePoint);
                sortedPattern.addAll(c12Pattern);
            }
        }
        return new ClassifiedIroaPattern(sortedPattern, patternType);
    }

    /**
     * Compares a cluster m/z with a rough upper mass derived from the label percentages.
     */
    protected boolean exceedsMassLimit(Double mzInCluster) {
        if (isCancelled()) {
            return false;
        }

        boolean exceedsLimit = false;

        // use the larger of the sample label percentage and the unlabelled share of the control
        int estimateLabeledCarbons = (int) Math.round(100 / Math.max(this.labelPercentSample, 100 - labelPercentControl));
        // estimate max molecular weight by rounded isotopic ratio and estimate max hydrogen values
        Double maxMw = estimateLabeledCarbons * SpectrumUtils.CARBON_MASS + ((estimateLabeledCarbons - 3) * 2) * SpectrumUtils.HYDROGEN_MASS;

        // Example: sample 5 and control 95 give max(5, 5) = 5, so 100 / 5 = 20 carbons and (20 -
        // 3) × 2 = 34 hydrogens. The limit is the mass of 20 carbons plus 34 hydrogens.
        if (mzInCluster > maxMw) {
            exceedsLimit = true;
        } 
        return exceedsLimit;

    }

    /**
     * Recursively follows the chain of next isotope points in one direction inside a single scan.
     * Points too close in m/z to an existing member are skipped, but the walk still continues from
     * them.
     */
    protected void expandCluster(MsPoint currentPoint, Collection<MsPoint> scanGroup, Collection<MsPoint> cluster, String patternType, int absoluteCharge) {
        if (isCancelled()) {
            return;
        }

        // The intensity window caps each step at the current intensity, and each step moves m/z
        // one spacing in a fixed direction, so with a positive minimum spacing the chain ends
        // within the scan.
        MsPoint nextPoint = findNextPoint(scanGroup, currentPoint, patternType, absoluteCharge);

        if (nextPoint == null) {
            return;
        } 
        if (cluster.isEmpty()) {
            cluster.add(nextPoint);
        } else {
            // only add points if no points in the same m/z range were added before
            Range mzFilter = SpectrumUtils.ppmRange(nextPoint.getMz(), this.ppmTolerance);
            // Membership is tested against SpectrumUtils.ppmRange of the new point, so two points
            // within ppm tolerance never both enter the cluster.
            MsPoint hit = cluster.stream()
                    .filter(p -> mzFilter.contains(p.getMz()))
                    .findFirst()
                    .orElse(null);
            if (hit == null) {
                cluster.add(nextPoint);
            }
        } 
        // Recursion depth grows by one per point in the chain.
        expandCluster(nextPoint, scanGroup, cluster, patternType, absoluteCharge);
    }

    /**
     * Finds the next unused point of the cluster in the expected m/z and
     * intensity range.
     *
     * @param candidates
     * @param currentPoint
     * @param patternType
     * @return
     */
    protected MsPoint findNextPoint(Collection<MsPoint> candidates, MsPoint currentPoint, String patternType, int absCharge) {
        if (isCancelled()) {
            return null;
        }

        // Default minimum; it applies only to directions other than the two lookup constants.
        Double minIntensity = currentPoint.getIntensity() * labelFraction;
        Range intensityRange;
        Range mzRange = expectedMzRange(currentPoint.getMz(), absCharge, patternType);
        if (patternType.equals(LOOKUP_C13)) {
            // ensure that at least two isotopomers are present for minInt to be reached
            minIntensity = currentPoint.getIntensity() * 2 * (100 - labelPercentControl) / 100;
        }
        // Example: sample 5% and a current intensity of 1e6 give a floor of 1e5, so candidates
        // must lie between 1e5 and 1e6.
        if (patternType.equals(LOOKUP_C12)) {
            // ensure that at least two isotopomers are present for minInt to be reached
            minIntensity = currentPoint.getIntensity() * 2 * labelPercentSample / 100;
        }
        // The upper bound is the current intensity, so the walk never moves to a more intense
        // point.
        intensityRange = new Range(minIntensity, currentPoint.getIntensity());

        // Points already claimed by a feature are excluded before the m/z and intensity checks.
        List<MsPoint> possiblePoints = candidates.stream()
                .filter(p -> !usedPoints.contains(p))
                .filter(p -> mzRange.contains(p.getMz()))
                .filter(p -> intensityRange.contains(p.getIntensity()))
                .collect(Collectors.toList());

        if (possiblePoints.isEmpty()) {
            return null;
        } else if (possiblePoints.size() == 1) {
            return possiblePoints.get(0);
        } else if (possiblePoints.size() > 1) {
            // With several candidates, the one nearest the centre of the expected m/z window is
            // chosen.
            return findClosestPointByMz(mzRange.getAverage(), possiblePoints);
        }
        return null;
    }

    /**
     * Returns the m/z window one isotope spacing away from currentMz, divided by the charge. Any
     * other direction string gives the single-value range at currentMz.
     */
    protected Range expectedMzRange(double currentMz, int absoluteChargeState, String lookupDirection) {
        Range mzRange = new Range(currentMz);
        if (isCancelled()) {
            return mzRange;
        }

        // Looking toward C13 moves down in m/z, so the larger spacing gives the lower bound.
        if (lookupDirection.equals(LOOKUP_C13)) {
            double startMz = currentMz - (this.isotopeSpacingRange.getMax() / absoluteChargeState);
            double endMz = currentMz - (this.isotopeSpacingRange.getMin() / absoluteChargeState);
            mzRange = new Range(startMz, endMz);
        }
        // Example: spacing range 1.000 to 1.006, charge 2, m/z 300 give a window from 300.5 to
        // 300.503.
        if (lookupDirection.equals(LOOKUP_C12)) {
            double startMz = currentMz + (this.isotopeSpacingRange.getMin() / absoluteChargeState);
            double endMz = currentMz + (this.isotopeSpacingRange.getMax() / absoluteChargeState);
            mzRange = new Range(startMz, endMz);
        }
        return mzRange;
    }

    @Override
    public Task createTask() {
        return new BatchTask(dataFile, parameters);
    }

    /**
     * Builds a new list of matched features whose charge magnitude is at most maxChargeToReport;
     * it is empty if matching never ran.
     */
    public Collection<IROAFeature> getChargeFilteredMatches() {
        return matchedFeatures.stream()
                .filter(f -> Math.abs(f.getAbsoluteCharge()) <= maxChargeToReport)
                .collect(Collectors.toList());
    }

    /**
     * Same charge filter applied to the unmatched C12 and C13 features.
     */
    public Collection<IROAFeature> getChargeFilteredUnmatched() {
        return unmatchedFeatures.stream()
                .filter(f -> Math.abs(f.getAbsoluteCharge()) <= maxChargeToReport)
                .collect(Collectors.toList());
    }

}
