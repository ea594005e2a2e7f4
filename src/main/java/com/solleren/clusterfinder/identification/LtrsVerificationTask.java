/*
 * Checks bins already labelled from the LTRS reference library against raw scan data, deciding for
 * each whether it stands alone or is an adduct or fragment of another bin. verifyBins selects
 * those bins, loads raw data for every file any bin appears in, and for each file and selected bin
 * records whether the bin was seen and the first LossMatcher match as that sample's vote. Two
 * per-bin maps are filled in the file loop and read only in the final loop, where
 * applyVerification turns the votes into a BinVerificationResult and may replace the bin's primary
 * identity. run turns any Throwable into the ERROR state with a TaskError.
 */
package com.solleren.clusterfinder.identification;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.BinVerificationResult;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.BinVerificationStatus;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.LTRSReferenceStatus;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.utils.AdductLabels;
import com.solleren.clusterfinder.utils.LossMatcher;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.FeatureUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;

/** Verification pass for LTRS-matched bins.
 *
 * <p>For every bin whose primary identity comes from the LTRS reference
 * library, reads the raw data of each sample within the bin's retention
 * range, matches the other bins of that sample against the raw points and
 * looks for a lower-m/z parent bin whose m/z difference matches a known loss
 * or adduct (see {@link LossMatcher}). The best match of each sample is
 * tallied; if one candidate wins without a tie and reaches the consensus
 * fraction threshold, the bin is marked as an adduct or fragment of its
 * parent, otherwise as ambiguous. Bins without any match are independent.</p>
 */
public class LtrsVerificationTask extends BaseTask {

    private final ClusterFinderProject project;
    private final AssayMethod assay;
    private final Collection<IROAFeatureBin> bins;
    /**
     * Used both for matching bins to raw points and for matching m/z differences in LossMatcher.
     */
    private final double massTolerance;
    private final Double intensityThreshold;
    /**
     * Loss definitions passed to LossMatcher; the shorter constructor fills this from
     * ChemicalModificationCache.getLosses().
     */
    private final Collection<ChemicalModification> adducts;
    /**
     * Share of observed samples the winning candidate must reach; e.g. with 0.5, 2 votes out of 4
     * samples pass and 1 out of 4 does not.
     */
    private final double minConsensusFraction;
    private final double minSignal;
    /**
     * Passed to FeatureUtils.featureRetentionRange to set the retention window read per feature.
     */
    private final int scanWindow;
    private final double ionMassTolerance;
    
    public LtrsVerificationTask(ClusterFinderProject project, AssayMethod assay,
                                 Collection<IROAFeatureBin> bins, double massTolerance,
                                 Double intensityThreshold, Collection<ChemicalModification> adducts,
                                 double minConsensusFraction, double minSignal, int scanWindow, double ionMassTolerance) {
        this.project = project;
        this.assay = assay;
        this.bins = bins;
        this.massTolerance = massTolerance;
        this.intensityThreshold = intensityThreshold;
        this.adducts = adducts;
        this.minConsensusFraction = minConsensusFraction;
        this.minSignal = minSignal;
        this.scanWindow = scanWindow;
        this.ionMassTolerance = ionMassTolerance;
    }

    /** Convenience constructor using
     *  {@link ChemicalModificationCache#getLosses()}. */
    public LtrsVerificationTask(ClusterFinderProject project, AssayMethod assay,
                                 Collection<IROAFeatureBin> bins, double massTolerance,
                                 Double intensityThreshold, double minConsensusFraction,
                                 double minSignal, int scanWindow, double ionMassTolerance) {
        this(project, assay, bins, massTolerance, intensityThreshold,
                ChemicalModificationCache.getLosses(), minConsensusFraction, minSignal, scanWindow, ionMassTolerance);
    }

    /**
     * Catches Throwable, not just Exception, so the task still ends in ERROR rather than staying
     * in PROCESSING.
     */
    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        try {
            verifyBins();
        } catch (Throwable ex) {
            setState(TaskState.ERROR);
            errorMessage = ex.getMessage();
            taskError = new TaskError("LTRS Verify pass failed!", ex, null);
            return;
        }

        setState(TaskState.FINISHED);
    }

    private void verifyBins() throws Exception {
        statusText = "Verifying LTRS bin identities ... ";

        // Without an assay the pass assumes positive mode; the value is converted to the raw-data
        // library's own polarity type.
        Polarity polarity = assay != null ? assay.getPolarity() : Polarity.Positive;
        umich.ms.datatypes.scan.props.Polarity lcmsPolarity = polarity == Polarity.Negative
                ? umich.ms.datatypes.scan.props.Polarity.NEGATIVE : umich.ms.datatypes.scan.props.Polarity.POSITIVE;

        // Adducts of the chosen polarity, given to LossMatcher together with the loss list.
        List<ChemicalModification> adductList = ChemicalModificationCache.getAdductsByPolarity(polarity);

        Collection<IROAFeatureBin> ltrsBins = collectLtrsBins();
        progressTotal = ltrsBins.size();
        progressDone = 0;

        // Returns before any raw data is read; run then still reports FINISHED.
        if (ltrsBins.isEmpty()) return;

        // file → bins containing that file (at least 1)
        Map<DataFile, List<IROAFeatureBin>> binsByFile = groupBinsByFile();

        // bin → best loss match from each sample
        Map<IROAFeatureBin, List<LossMatcher.LossMatch>> candidatesByBin = new HashMap<>();
        // Counts the samples in which the bin itself was found among the raw points; this is the
        // denominator of the consensus fraction.
        Map<IROAFeatureBin, Integer> samplesObservedByBin = new HashMap<>();

        // load raw data for every file
        Collection<DataFile> fileList = new ArrayList<>(binsByFile.keySet());
        Map<DataFile, LCMSData> mzmlDataMap = RawDataReader.loadLcmsData(fileList, 1, this);

        // Each file is one sample; a bin gets at most one vote and one observation per file.
        for (DataFile file : fileList) {
            LCMSData mzmlData = mzmlDataMap.get(file);
            // All bins containing this file, not just LTRS bins, so any of them can serve as a
            // parent.
            List<IROAFeatureBin> binsInFile = binsByFile.get(file);

            for (IROAFeatureBin bin : ltrsBins) {
                IROAFeature feature = bin.getFeatureForDataFile(file);
                // A bin without a feature or C12 base peak in this file gives no observation for
                // it.
                if (feature == null || feature.getC12basePeak() == null) continue;

                Range timeRange = FeatureUtils.featureRetentionRange(feature, scanWindow);
                if (timeRange == null) continue;

                statusText = "Verifying " + bin.getName() + " in " + file.getFileName();

                // Raw points in the bin's retention window, read with the ppm error type fixed and
                // the assay polarity.
                Collection rawPoints = RawDataReader.readPoints(mzmlData, timeRange,
                        intensityThreshold, MassErrorType.ppm, lcmsPolarity, minSignal);
                if (rawPoints.isEmpty()) continue;

                Map binAdductM0Map =
                        FeatureUtils.matchBinsToPoints(rawPoints, binsInFile, massTolerance, timeRange, ionMassTolerance);
                
                // did this bin appear in this file at all?
                if (!binAdductM0Map.containsKey(bin)) continue;
                // E.g. a bin present in 5 files but found among the raw points in only 4 gets
                // samplesObserved 4.
                samplesObservedByBin.merge(bin, 1, Integer::sum);

                List<LossMatcher.LossMatch> matches = LossMatcher.matchLosses(bin, binAdductM0Map, polarity, adducts, adductList, massTolerance);
                if (!matches.isEmpty()) {
                    // Only the first match of this sample is kept as its vote; samples with no
                    // match count as observed but add no vote.
                    candidatesByBin.computeIfAbsent(bin, (x)-> new ArrayList<>()).add(matches.get(0));
                }
            }

            // Frees this file's raw data once every LTRS bin has been checked in it.
            mzmlData.releaseMemory();
        }

        // consensus
        for (IROAFeatureBin bin : ltrsBins) {
            List<LossMatcher.LossMatch> candidates = candidatesByBin.get(bin);
            // candidates is null for bins that never produced a match; applyVerification treats
            // that as independent.
            applyVerification(bin, candidates, samplesObservedByBin.getOrDefault(bin, 0), polarity);
            progressDone++;
        }
    }

    /**
     * Keeps bins with a status other than NONE whose primary identity came from the reference
     * library.
     */
    private Collection<IROAFeatureBin> collectLtrsBins() {
        List<IROAFeatureBin> candidates = new ArrayList<>();
        for (IROAFeatureBin bin : bins) {
            if (bin.getLtrsReferenceStatus() == LTRSReferenceStatus.NONE) {
                continue;
            }

            MsFeatureIdentity primaryIdentity = bin.getPrimaryIdentity();
            // A bin whose primary identity was replaced by an earlier verification has source
            // LTRS_VERIFIED_FRAGMENT and is left out on a later run.
            if (primaryIdentity == null || primaryIdentity.getIdSource() != CompoundIdSource.LTRS_REFERENCE_LIBRARY) {
                continue;
            }

            candidates.add(bin);
        }

        return candidates;
    }

    private Map<DataFile, List<IROAFeatureBin>> groupBinsByFile() {
        Map<DataFile, List<IROAFeatureBin>> result = new HashMap<>();
        // Files are gathered from all bins, so raw data is loaded even for files no LTRS bin
        // appears in.
        Set<DataFile> allFiles = bins.stream().flatMap(b -> b.getDistinctDataFiles().stream()).collect(Collectors.toSet());
        for (DataFile df : allFiles) {
            result.put(df, FeatureUtils.binsContainingFile(bins, df));
        }
        return result;
    }

    /**
     * Turns a bin's per-sample votes into its verification result; on success the bin's primary
     * identity is replaced by a renamed copy of the parent's.
     */
    private void applyVerification(IROAFeatureBin bin, List<LossMatcher.LossMatch> candidates, int samplesObserved, Polarity polarity) {
        // The bin's existing verification result is left unchanged.
        if (samplesObserved == 0) {
            /// bin not observed in any file
            return;
        }

        if (candidates == null || candidates.isEmpty()) {
            // Observed but never matched: independent, with fraction 1 and 0 votes.
            bin.setVerificationResult(new BinVerificationResult(null, BinVerificationStatus.INDEPENDENT, null, null, 1, 0, samplesObserved, bin.getName()));
            return;
        }

        // tally by (parent bin id, lost formula, adduct name) across samples
        Map<String, Integer> voteCount = new HashMap<>();
        Map<String, LossMatcher.LossMatch> exemplar = new HashMap<>();

        for (LossMatcher.LossMatch cand : candidates) {
            String adductName = cand.isAdduct() ? cand.getAdduct().getName() : null;
            // Votes agree only when parent, lost formula and adduct all agree; for plain losses
            // the adduct part is the text null, e.g. "P|H2O|null" for parent identifier P.
            String key = cand.getParentBin().getBinIdentifier() + "|" + cand.getLostFormula() + "|" + adductName;
            voteCount.merge(key, 1, Integer::sum);
            // The first candidate seen for each key represents it in the result.
            exemplar.putIfAbsent(key, cand);
        }

        String bestKey = null;
        int bestVotes = 0;
        boolean tie = false;

        // A tie is only set against the current best, and a later higher count clears it; e.g.
        // votes 3, 3, 4 end with 4 winning and no tie, while 3, 3 end tied. The outcome does not
        // depend on map order.
        for (Map.Entry<String, Integer> e : voteCount.entrySet()) {
            if (e.getValue() > bestVotes) {
                bestVotes = e.getValue();
                bestKey = e.getKey();
                tie = false;
            } else if (e.getValue() == bestVotes) {
                tie = true;
            }
        }

        // E.g. 3 votes over 4 observed samples gives 0.75.
        double consensusFraction = (double) bestVotes / samplesObserved;

        LossMatcher.LossMatch winner = bestKey != null ? exemplar.get(bestKey) : null;

        // Ambiguous results still carry the leading candidate's details; on a tie that candidate
        // depends on HashMap iteration order.
        if (tie || winner == null || consensusFraction < minConsensusFraction) {
            bin.setVerificationResult(new BinVerificationResult(
                    winner != null ? winner.getParentBin().getBinIdentifier() : null,
                    BinVerificationStatus.AMBIGUOUS,
                    winner != null ? winner.getMatchedLoss() : null,
                    winner != null ? winner.getLostFormula() : null,
                    consensusFraction, bestVotes, samplesObserved, bin.getName()));
            return;
        }

        BinVerificationStatus status;
        String verificationName;

        // The label prefers the parent's compound name and falls back to the parent bin's name.
        MsFeatureIdentity parentPrimaryID = winner.getParentBin().getPrimaryIdentity();

        String parentReferenceToName;

        if (parentPrimaryID != null && parentPrimaryID.getCompoundIdentity() != null) {
            parentReferenceToName = parentPrimaryID.getCompoundIdentity().getName();
        } else {
            parentReferenceToName = winner.getParentBin().getName();
        }

        if (winner.isAdduct()) {
            status = BinVerificationStatus.ADDUCT_OF_PARENT;
            verificationName = parentReferenceToName + " (" + winner.getAdduct().getName() + ")";
        } else {
            status = BinVerificationStatus.FRAGMENT_OF_PARENT;
            // Fragment labels are built by AdductLabels from the polarity, matched loss and lost
            // formula.
            verificationName = parentReferenceToName + " (" + AdductLabels.buildAdductName(polarity, winner.getMatchedLoss(), winner.getLostFormula()) + ")";
        }
        bin.setVerificationResult(new BinVerificationResult(winner.getParentBin().getBinIdentifier(), status, winner.getMatchedLoss(), winner.getLostFormula(), consensusFraction, bestVotes, samplesObserved, verificationName));

        // replace displayed compound identity
        if (parentPrimaryID != null) {
            // Copies the parent's identity under the new label; the source is
            // LTRS_VERIFIED_FRAGMENT for adducts as well as fragments. If the parent has no
            // primary identity, the bin keeps its own.
            MsFeatureIdentity newID = new MsFeatureIdentity(parentPrimaryID);
            newID.setIdentityName(verificationName);
            newID.setIdSource(CompoundIdSource.LTRS_VERIFIED_FRAGMENT);
            bin.setPrimaryIdentity(newID);
        }
    }
    
    @Override
    public Task copy() {
        return new LtrsVerificationTask(project, assay, bins, massTolerance, intensityThreshold, adducts, minConsensusFraction, minSignal, scanWindow, ionMassTolerance);
    }

}
