/*
 * Groups candidate C12 orphan bins around a single C13 seed bin and merges the best pairing into
 * one complete-pattern bin. The constructor derives the RT test window, the carbon cutoff and the
 * random cluster ID from the seed. addC12Bin filters each candidate through charge, RT,
 * area-ratio, carbon-distance, isotope-shape and correlation tests, and records each accepted one
 * in both c12bins and matches. getCompleteBin picks a winner, stores it in bestMatchC12bin and
 * builds the merged bin, so getUnmatchedC12bins reflects the most recent getCompleteBin call.
 * getPossibleCompleteBins builds a merged bin for every candidate instead.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.IROAMatchScoreComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAMAtchScoringParameter;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.utils.CorrelationUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Class that brings one C13 feature bin and one or more C12 feature bins
 * together to create C12/C13 complete matches
 * Should be used with one C13 bin only
 * Creates cluster IDs per C13 bin
 * 
 * Use C13 bins as seeds to be able to use rising isotopic intensities as a filter
 *
 */
public class IROAFeatureBinMatchingCluster {
    
    /**
     * Prefix plus a random UUID, and the only input to equals and hashCode, so two clusters built
     * from the same seed bin are never equal.
     */
    private String clusterId;
    
    private IROAFeatureBin c13bin;
    private Collection<IROAFeatureBin> c12bins;
    /**
     * Stays null until getCompleteBin finds at least one candidate; getUnmatchedC12bins reads it
     * to decide what to exclude.
     */
    private IROAFeatureBin bestMatchC12bin;
    
    private Range c12mzRange;
    private Range c13mzRange;
    private Range rtRange;
    /**
     * Candidates must elute within plus or minus rtWindow of the seed's retention time, as set in
     * the constructor.
     */
    private Range testRtRange;
    
    private double c13monoisotopicMz;
    private double massAccuracy;
    private double rtWindow;
    private double labelPercentSample;
    private double labelPercentControl;
    
    private ArrayList<IROAC12OrphanBinMatchScoreObject> matches;
    private IROAMAtchScoringParameter scoringParameter;
    private double peakCorrelationCutoff;
    private double minC12C13AreaRatio;
    
    /**
     * One instance shared by every correlation call and cleared at the start of each, so values
     * from an earlier candidate never reach the next median.
     */
    private DescriptiveStatistics descStats;
    
    /**
     * Carbon counts below this value trigger the falling-start and rising-end isotope checks in
     * addC12Bin and createMatchedBin.
     */
    private int carbCutoff;
    
    private final IROAFeatureBinComparator areaSorter = new IROAFeatureBinComparator(SortProperty.Area, SortDirection.DESC);
    private final IROAFeatureBinComparator numFeaturesSorter = new IROAFeatureBinComparator(SortProperty.featureCount, SortDirection.DESC);
    
    public IROAFeatureBinMatchingCluster(IROAFeatureBin c13bin, double massAccuracy, double rtWindow, double labelPercentSample, 
            double labelPercentControl, IROAMAtchScoringParameter scoringParameter, double peakCorrelationCutoff, double minC12C13AreaRatio) {
        clusterId = DataPrefix.MS_FEATURE_CLUSTER.getName() + UUID.randomUUID().toString();
        this.c13bin = c13bin;
        this.massAccuracy = massAccuracy;
        this.rtWindow = rtWindow;
        this.labelPercentSample = labelPercentSample;
        this.labelPercentControl = labelPercentControl;
        this.scoringParameter = scoringParameter;
        this.peakCorrelationCutoff = peakCorrelationCutoff;
        this.minC12C13AreaRatio = minC12C13AreaRatio;
        
        this.c13monoisotopicMz = c13bin.getMonoisotopicMz();
        c13mzRange = SpectrumUtils.ppmRange(c13bin.getMonoisotopicMz(), massAccuracy);
        rtRange = new Range(c13bin.getRtRange());
        testRtRange = new Range(c13bin.getRetentionTime()-rtWindow, c13bin.getRetentionTime()+rtWindow);
        
        c12bins = new HashSet();
        bestMatchC12bin = null;
        
        matches = new ArrayList();
        
        descStats = new DescriptiveStatistics();
        
        // For example, labelPercentSample 95 gives 10000/95 = 105.26, which rounds to a cutoff of
        // 105 carbons.
        carbCutoff = (int)Math.round(10000/labelPercentSample);
    }
    
    /**
     * Add a possible C12 pair to this cluster
     * @param bin
     * @param ignoreCorrelation skip the peak correlation test
     * @param ignoreAreaRatio skip the area ratio test
     * @return true if bin was a possible match
     */
    public boolean addC12Bin(IROAFeatureBin bin, boolean ignoreCorrelation, boolean ignoreAreaRatio) {
        // test C12 class and length
        if (!bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
            return false;
        // At least two isotopes are needed because the shape check below reads the pattern's index
        // 1.
        if (bin.getIsotopicPattern().length < 2)
            return false;
        
        // only compare features that share the general rt region of the C13 bin
        if (!testRtRange.contains(bin.getRetentionTime()))
            return false;
        
        // test charge here - very important
        if (bin.getCharge() != c13bin.getCharge())
            return false;
        
        // quick area ratio test
        if (!ignoreAreaRatio) {
            // Ratio of median base-peak intensities, C12 over C13.
            double areaRatio = bin.getMedianBasePeakIntensity()/c13bin.getMedianBasePeakIntensity();
            // Testing both the ratio and its inverse accepts only ratios between min and 1/min;
            // with min 0.1, a ratio of 0.05 fails and so does 20, since 1/20 = 0.05.
            if (areaRatio < minC12C13AreaRatio || 1.0/areaRatio < minC12C13AreaRatio)
                return false;
        }
          
        // now compute the mz distance
        int carbonDistance = getCarbonDistance(bin);
        // getCarbonDistance returns -1 when the mass gap is not a whole number of isotope steps,
        // so this single test rejects a mismatch as well as a gap of zero or one carbon.
        if (carbonDistance < 2)
            return false;
        
        // the number of carbons cannot exceed what the total mass of the C12 bin can hold
        if (carbonDistance * SpectrumUtils.CH_GROUP_MASS > (bin.getMonoisotopicMz() * Math.abs(bin.getCharge())))
            return false;
        
        // quick falling/rising isotopic intensities test
        if (carbonDistance < carbCutoff) {
            // check if C12 pattern is falling
            if (bin.getIsotopicPattern()[0].getIntensity() < bin.getIsotopicPattern()[1].getIntensity())
                return false;
            // check if C13 pattern is rising at the end
            MsPoint[] isotopicPattern = c13bin.getIsotopicPattern();
            // The length guard keeps the index from going negative for a one-point C13 pattern;
            // the pattern is rejected if its last intensity is below the one before it.
            if (isotopicPattern.length > 1 && 
                isotopicPattern[isotopicPattern.length-1].getIntensity() < isotopicPattern[isotopicPattern.length-2].getIntensity())
                return false;
        }
        
        // correlation test unless it is to be skipped
        if (!ignoreCorrelation) {
            // Candidates whose median base-peak XIC correlation across shared files falls below
            // the cutoff are dropped.
            if (calculateMedianPeakCorrelation(bin) < peakCorrelationCutoff)
                return false;
        }
        
        // last step: add to matches
        IROAC12OrphanBinMatchScoreObject matchScore = 
            new IROAC12OrphanBinMatchScoreObject(
                bin, c13bin, carbonDistance, labelPercentSample, labelPercentControl);
        // Both collections are updated together; c12bins is a HashSet, so the same bin object
        // added twice appears once there but twice in matches.
        matches.add(matchScore);
        c12bins.add(bin);
        
        return true;
    }
    
    /**
     * Takes the union of both bins' data files in a TreeSet, which relies on DataFile's natural
     * ordering. It skips any file where either bin has no feature and returns the median of the
     * per-file scan correlations. When no file is shared, the statistics stay empty and the
     * percentile is NaN.
     */
    private double calculateMedianPeakCorrelation(IROAFeatureBin bin) {
        Set<DataFile> files = new TreeSet<DataFile>();
        files.addAll(c13bin.getDistinctDataFiles());
        files.addAll(bin.getDistinctDataFiles());
        descStats.clear();
        for (DataFile file : files) {
            IROAFeature featureForDataFile = c13bin.getFeatureForDataFile(file);
            IROAFeature featureForDataFile1 = bin.getFeatureForDataFile(file);
            if (featureForDataFile != null && featureForDataFile1 != null) {                 
                double correlation = CorrelationUtils.scanCorrelation(
                    featureForDataFile.getBasePeakXic(),
                        featureForDataFile1.getBasePeakXic()
                    );
                descStats.addValue(correlation);
            }
        }
        
        return descStats.getPercentile(50.f);
    }
    
    /**
     * Multiplies the mz difference by the seed's absolute charge to get a mass gap, then rounds it
     * to a whole number n of C13 isotope steps. The residual gap minus n steps is added to the C13
     * mz and must fall inside the ppm window around that mz. For example, a gap of 10 steps plus
     * 0.002 gives n = 10, and that 0.002 must fit the ppm tolerance. When the C12 mz exceeds the
     * C13 mz, the gap is negative while n is taken from its absolute value, so the residual is
     * about minus 2n steps and only n = 0 can pass.
     */
    protected int getCarbonDistance(IROAFeatureBin bin) {
        int carbonDistance = -1;
        // this should be the approx distance in Da between the two bases peaks (not in mz, in mass)
        double massDifference = (c13monoisotopicMz-bin.getMonoisotopicMz()) * Math.abs(c13bin.getCharge());
        // test distance in number of carbons
        int roundedCarbons = (int)Math.round(Math.abs(massDifference)/SpectrumUtils.C13_MASS_DIFFERENCE);
        Range carbRange = SpectrumUtils.ppmRange(c13monoisotopicMz, massAccuracy);
        if (carbRange.contains(c13monoisotopicMz+(massDifference-(roundedCarbons*SpectrumUtils.C13_MASS_DIFFERENCE))))
            carbonDistance = roundedCarbons;
        
        return carbonDistance;
    }
    
    /**
     * Return the best match overall bin
     * @return 
     */
    public IROAFeatureBin getCompleteBin() {
        
        // No candidate leaves bestMatchC12bin unchanged and returns null. A single candidate is
        // used directly without consulting its score. Several candidates go through findBestMatch.
        if (c12bins.isEmpty()) {
            return null;
        } else if (c12bins.size() == 1) {
            bestMatchC12bin = c12bins.iterator().next();
            return createMatchedBin();
        } else if (c12bins.size() > 1) {
            bestMatchC12bin = findBestMatch();
            return createMatchedBin();
        }
        return null;
    }
    
    /**
     * Sorts every stored match with the comparator for the configured scoring parameter and takes
     * the first; getCompleteBin calls this only when c12bins holds more than one bin, so matches
     * is not empty then.
     */
    private IROAFeatureBin findBestMatch() {
        IROAC12OrphanBinMatchScoreObject bestMatch = matches.stream()
            .sorted(new IROAMatchScoreComparator(scoringParameter))
            .findFirst().orElse(null);
        if (bestMatch == null)
            return null;
        
        return bestMatch.getC12bin();
    }
    
    /**
     * Builds the merged bin only from data files that both bins share. Each merged feature takes
     * an RT range spanning both source features and the C13 feature's charge, then gets both
     * features appended. Features with two carbons or fewer are dropped, and the labeling score is
     * stored as both isotopic and quality score. Every failing step returns null rather than a
     * partial bin.
     */
    private IROAFeatureBin createMatchedBin() {
        if (bestMatchC12bin == null)
            return null;
        Collection<DataFile> sharedFiles = CollectionUtils.intersection(c13bin.getDistinctDataFiles(), bestMatchC12bin.getDistinctDataFiles());
        if (sharedFiles.isEmpty())
            return null;
            
        IROAFeatureBin bin = new IROAFeatureBin();
        bin.setIroaPatternClass(IROAPatternClass.COMPLETE_PATTERN);
        for (DataFile file : sharedFiles) {
            IROAFeature featureForDataFile = c13bin.getFeatureForDataFile(file);
            IROAFeature featureForDataFile1 = bestMatchC12bin.getFeatureForDataFile(file);
            // create new RT range here
            Range range = new Range(featureForDataFile.getRtRange());
            range.extendRange(featureForDataFile1.getRtRange());
            IROAFeature feature = new IROAFeature(file, range);
            feature.setCharge(featureForDataFile.getCharge());
            feature.appendFeature(featureForDataFile);
            feature.appendFeature(featureForDataFile1);
            if (feature.getNumberOfCarbons() > 2) { // filter out monoisotopic single feature "matches"
                // compute labeling score;
                feature.setIroaPatternClass(IROAPatternClass.COMPLETE_PATTERN);
                double score = SpectrumUtils.computeLabelingScore(feature, labelPercentSample, labelPercentControl);
                feature.setIsotopicScore(score);
                feature.setQualityScore(score);
                bin.addFeature(feature);
            }
        }
        if (bin.getFeatures().isEmpty())
            return null;
        
        // test for falling/rising isotopic pattern
        if (bin.getNumberOfCarbons() < carbCutoff) {
            MsPoint[] isotopicPattern = bin.getIsotopicPattern();
            if (isotopicPattern.length < 3)
                return null;
            if (isotopicPattern[0].getIntensity() < isotopicPattern[1].getIntensity())
                return null;
            if (isotopicPattern[isotopicPattern.length-1].getIntensity() < isotopicPattern[isotopicPattern.length-2].getIntensity())
                return null;
        }
        
        return bin;
    }
    
    public IROAFeatureBin getC13bin() {
        return c13bin;
    }
    
    public IROAFeatureBin getBestMatchC12bin() {
        return bestMatchC12bin;
    }

    /**
     * Before any successful getCompleteBin, this returns the cluster's own HashSet, so changes to
     * it change the cluster; otherwise it returns a new set without the best match.
     */
    public Collection<IROAFeatureBin> getUnmatchedC12bins() {
        if (bestMatchC12bin == null)
            return c12bins;
        return c12bins.stream()
            .filter(bin -> !bin.equals(bestMatchC12bin))
            .collect(Collectors.toSet());
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        
        if (o == null)
            return false;
        
        // isAssignableFrom lets subclass instances compare equal when their cluster IDs match.
        if (!IROAFeatureBinMatchingCluster.class.isAssignableFrom(o.getClass())) 
            return false;
        
        IROAFeatureBinMatchingCluster cluster = (IROAFeatureBinMatchingCluster)o;
        
        if (clusterId == null ? cluster.getClusterId() != null : 
                !clusterId.equals(cluster.getClusterId()))
            return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes only clusterId, which keeps it consistent with equals.
        hash = 53 * hash + (this.clusterId != null ? this.clusterId.hashCode() : 0);
        return hash;
    }

    public String getClusterId() {
        return clusterId;
    }

    public Collection<IROAFeatureBin> getC12bins() {
        return c12bins;
    }
    
    /**
     * Create ALL possible combinations of C12 + C13 bin matches
     * from this matching cluster
     * @return 
     */
    public Map<IROAFeatureBin, IROAFeatureBin> getPossibleCompleteBins() {
        // Repeats createMatchedBin's per-file merge and carbon filter for every candidate, keyed
        // by C12 bin. It skips the isotope-shape test and leaves bestMatchC12bin untouched.
        // Candidates with no shared file, or with no merged feature above two carbons, are left
        // out of the map.
        Map<IROAFeatureBin, IROAFeatureBin> possibleBins = new HashMap();
        for (IROAFeatureBin bin : c12bins) { 
            Collection<DataFile> sharedFiles = CollectionUtils.intersection(c13bin.getDistinctDataFiles(), bin.getDistinctDataFiles());
            if (sharedFiles.isEmpty())
                continue;

            IROAFeatureBin completeBin = new IROAFeatureBin();
            completeBin.setIroaPatternClass(IROAPatternClass.COMPLETE_PATTERN);
            for (DataFile file : sharedFiles) {
                IROAFeature featureForDataFile = c13bin.getFeatureForDataFile(file);
                IROAFeature featureForDataFile1 = bin.getFeatureForDataFile(file);
                // create new RT range here
                Range range = new Range(featureForDataFile.getRtRange());
                range.extendRange(featureForDataFile1.getRtRange());
                IROAFeature feature = new IROAFeature(file, range);
                feature.setCharge(featureForDataFile.getCharge());
                feature.appendFeature(featureForDataFile);
                feature.appendFeature(featureForDataFile1);
                if (feature.getNumberOfCarbons() > 2) { // filter out monoisotopic single feature "matches"
                    // compute labeling score;
                    feature.setIroaPatternClass(IROAPatternClass.COMPLETE_PATTERN);
                    double score = SpectrumUtils.computeLabelingScore(feature, labelPercentSample, labelPercentControl);
                    feature.setIsotopicScore(score);
                    feature.setQualityScore(score);
                    completeBin.addFeature(feature);
                }
            }
            if (!completeBin.getFeatures().isEmpty())
                possibleBins.put(bin, completeBin);
        }
        
        return possibleBins;
    }
    
    public Range getTestRtRange() {
        return testRtRange;
    }
}
