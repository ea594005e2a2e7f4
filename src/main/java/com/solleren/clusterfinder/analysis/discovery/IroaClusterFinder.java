/*
 * Detects IROA isotope clusters in one data file and turns them into IROAFeature objects in three
 * passes that run() calls in a fixed order after loading the file and its peak data.
 * findCarbonClusters chains same-scan points one isotope spacing apart, toward lower m/z (C13
 * lookup) and higher m/z (C12 lookup). It classifies each chain by its intensity shape and hands
 * it to addClusterFeature. That method builds correlated XICs and keeps only features that
 * SpectrumUtils accepts, adding their points to the inherited usedPoints set so that later anchors
 * skip them. mergeSplitPeaks and then removeIncompletePatterns greedily fold RT-sorted features of
 * the same class and charge into merged features, each rewriting discoveredFeatures in place.
 * Candidate points, points by scan, comparators, tolerances and cutoffs are inherited fields that
 * are not declared here.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class IroaClusterFinder extends AbstractSearchTask
{

    /**
     * Tags used twice: as the lookup direction for extendCluster and labelShiftRange (C13 toward
     * lower m/z, C12 toward higher m/z) and as the pattern type stored in ClassifiedIroaPattern.
     */
    public static final String C13_LOOKUP = "LOOKUP_C13";
    public static final String C12_LOOKUP = "LOOKUP_C12";
    /**
     * Default pattern type; a cluster that classifyPattern cannot assign to either side keeps it
     * and yields no feature.
     */
    public static final String FALSE_POSITIVE_TYPE = "FALSE_POSITIVE";
    /**
     * Size from which a rejected cluster is reduced with findLocalExtremaPoints and classified
     * again; the lower minClusterSize field decides whether a cluster is classified at all.
     */
    public static final int MIN_CLUSTER_SIZE = 3;
    public static final double ISOTOPE_SPACING_TOLERANCE = 0.045;
    
    /**
     * Label incorporation percentages from the parameters; they set the intensity bounds in
     * findNextPoint, the mass limit in exceedsMaxMass and the validity check in addClusterFeature.
     */
    private double labelPercentSample;
    private double labelPercentControl;
    private int maxChargeToReport;
    private int maxIsotopeCount;
    private double maxEnvelopeShiftMin;
    private Range peakWidthRange;
    private boolean mergeEnabled;
    private int minC12Points;
    private int minC13Points;
    private int minClusterSize;
    private boolean relaxedMatching;
    /**
     * Default lower intensity factor in findNextPoint, used only when the lookup type is neither
     * tag.
     */
    private double labelFraction;
    /**
     * Output list; each merge pass clears and refills this same list, so a reference from
     * getDiscoveredFeatures shows the final result once run() finishes.
     */
    private ArrayList<IROAFeature> discoveredFeatures;
    private IROAFeatureComparator areaComparator;
    
    public IroaClusterFinder(DataFile dataFile, ParameterSet parameters)
    {
        super(dataFile, parameters);
        
        // Orders features by area, largest first.
        this.areaComparator = new IROAFeatureComparator(SortProperty.Area, SortDirection.DESC);
        this.statusText = dataFile.getFileName() + " - Detecting IROA clusters and identifying compounds";
        
        labelPercentControl = ((DoubleParameter) parameters.
                getParameter("% [13C] incorporation in control")).getDoubleValue();
        labelPercentSample = ((DoubleParameter) parameters.
                getParameter("% [13C] incorporation in sample")).getDoubleValue();
        maxChargeToReport = ((IntegerParameter) parameters.
                getParameter("Maximal charge to report")).getIntegerValue();
        maxEnvelopeShiftMin = ((DoubleParameter) parameters.
                getParameter("Max. shift between C12 and C13 envelopes, min")).getDoubleValue();
        peakWidthRange = ((RangeParameter) parameters.
                getParameter("Peak width range, min")).getRange();
        // minPatternScore, meanRtSpacing, smoothingSpan and the other unqualified fields used
        // below are inherited from AbstractSearchTask.
        minPatternScore = ((DoubleParameter) this.parameters.
                getParameter("Minimal score for isotope pattern quality (0-100)")).
                getDoubleValue();
        // Factor applied in run() when the smoothing span is derived from the maximum peak width.
        meanRtSpacing = 1.5;
        relaxedMatching = false;
        minC12Points = 2;
        minC13Points = 2;
        // Both minimum counts are 2, so two-point clusters already reach classification;
        // MIN_CLUSTER_SIZE (3) governs only the retry after rejection.
        minClusterSize = Math.min(minC12Points, minC13Points);
        
        // Takes whichever percentage is lower, e.g. sample 5% and control 95% give 0.05.
        if(labelPercentSample < labelPercentControl)
            labelFraction = labelPercentSample / 100;
        else
            labelFraction = labelPercentControl / 100;
        
        this.discoveredFeatures = new ArrayList<>();
    }
    
    @Override
    public void run()
    {
        long startMillis = System.currentTimeMillis();        
        // Cluster finding must precede both merge passes, and split-peak merging runs before the
        // second-isotope merge, since each pass works on the list the previous one produced.
        setState(TaskState.PROCESSING);
        
        try {            
            loadFile(dataFile);            
            // A cancelled task returns here without setting a final state or releasing lcmsData.
            if(isCancelled())return;
            
            loadPeakData();
            if(isCancelled())return;
           
            // Smoothing span in scans: maximum peak width over scan interval, times 1.5, rounded
            // up. Example: 0.5 min / 0.01 min = 50 scans, times 1.5 gives 75.
            smoothingSpan = (int)Math.ceil((peakWidthRange.getMax() / scanInterval) * meanRtSpacing);
            
            findCarbonClusters();
            if(isCancelled())return;
            
            mergeSplitPeaks();
            if(isCancelled())return;
            
            removeIncompletePatterns();
            if(isCancelled())return;
            
            // Raw data is released once all passes have finished; the catch block also releases it
            // when it was loaded.
            lcmsData.releaseMemory();
           
            long endMillis = System.currentTimeMillis();         
            // Elapsed milliseconds are divided by 1000 in long arithmetic before rounding, so the
            // printed figure is whole seconds with the fraction dropped.
            System.out.println("Total discovery search time for " + dataFile.getFileName() +
                    ": " + Math.round((endMillis - startMillis) / 1000) + " seconds");
            
            statusText = dataFile.getFileName() + " - Finished discovery search";
            setState(TaskState.FINISHED);
        } catch (Exception e) { 
            if(lcmsData != null)
                lcmsData.releaseMemory();
            taskError = new TaskError("Discovery search failed!", e, null);  
            setState(TaskState.ERROR);
        } 
    }
    
    /**
     * Visits the features in retention-time order. Each unused feature is merged with every other
     * unused feature of the same pattern class and absolute charge whose second isotope peak m/z
     * matches within ppmTolerance and whose RT range overlaps under the 0.7 setting of
     * overlapsWith. Unmatched features pass through unchanged.
     */
    private void removeIncompletePatterns()
    {              
        if(isCancelled())return;
        
        statusText = dataFile.getFileName() + " - Cleaning up incomplete patterns";
        progressTotal = discoveredFeatures.size();
        progressDone = 0;
        
        List<IROAFeature> inputFeatures = discoveredFeatures.parallelStream().
                sorted(new IROAFeatureComparator(SortProperty.RT)).
                collect(Collectors.toList());
        List<IROAFeature> outputFeatures = new ArrayList<>();
        
        // Features absorbed by an earlier merge are kept here so they are neither output twice nor
        // merged again; only the sequential loop writes to it, while the parallel filters only
        // read it.
        HashSet<IROAFeature> usedFeatures = new HashSet<>();
        for(IROAFeature feature : inputFeatures) {    
            
            if(isCancelled())return;
            
            // Already merged into an earlier output feature; only the progress count moves.
            if(usedFeatures.contains(feature)) {
                progressDone++;
                continue;
            }
            
            // Candidates exclude the seed and anything already used, so each input feature ends up
            // in at most one output feature.
            Set<IROAFeature> matchingFeatures = inputFeatures.parallelStream().
                    filter(candidate -> !feature.equals(candidate) &&
                            !usedFeatures.contains(candidate)).
                    filter(candidate -> candidate.getIroaPatternClass().
                            equals(feature.getIroaPatternClass())).
                    filter(candidate -> candidate.getAbsoluteCharge() == 
                            feature.getAbsoluteCharge()).
                    filter(candidate -> candidate.matchesSecondIsotopePeakMzWithAccuracyPpm(
                            feature, ppmTolerance)).
                    filter(candidate -> candidate.getRtRange().overlapsWith(
                            feature.getRtRange(), 0.7)).
                    sorted(new IROAFeatureComparator(SortProperty.RT)).
                    collect(Collectors.toCollection(HashSet::new));
            
            if(matchingFeatures.isEmpty()) {
                outputFeatures.add(feature);
                usedFeatures.add(feature);
            }
            else {
                // The seed joins its matches so the merged feature holds its points too, and all
                // of them are marked used together.
                matchingFeatures.add(feature);
                IROAFeature mergedFeature = mergeFeatures(matchingFeatures);
                outputFeatures.add(mergedFeature);
                usedFeatures.addAll(matchingFeatures);
            }
            
            progressDone++;
        }
        
        // The list is refilled in place rather than reassigned, keeping the reference returned by
        // getDiscoveredFeatures valid.
        discoveredFeatures.clear();
        discoveredFeatures.addAll(outputFeatures);        
    }
    
    /**
     * Joins features that belong to one chromatographic peak. For each unused feature in RT order,
     * the batch holds unused features of the same class and absolute charge whose monoisotopic
     * C12/C13 m/z matches within ppmTolerance. Batch members whose RT ranges overlap are merged.
     * So are members that start within one maximum peak width after this feature ends and pass the
     * border intensity test.
     */
    private void mergeSplitPeaks()
    {        
        if(isCancelled())return;
        
        statusText = dataFile.getFileName() + " - Merging split peaks";
        progressTotal = discoveredFeatures.size();
        progressDone = 0;
                
        List<IROAFeature> inputFeatures = discoveredFeatures.parallelStream().
                sorted(new IROAFeatureComparator(SortProperty.RT)).
                collect(Collectors.toList());        
        List<IROAFeature> outputFeatures = new ArrayList<>();
        
        /*
            Scan across all features, collecting and merging overlapping features into a single feature.
        */
        HashSet<IROAFeature> usedFeatures = new HashSet<>();
        for(IROAFeature feature : inputFeatures) {            
            
            if(isCancelled())return;
            
            if(usedFeatures.contains(feature)) {
                progressDone++;
                continue;
            }
            
            // Window from this feature's RT end to that end plus the maximum peak width; e.g. a
            // feature ending at 5.2 min with a 0.5 min maximum width collects candidates starting
            // between 5.2 and 5.7 min.
            Range collectRange = new Range(feature.getRtRange().getMax(), feature.getRtRange().getMax() +
                    peakWidthRange.getMax());
            
            List<IROAFeature> featureBatch = inputFeatures.parallelStream().
                    filter(candidate -> !feature.equals(candidate) && !usedFeatures.contains(candidate)).
                    filter(candidate -> candidate.getIroaPatternClass().equals(feature.getIroaPatternClass())).
                    filter(candidate -> candidate.getAbsoluteCharge() == feature.getAbsoluteCharge()).
                    filter(candidate -> candidate.matchesMonoisotopicC12C13PeakMzWithAccuracyPpm(feature, ppmTolerance)).
                    collect(Collectors.toList());
            
            // No m/z-compatible partner, so the feature passes through as is.
            if(featureBatch.isEmpty()) {
                outputFeatures.add(feature);
                usedFeatures.add(feature);
                progressDone++;
                continue;
            }

            Set<IROAFeature> matchingFeatures = featureBatch.stream().
                    filter(candidate -> candidate.getRtRange().overlapsWith(
                            feature.getRtRange(), 0.7)).
                    collect(Collectors.toCollection(HashSet::new));
                        
            // This feature's right border intensity and its base peak intensity, or 0 when the
            // base peak is null.
            double featureRightBpIntensity = feature.getRightBorderBpIntensity();
            double featureBpInt = feature.getBasePeak() != null ? feature.getBasePeak().getIntensity() : 0.0;
            
            //Features that start shortly after this one ends are merge candidates
            matchingFeatures.addAll(featureBatch.stream().
                    filter(candidate -> collectRange.contains(candidate.getRtRange().getMin())).
                    filter(candidate -> {
                        
                        double candidateLeftBpIntensity = candidate.getLeftBorderBpIntensity();
                            
                        // A zero border intensity on either side rules out a split-peak join.
                        if(featureRightBpIntensity == 0 || candidateLeftBpIntensity == 0)
                            return false;
                            
                        // A candidate whose base peak is no higher than this feature's right
                        // border is accepted without the ratio checks.
                        double candidateBpInt = candidate.getBasePeak() != null ? candidate.getBasePeak().getIntensity() : 0.0;
                        
                        //Skip all matching if the candidate base peak is lower than or equal to the last border peak
                        if(candidateBpInt <= featureRightBpIntensity)
                            return true;
                        //Border peaks must be within 2x of each other
                        else if((Math.min(featureRightBpIntensity, candidateLeftBpIntensity) / 
                                Math.max(featureRightBpIntensity, candidateLeftBpIntensity)) < 0.5) { 
                            // Borders more than a factor 2 apart, e.g. 400 and 150 (ratio 0.375),
                            // are not treated as one split peak.
                            return false;
                        }
                        else {
                            // Otherwise the higher border must be a large enough share of the
                            // higher base peak. Example: borders 400 and 300 with base peaks 1000
                            // and 800 give 400 / 1000 = 0.4, which passes only if
                            // splitRelIntensityCutoff is at most 0.4.
                            double commonBp = Math.max(featureBpInt, candidateBpInt);
                            
                            if(commonBp == 0)
                                return false;
                            
                            return (Math.max(featureRightBpIntensity, candidateLeftBpIntensity) / 
                                    commonBp) >= splitRelIntensityCutoff;
                        }
                    }).
                    collect(Collectors.toCollection(HashSet::new)));
            
            // Still empty when no batch member overlaps or follows closely enough.
            if(matchingFeatures.isEmpty()) {
                outputFeatures.add(feature);
                usedFeatures.add(feature);
            }
            else {
                matchingFeatures.add(feature);
                IROAFeature mergedFeature = mergeFeatures(matchingFeatures);
                outputFeatures.add(mergedFeature);
                usedFeatures.addAll(matchingFeatures);
            }
            
            progressDone++;
        }
        
        discoveredFeatures.clear();
        discoveredFeatures.addAll(outputFeatures);
    }
    
    /**
     * Counts features of the C12_ORPHAN and C13_ORPHAN classes and prints both totals to standard
     * output.
     */
    private void logOrphanCounts()
    {        
        long numC12Orphans = discoveredFeatures.stream().
                filter(feature -> feature.getIroaPatternClass().equals(
                        IROAPatternClass.C12_ORPHAN)).
                count();
        
        long numC13Orphans = discoveredFeatures.stream().
                filter(feature -> feature.getIroaPatternClass().equals(
                        IROAPatternClass.C13_ORPHAN)).
                count();
        
        System.out.println(Long.toString(numC12Orphans) + " C12 peaks @ " + Long.toString(numC13Orphans) + " C13 peaks");
    }
    
    /**
     * The RT range, pattern class and absolute charge come from the first feature in the
     * collection's iteration order. Every C12 and C13 point of every member is then added with the
     * RT that its source feature reports. Returns null when the task is cancelled.
     */
    private IROAFeature mergeFeatures(Collection<IROAFeature> features)
    {                
        if(isCancelled())return null;
                
        IROAFeature firstFeature = features.iterator().next();        
        
        Range mergedRtRange = new Range(firstFeature.getRtRange());
        IROAFeature mergedFeature = new IROAFeature(dataFile, mergedRtRange);
        mergedFeature.setIroaPatternClass(firstFeature.getIroaPatternClass());
        mergedFeature.setCharge(firstFeature.getAbsoluteCharge());
        
        for(IROAFeature feature : features) {
            
            if(!feature.getC12points().isEmpty()) {
                for(MsPoint point : feature.getC12points())                    
                    mergedFeature.addC12MsPoint(point, feature.getRtForDataPoint(point));                
            }
            
            if(!feature.getC13points().isEmpty()) {
                for(MsPoint point : feature.getC13points())                    
                    mergedFeature.addC13MsPoint(point, feature.getRtForDataPoint(point));                
            }
        }
        
        // finalizePeak runs once, after all member points are in, as in addClusterFeature.
        mergedFeature.finalizePeak();
        return mergedFeature;
    }
   
    /**
     * Anchors are tried in candidatePoints order. addClusterFeature adds the points of each
     * accepted feature to usedPoints, so later anchors belonging to that feature are skipped. The
     * check happens once per anchor, so after a feature is found at one charge the lower charges
     * are still tried for the same anchor.
     */
    private void findCarbonClusters()
    {
        /*
            For every unused candidate point and every charge, collect the C12/C13 isotopologue points
            from the same scan, classify the cluster and build a feature from each valid pattern.
        */
        statusText = dataFile.getFileName() + " - Finding carbon clusters";
        progressTotal = candidatePoints.size();
        progressDone = 0;
        
        if(isCancelled())return;
        
        for(MsPoint anchorPoint : candidatePoints) {
            
            if(isCancelled())return;
            
            //Do not attempt cluster search for an already used point
            if(!usedPoints.contains(anchorPoint)) {
                
                //Try each charge from the maximum down to 1
                for(int charge = maxChargeToReport; charge > 0; charge--){
                    
                    if(isCancelled())return;
                    
                    //Collect isotopologue points shifted on either side of the anchor point in the same scan
                    Collection<MsPoint> clusterPoints = collectCluster(anchorPoint, charge);
                    
                    // A cluster holding only the anchor is skipped, since minClusterSize is 2.
                    if(clusterPoints.size() < minClusterSize)
                        continue;

                    //Classify the cluster points
                    ClassifiedIroaPattern classifiedPattern = classifyPattern(clusterPoints);
                    
                    //If a long cluster was rejected, reduce it and classify it again
                    if(classifiedPattern.getPatternType().equals(FALSE_POSITIVE_TYPE) && 
                            clusterPoints.size() >= MIN_CLUSTER_SIZE){
                        
                        // Only rejected clusters of three or more points get this second chance;
                        // the reduced set replaces clusterPoints, so the count check below uses
                        // the reduced size.
                        clusterPoints = findLocalExtremaPoints(clusterPoints);                        
                        classifiedPattern = classifyPattern(clusterPoints);                        
                    }
                    
                    // The check counts clusterPoints, not the possibly smaller point set that
                    // buildPattern returns.
                    if((classifiedPattern.getPatternType().equals(C12_LOOKUP) && 
                            clusterPoints.size() >= minC12Points) ||
                       (classifiedPattern.getPatternType().equals(C13_LOOKUP) && 
                               clusterPoints.size() >= minC13Points)) {
                        
                        addClusterFeature(classifiedPattern.getPatternPoints(), 
                                classifiedPattern.getPatternType(), charge);
                    }                        
                }
            }
            // Progress counts anchors, matching progressTotal, whether or not the anchor was
            // skipped.
            progressDone++;
        }
    }
    
    /**
     * Returns the anchor plus the points chained from it within its own scan, first toward lower
     * m/z and then toward higher m/z, ordered by mzComparator. On cancellation an empty set is
     * returned, which the caller skips as too small.
     */
    private Collection<MsPoint> collectCluster(MsPoint mainPoint, int charge)
    {
        //To collect a cluster, search around for additional points on either side of the main point
        Collection<MsPoint> pointCluster = new TreeSet<>(mzComparator);
        
        if(isCancelled())return pointCluster;
        
        pointCluster.add(mainPoint);
        
        // Both extensions start from the anchor and share one set, so the second pass sees the
        // first pass's points when applying the ppm duplicate rule.
        extendCluster(mainPoint,
                pointsByScan.get(mainPoint.getScan()), 
                pointCluster,
                C13_LOOKUP,
                charge);
        
        extendCluster(mainPoint,
                pointsByScan.get(mainPoint.getScan()), 
                pointCluster,
                C12_LOOKUP,
                charge);
        
        return pointCluster;
    }
    
    /**
     * The first point in intensityComparator order seeds an XIC through buildXicAroundPoint. Its
     * peak RT range and extraction range then bound the XICs of the remaining points, taken in the
     * same order until one is too short or fails correlation. The feature is kept only if enough
     * XICs were gathered and SpectrumUtils accepts the pattern.
     */
    private void addClusterFeature(Collection<MsPoint> clusterPoints, 
            String featureType, 
            int absCharge)
    {
        if(isCancelled())return;
        
        //Build an initial XIC feature for the first data point in intensity order
        MsPoint[] inputPoints = clusterPoints.stream().
                sorted(intensityComparator).
                toArray(size -> new MsPoint[size]);
        
        // Any exception from buildXicAroundPoint leaves the bundle null, and the cluster is
        // dropped without a feature.
        XicDataBundle dataBundle = null;
        
        //Exceptions are ignored; without a bundle the cluster is skipped
        try { dataBundle = buildXicAroundPoint(inputPoints[0], false, 0); }
        catch(Exception ex) { }
        
        if(dataBundle == null)
            return;
        
        Range peakRange = dataBundle.getPeakRtRange();
        Range xicRtRange = dataBundle.getXicExtractionRtRange();
        
        //If this feature is too short, skip it
        if(dataBundle.getPeakRtRange().getSize() < peakWidthRange.getMin())
            return;
        
        //If this feature has fewer than 2 points, skip it
        if(dataBundle.getSmoothXic().size() < 2)
            return;
       
        //Build XICs for the rest of the data points within the one detected in the first XIC
        ArrayList<Collection<MsPoint>> rawXics = new ArrayList<>();
        ArrayList<Collection<MsPoint>> smoothXics = new ArrayList<>();
        
        rawXics.add(dataBundle.getRawXic());
        smoothXics.add(dataBundle.getSmoothXic());
        
        // Stops at the first failing point, so points later in intensity order are never tried
        // after a failure.
        for(int i = 1; i < inputPoints.length; i++) {      
        
            //Create initial XIC
            Collection<MsPoint> xic = collectPointsInRange(inputPoints[i], peakRange);

            if(xic.size() < 2)
                break;
            
            // The raw XIC is stored before the correlation test, so a point whose XIC then fails
            // still has its raw points marked used if the feature is kept.
            rawXics.add(xic);
            
            //Create an XIC over the extraction range for the correlation
            xic = collectPointsByScanRange(inputPoints[i], peakRange, xicRtRange);
            
            // The required correlation drops by 0.5 per further point: with peakCorrelationCutoff
            // 0.9, the second point needs 0.9, the third 0.4 and the fourth -0.1.
            if(xic.size() < 2)
                break;

            //Store the XIC if it correlates with the first one
            if(CorrelationUtils.scanCorrelation(dataBundle.getSmoothXic(), xic) >=
                    (peakCorrelationCutoff - 0.5 * (i - 1)))
                smoothXics.add(padWithFlankingScans(xic));
            else
                break;
        }
        
        //Check if the features meet the minimum point count
        if((featureType.equals(C12_LOOKUP) && smoothXics.size() >= minC12Points) ||
                (featureType.equals(C13_LOOKUP) && smoothXics.size() >= minC13Points)) {
            
            //If so, produce a single molecular feature that describes the IROA pair
            IROAFeature iroaFeature = new IROAFeature(dataFile, peakRange);            
            // The stored charge carries the assay polarity's sign, e.g. charge 2 in negative mode
            // becomes -2.
            iroaFeature.setCharge(absCharge * dataFile.getAssayMethod().getPolarity().getSign());
            
            if(featureType.equals(C12_LOOKUP))
                smoothXics.stream().forEach(xic -> xic.stream().
                        forEach(point -> iroaFeature.addC12MsPoint(point, rtByScan.get(point.getScan()))));
            if(featureType.equals(C13_LOOKUP))
                smoothXics.stream().forEach(xic -> xic.stream().
                        forEach(point -> iroaFeature.addC13MsPoint(point, rtByScan.get(point.getScan()))));
            
            // The feature is finalized before SpectrumUtils validates it.
            iroaFeature.finalizePeak();
            
            //Ensure the resulting IROA pair is complete and true to the pre-set label abundances
            if(SpectrumUtils.isIsotopicPatternValid(iroaFeature, labelPercentSample, labelPercentControl)) {
                // Only accepted features claim their points, so points of rejected clusters stay
                // available to other anchors and charges.
                usedPoints.addAll(rawXics.stream().flatMap(xic -> xic.stream()).
                        collect(Collectors.toList()));
                discoveredFeatures.add(iroaFeature);
            }
        }        
    } 
    
    /**
     * Decides the type from the intensity shape along m/z. For two points, a more intense lower
     * m/z point gives C12 and anything else, ties included, gives C13. For three or more, a
     * lowest-m/z base peak needs intensities that never rise (C12), and a highest-m/z base peak
     * needs intensities that never fall (C13). A middle base peak goes to buildPattern only past
     * the mass limit. Everything else, a single point included, stays a false positive.
     */
    private ClassifiedIroaPattern classifyPattern(Collection<MsPoint> clusterPoints)
    {     
        /*
            Classify the pattern type of the given cluster as a C12 or C13 isotope pattern,
            or as a false positive.
        */
        ClassifiedIroaPattern classifiedPattern = new ClassifiedIroaPattern(clusterPoints, 
                FALSE_POSITIVE_TYPE);
        
        if(isCancelled())return classifiedPattern;
        
        MsPoint[] mzSortedClusterPoints = clusterPoints.stream().
                sorted(mzComparator).toArray(size -> new MsPoint[size]);
        MsPoint[] intSortedClusterPoints = clusterPoints.stream().
                sorted(intensityComparator).toArray(size -> new MsPoint[size]);
        
        //A cluster with only 2 points and a more intense lower m/z point will be called a C12
        if(mzSortedClusterPoints.length == 2) {
            
            double mzLabel1Intensity = mzSortedClusterPoints[0].getIntensity();
            double mzLabel2Intensity = mzSortedClusterPoints[1].getIntensity();
            
            if(mzLabel1Intensity > mzLabel2Intensity)
                classifiedPattern.setPatternType(C12_LOOKUP);
            else
                classifiedPattern.setPatternType(C13_LOOKUP);            
        }
        
        if(mzSortedClusterPoints.length >= 3) {
            
            //If the most intense peak has the lowest m/z, it could be a C12 pattern
            if(mzSortedClusterPoints[0].equals(intSortedClusterPoints[0])) {
                
                // Example: intensities 100, 60, 30 by rising m/z stay C12; 100, 60, 70 are
                // rejected because 70 exceeds 60. The loop does not break, but it only ever sets
                // the rejected type, so one rise is enough.
                classifiedPattern.setPatternType(C12_LOOKUP);

                for(int i = 1; i < mzSortedClusterPoints.length; i++){
                    //If the intensity increases with m/z, reject the entire pattern
                    if(mzSortedClusterPoints[i].getIntensity() > mzSortedClusterPoints[i - 1].getIntensity())
                        classifiedPattern.setPatternType(FALSE_POSITIVE_TYPE);   
                }                
            }
            else if(mzSortedClusterPoints[mzSortedClusterPoints.length - 1].
                    equals(intSortedClusterPoints[0])){
                
                //Otherwise, if the most intense peak is the last, it could be a valid partial C13 pattern
                classifiedPattern.setPatternType(C13_LOOKUP);
                
                if(mzSortedClusterPoints.length >= 3) {

                    // Walks down from the second-highest m/z; e.g. 30, 60, 100 stays C13, while
                    // 30, 20, 100 is rejected because 30 exceeds 20.
                    for(int i = mzSortedClusterPoints.length - 2; i >= 0; i--) {
                        //If the intensity increases towards lower m/z, reject the entire pattern
                        if(mzSortedClusterPoints[i].getIntensity() > mzSortedClusterPoints[i + 1].getIntensity())
                            classifiedPattern.setPatternType(FALSE_POSITIVE_TYPE);   
                    }                
                }                
            }
            else if(exceedsMaxMass(intSortedClusterPoints[0].getMz())) {
                //If the highest intensity peak resides past the maximum allowed mass, rebuild the pattern around it
                classifiedPattern = buildPattern(mzSortedClusterPoints, intSortedClusterPoints[0]);                
            }
        }  
        
        // C12 and C13 results from the first two branches keep all cluster points; only
        // buildPattern returns a reduced set.
        return classifiedPattern;
    }
    
    /**
     * Splits the m/z-sorted points into those below and above the base peak and records a
     * neighbour intensity ratio for each. The caller passes a base peak that is neither first nor
     * last in the array, so each side holds at least one point and each side's first ratio exists.
     * Side counts and first ratios then choose the type and the points kept.
     */
    private ClassifiedIroaPattern buildPattern(MsPoint[] patternPoints, MsPoint basePeak)
    {
        //Rebuild the pattern from the points on either side of the given base peak
        
        if(isCancelled())return new ClassifiedIroaPattern(new TreeSet<>(mzComparator), 
                FALSE_POSITIVE_TYPE);
        
        String patternType = FALSE_POSITIVE_TYPE;
        Collection<MsPoint> cleanPattern = new TreeSet<>(mzComparator);
        
        Collection<MsPoint> lowerPoints = new ArrayList<>();
        Collection<MsPoint> higherPoints = new ArrayList<>();
        
        ArrayList<Double> lowerRatios = new ArrayList<>();
        ArrayList<Double> higherRatios = new ArrayList<>();
        
        //Collect all peaks before and after the base peak
        for(int i = 0; i < patternPoints.length; i++){
            
            if(patternPoints[i].equals(basePeak))                
                continue;			
            
            if(patternPoints[i].getMz() < basePeak.getMz()) {
                lowerPoints.add(patternPoints[i]);                
                // For a lower point the ratio is its right neighbour over itself; lowerRatios[0]
                // belongs to the lowest m/z point.
                lowerRatios.add(patternPoints[i + 1].getIntensity() / patternPoints[i].getIntensity());
            }
            else {
                higherPoints.add(patternPoints[i]);
                // For a higher point the ratio is its left neighbour over itself; for the point
                // right after the base peak this is the base peak intensity over that point.
                higherRatios.add(patternPoints[i - 1].getIntensity() / patternPoints[i].getIntensity());
            }
        }
        
        double lowerIntensitySum = lowerPoints.stream().mapToDouble(id -> id.getIntensity()).sum();
        int lowerNum = lowerPoints.size();
        
        double higherIntensitySum = higherPoints.stream().mapToDouble(id -> id.getIntensity()).sum();
        int higherNum = higherPoints.size();
        
        //With one point on each side of the base peak, choose the side by intensity sum
        if(lowerNum == 1 && higherNum == 1) {
            // With one point on each side, the side with the higher intensity sum joins the base
            // peak; a tie goes to C12.
            if(lowerIntensitySum > higherIntensitySum) {
                
                patternType = C13_LOOKUP;
                cleanPattern.add(basePeak);
                cleanPattern.addAll(lowerPoints);
            }
            else {
                patternType = C12_LOOKUP;
                cleanPattern.add(basePeak);
                cleanPattern.addAll(higherPoints);
            }
        }
        
        //With more points on one side, compare the first intensity ratios of both sides
        if(lowerNum > higherNum) {
            
            // More points below the base peak always gives C13: all points are kept when the first
            // higher ratio is the smaller one, otherwise only the base peak and the lower points.
            if(higherRatios.get(0) < lowerRatios.get(0)) {
                
                patternType = C13_LOOKUP;                 
                cleanPattern.addAll(Arrays.asList(patternPoints));
            }
            else {
                patternType = C13_LOOKUP;
                cleanPattern.add(basePeak);
                cleanPattern.addAll(lowerPoints);
            }
        }
        if(lowerNum < higherNum) {
            
            // Example: intensities 40, 100, 50, 20 by m/z with base peak 100 give lowerRatios
            // [2.5] and higherRatios [2.0, 2.5]; 2.0 is not above 2.5, so the result is C12 with
            // 100, 50 and 20.
            if(higherRatios.get(0) > lowerRatios.get(0)) {
                
                patternType = C12_LOOKUP;
                cleanPattern.addAll(Arrays.asList(patternPoints));
            }
            else {
                patternType = C12_LOOKUP;
                cleanPattern.add(basePeak);
                cleanPattern.addAll(higherPoints);
            }
        }
        
        // Equal side counts other than one and one match no branch and return an empty
        // false-positive pattern.
        return new ClassifiedIroaPattern(cleanPattern, patternType);
    }
    
    /**
     * Compares an m/z value with a mass built from a carbon count derived from the label
     * percentages; returns false when cancelled.
     */
    private boolean exceedsMaxMass(Double mz)
    {
        //Check if the m/z is above the largest mass expected for the label percentages
        if(isCancelled())return false;
        
        boolean exceedsMax = false;
        // Carbon count is 100 over the larger of the sample percentage and the control's
        // unlabelled share, rounded. Example: sample 5 and control 95 give max(5, 5) = 5, hence 20
        // carbons.
        int maxElements = (int)Math.round(100 / Math.max(labelPercentSample, (100 - labelPercentControl)));
        // Mass of n carbons plus 2(n - 3) hydrogens; for 20 carbons that is 20 carbon masses plus
        // 34 hydrogen masses.
        Double maxMass = (double)maxElements * SpectrumUtils.CARBON_MASS + 2 * (maxElements - 3) * SpectrumUtils.HYDROGEN_MASS;
        if(mz > maxMass)
            exceedsMax = true;
        
        return exceedsMax;    
    }
  
    /**
     * Each step finds the next point one isotope spacing further in the lookup direction and
     * recurses from it until findNextPoint returns null, so the recursion depth equals the chain
     * length.
     */
    private void extendCluster(MsPoint initialPoint,
            Collection<MsPoint> points, 
            Collection<MsPoint> cluster, 
            String isoType,
            int charge)
    {
        if(isCancelled())return;
        
        MsPoint nextPoint = findNextPoint(points, initialPoint, isoType, charge);

        if(nextPoint == null)
            return;

        // When called from collectCluster the set already holds the anchor, so this branch applies
        // only to a caller passing an empty set.
        if(cluster.isEmpty()) {
            cluster.add(nextPoint);
        }        
        else {
            //Do not add a point within the ppm tolerance of a point already in the cluster
            Range mzRange = SpectrumUtils.ppmRange(nextPoint.getMz(), ppmTolerance);
            // A point within ppmTolerance of an existing member is not added, yet the recursion
            // below still continues from it.
            MsPoint clusterPoint = cluster.stream().
                    filter(point -> mzRange.contains(point.getMz())).
                    findFirst().
                    orElse(null);

            if(clusterPoint == null)
                cluster.add(nextPoint);
        }

        extendCluster(nextPoint, points, cluster, isoType, charge);
    }

    /**
     * Among unused points of the scan, accepts those inside the shifted m/z window whose intensity
     * lies between a label-dependent fraction of the current point's intensity and that intensity
     * itself. When several qualify, the one nearest the window centre by m/z wins. Because the
     * upper bound is the current intensity, a chain never rises in intensity away from the anchor.
     */
    private MsPoint findNextPoint(Collection<MsPoint> points, 
            MsPoint initialPoint,
            String isoType,
            int charge)
    {
        if(isCancelled()) return null;
        
        Double baseIntFraction = initialPoint.getIntensity() * labelFraction;
        Range shiftedMzRange = labelShiftRange(initialPoint.getMz(), charge, isoType);

        // Both lookup types replace the labelFraction default. Example with control 95% and sample
        // 5%: C13 lookup accepts from 2 * 5 / 100 = 0.1 of the current intensity, and C12 lookup
        // also from 0.1.
        if(isoType.equals(C13_LOOKUP))
            baseIntFraction = initialPoint.getIntensity() * 2 * (100 - labelPercentControl) / 100;
        if(isoType.equals(C12_LOOKUP))
            baseIntFraction = initialPoint.getIntensity() * 2 * labelPercentSample / 100;
        
        //Accept intensities from the label-dependent fraction up to the intensity of the point under consideration
        Range isoIntensityRange = new Range(baseIntFraction, initialPoint.getIntensity());

        List<MsPoint> currentCandidates = points.stream().
                filter(point -> !usedPoints.contains(point)).
                filter(point -> shiftedMzRange.contains(point.getMz())).
                filter(point -> isoIntensityRange.contains(point.getIntensity())).
                collect(Collectors.toList());   

        //No match detected
        if(currentCandidates.isEmpty())
            return null;
        //Only one match
        else if(currentCandidates.size() == 1)
            return currentCandidates.get(0);
        //Multiple matches, closest to isotope space average
        else if(currentCandidates.size() > 1)
            return findClosestPointByMz(shiftedMzRange.getAverage(), currentCandidates);

        return null;
    }
    
    /**
     * Window one isotope spacing over charge away from mz. Example for a spacing range of 0.99 to
     * 1.01, charge 2 and m/z 500: C13 gives 499.495 to 499.505, C12 gives 500.495 to 500.505. Any
     * other type, or cancellation, returns the single-value range at mz.
     */
    private Range labelShiftRange(double mz, int charge, String labelType)
    {
        Range labelDeltaRange = new Range(mz);
        
        if(isCancelled())
            return labelDeltaRange;
        
        //C13 should be to the left of the seed point
        if(labelType.equals(C13_LOOKUP))
            labelDeltaRange = new Range(mz - isotopeSpacingRange.getMax() / charge,
                    mz - isotopeSpacingRange.getMin() / charge);
        
        //C12 should be to the right of the seed point
        if(labelType.equals(C12_LOOKUP))
            labelDeltaRange = new Range(mz + isotopeSpacingRange.getMin() / charge,
                    mz + isotopeSpacingRange.getMax() / charge);
        
        return labelDeltaRange;
    }
    
    /**
     * Creates a new task for the same file and parameters; found features are not carried over.
     */
    @Override
    public Task duplicate()
    {
        return new IroaClusterFinder(dataFile, parameters);
    }

    /**
     * Returns the live list, which the merge passes refill in place, so callers see its final
     * content only after run() has finished.
     */
    public ArrayList<IROAFeature> getDiscoveredFeatures() {
        return discoveredFeatures;
    }
}
