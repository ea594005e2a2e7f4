/*
 * Re-extracts ion chromatograms for each IROA feature of one bin and keeps only those that match
 * the bin's expected C12 and C13 isotope patterns. The constructor reads the label percentages and
 * the two-isotope requirements from the active assay's IROA parameter set. run loads raw LC-MS
 * data for the features' files, calls extractAllChromatograms, then releases the data. Library
 * patterns are turned into m/z ranges once and reused for every feature, and collectPatternPeaks
 * stops at the first missing or off-ratio peak. Results and warning texts build up in the
 * collections returned by the getters.
 */
package com.solleren.clusterfinder.extraction.chromatogram;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.IScanCollection;
import umich.ms.datatypes.scancollection.ScanIndex;
import umich.ms.fileio.exceptions.FileParsingException;

public class IroaChromatogramTask extends BaseTask {

    private IROAFeatureBin parentBin;
    /**
     * Target retention-time window for each feature; the keys also decide which data files are
     * loaded and set the progress total.
     */
    private Map<IROAFeature, Range> featureRanges;
    private Polarity polarity;
    /**
     * Width of the m/z tolerance, read according to massErrorType when computeMassRanges turns
     * each library peak into a range.
     */
    private Double mzWindowValue;
    private MassErrorType massErrorType;
    private boolean doSmooth;
    private int smoothingWindow;
    private Collection<ExtractedIROAPeakChromatogram> chromatograms;
    private CurveSmoother smoother;
    /**
     * Gets one line for each feature dropped because its monoisotopic peak, its required second
     * peak or its first ratio check failed; nothing here clears it.
     */
    private Collection<String> warnings;
    private SearchType searchType;
    private boolean requireC12;
    private boolean requireC13;
    private double labelPercentControl;
    private double labelPercentSample;
    /**
     * Largest allowed relative error between the observed and library intensity ratios of
     * neighbouring pattern peaks; 0.2 lets an expected ratio of 0.5 pass for observed ratios from
     * 0.4 to 0.6.
     */
    private double peakRatioTolerance;

    public IroaChromatogramTask(IROAFeatureBin parentBin, Map<IROAFeature, Range> featureRanges,
                                Double mzWindowValue, MassErrorType massErrorType,
                                boolean doSmooth, int smoothingWindow, SearchType searchType, double peakRatioTolerance) {

        this.parentBin = parentBin;
        this.featureRanges = featureRanges;
        this.doSmooth = doSmooth;
        this.smoothingWindow = smoothingWindow;
        this.polarity = parentBin.getAssayMethod().getPolarity();
        this.mzWindowValue = mzWindowValue;
        this.massErrorType = massErrorType;
        this.searchType = searchType;
        this.peakRatioTolerance = peakRatioTolerance;

        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        AssayMethod assay = project.getActiveAssay();

        // Only the targeted and untargeted IROA search types select a parameter set here.
        ParameterSet paramSet = null;

        if(searchType.equals(SearchType.UNTARGETED_IROA))
            paramSet = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
        if(searchType.equals(SearchType.TARGETED_IROA))
            paramSet = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);

        // Label percentages feed both the library feature and SpectrumUtils when the expected peak
        // pattern is generated.
        this.labelPercentControl =  ((DoubleParameter)paramSet.getParameter("% [13C] incorporation in control")).getDoubleValue();
        this.labelPercentSample = ((DoubleParameter)paramSet.getParameter("% [13C] incorporation in sample")).getDoubleValue();

        // Defaults to true when the set has no such entry, so parameter sets without the option
        // still require a second C12 peak.
        requireC12 = true;
        if(paramSet.getParameter("Require at least two C12 isotopes") != null){
            this.requireC12 = ((BooleanParameter)paramSet.getParameter("Require at least two C12 isotopes")).getBooleanValue();
        }
        requireC13 = true;
        if(paramSet.getParameter("Require at least two C13 isotopes") != null){
            this.requireC13 = ((BooleanParameter)paramSet.getParameter("Require at least two C13 isotopes")).getBooleanValue();
        }

        // Stays null unless smoothing is on with a positive window, and buildPeakTrace tests this
        // field rather than doSmooth.
        smoother = null;
        if(doSmooth && smoothingWindow > 0)
            smoother = new CurveSmoother(smoothingWindow);

        chromatograms = new ArrayList<>();
        message = "Extracting chromatograms ";

        warnings = new ArrayList<>();
    }

    @Override
    public void run() {

        setState(TaskState.PROCESSING);

        // Distinct data files across all features, so several features from one file share a
        // single load.
        Set<DataFile> files = featureRanges.keySet().stream().map(IROAFeature::getDataFile).collect(Collectors.toSet());

        Map<DataFile, LCMSData> dataByFile = null;
        try {
            // On failure dataByFile stays null, which makes both following blocks skip their work.
            dataByFile = RawDataReader.loadLcmsData(files, 1, this);
        } catch (Exception ex) {
            setState(TaskState.ERROR);
            error = new TaskError("Chromatogram extraction failed!", ex, null);
        }

        try {
            if (dataByFile != null) {
                extractAllChromatograms(dataByFile);
            }
        } catch (Exception ex) {
            setState(TaskState.ERROR);
            error = new TaskError("Chromatogram extraction failed!", ex, null);
        }

        // Runs whenever loading succeeded, even if extraction failed, so the loaded data is always
        // released.
        try {
            if (dataByFile != null) {
                for (Map.Entry<DataFile, LCMSData> entry : dataByFile.entrySet()) {
                    entry.getValue().releaseMemory();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setState(TaskState.ERROR);
            // Keeps the first error, so a release failure does not hide an extraction or loading
            // failure.
            if (error == null)
                error = new TaskError("Chromatogram extraction failed!", ex, null);
        }

        if (error == null)
            setState(TaskState.FINISHED);
    }

    /**
     * Builds the expected library feature from the bin's mass, retention, carbon count, adduct and
     * pattern class plus the two label percentages. If the bin has no primary identity, a
     * name-only identity at unknown accurate-mass/RT confidence is attached instead, with the
     * primary adduct scored 100 against itself.
     */
    private IROALibraryFeature buildLibraryFeature(){

        IROALibraryFeature feature = new IROALibraryFeature(parentBin.getBinIdentifier(), parentBin.getName(), parentBin.getMonoisotopicMz(), parentBin.getRetentionTime(),
                parentBin.getNumberOfCarbons(), labelPercentControl, labelPercentSample, parentBin.getPrimaryAdduct(), parentBin.getIroaPatternClass());

        feature.setRtRange(parentBin.getRtRange());

        if(parentBin.getPrimaryIdentity() != null){
            feature.setIdentity(parentBin.getPrimaryIdentity());
            feature.getIdentity().setExpectedRetention(parentBin.getRetentionTime());
        }
        else{
            CompoundIdentity compoundIdentity = new CompoundIdentity();
            compoundIdentity.setCommonName(parentBin.getName());

            CompoundIdentificationConfidence confidenceLevel = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
            MsFeatureIdentity msFeatureIdentity = new MsFeatureIdentity(compoundIdentity, confidenceLevel);
            msFeatureIdentity.getAdductScoreMap().add(new AdductMatch(parentBin.getPrimaryAdduct(), parentBin.getPrimaryAdduct(), 100));
            msFeatureIdentity.setIdSource(CompoundIdSource.UNKNOWN);
            msFeatureIdentity.setExpectedRetention(parentBin.getRetentionTime());

            feature.setIdentity(msFeatureIdentity);
        }

        // Generate the library feature peak pattern
        MsPoint[] libraryPeaks = SpectrumUtils.libraryFeaturePeaks(feature, labelPercentControl, labelPercentSample);
        // A pattern shorter than two peaks is printed to standard output, but it is stored anyway.
        if(libraryPeaks.length < 2)
            System.out.println(feature.toString());
        feature.setPeakPattern(libraryPeaks);

        return feature;
    }

    /**
     * Builds one library feature for the bin, then extracts a chromatogram for each feature
     * against the same precomputed C12 and C13 patterns and ranges.
     */
    private void extractAllChromatograms(Map<DataFile, LCMSData> data) {

        IROALibraryFeature feature = buildLibraryFeature();

        umich.ms.datatypes.scan.props.Polarity targetPolarity = umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        if(this.polarity.equals(Polarity.Negative))
            targetPolarity = umich.ms.datatypes.scan.props.Polarity.NEGATIVE;

        // Progress counts features, including those for which no chromatogram is kept.
        total = featureRanges.size();
        progress = 0;

        // Get library feature patterns
        MsPoint[] c12LibraryPattern = feature.getMassSortedC12PatternShoulder();
        Range[] c12PatternRanges = computeMassRanges(c12LibraryPattern);

        MsPoint[] c13LibraryPattern = feature.getReverseMassSortedC13PatternShoulder();
        Range[] c13PatternRanges = computeMassRanges(c13LibraryPattern);

        for(Map.Entry<IROAFeature, Range> entry : featureRanges.entrySet()) {
            message = "Re-extracting chromatograms for " + entry.getKey().toString();
            ExtractedIROAPeakChromatogram extracted = extractChromatogram(entry.getKey(), data.get(entry.getKey().getDataFile()), entry.getValue(),
                    c12LibraryPattern, c12PatternRanges, c13LibraryPattern, c13PatternRanges);
            // Null when the file has no MS1 scans, fewer than two scans fall in the window, or a
            // pattern check failed.
            if(extracted != null)
                chromatograms.add(extracted);

            progress++;
        }
    }

    /**
     * Selects the MS1 scans of the assay's polarity that lie in a widened retention window. It
     * then traces the C12 pattern and, only if that passes, the C13 pattern, and merges every kept
     * trace point into one chromatogram.
     */
    private ExtractedIROAPeakChromatogram extractChromatogram(IROAFeature iroaFeature, LCMSData lcmsData, Range targetRtRange,
                                                              MsPoint[] c12ScanPeaks, Range[] c12PatternRanges,
                                                              MsPoint[] c13ScanPeaks, Range[] c13PatternRanges) {

        ExtractedIROAPeakChromatogram chromatogram = new ExtractedIROAPeakChromatogram(iroaFeature);
        message = "Re-extracting chromatograms for " + iroaFeature.toString();

        IScanCollection scanCollection = lcmsData.getScans();
        // Lets spectra load on demand when buildPeakTrace reads a scan.
        scanCollection.isAutoloadSpectra(true);
        scanCollection.setDefaultStorageStrategy(StorageStrategy.SOFT);

        // Index of MS level 1 scans; it is null when the file has none, and the feature is then
        // skipped.
        ScanIndex ms1Scans = scanCollection.getMapMsLevel2index().get(1);

        if (ms1Scans == null)
            return null;

        // For a target of 10.0 to 10.4 min the buffer is 0.4, so scans from 9.6 to 10.8 min are
        // collected.
        double rtBuffer = targetRtRange.getSize(); // Widen the target range by its own size on each side
        Range extendedRange = new Range(targetRtRange.getMin() - rtBuffer, targetRtRange.getMax() + rtBuffer);

        umich.ms.datatypes.scan.props.Polarity targetPolarity = umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        if(polarity.equals(Polarity.Negative))
            targetPolarity = umich.ms.datatypes.scan.props.Polarity.NEGATIVE;

        final umich.ms.datatypes.scan.props.Polarity finalPolarity = targetPolarity;

        // Keyed by scan number; buildPeakTrace later re-sorts these keys to walk the scans in
        // order.
        Map<Integer, IScan> ms1ScansInRange = ms1Scans.getNum2scan().entrySet().stream()
                .filter(x -> x.getValue().getPolarity().equals(finalPolarity))
                .filter(x -> extendedRange.contains(x.getValue().getRt()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // At least two scans are needed to form a trace.
        if (ms1ScansInRange.size() < 2)
            return null;

        Collection<Map<Double, MsPoint>> c12ScanMaps = collectPatternPeaks(iroaFeature, c12ScanPeaks, c12PatternRanges,
                targetRtRange, ms1ScansInRange, IROAPatternClass.C12_ORPHAN);

        if(c12ScanMaps == null)
            return null;

        Collection<Map<Double, MsPoint>> c13ScanMaps = collectPatternPeaks(iroaFeature, c13ScanPeaks, c13PatternRanges,
                targetRtRange, ms1ScansInRange, IROAPatternClass.C13_ORPHAN);

        if(c13ScanMaps == null)
            return null;

        // Each point is added under its retention time, with C12 traces first and then C13 traces.
        for (Map<Double, MsPoint> mapEntry : c12ScanMaps) {
            mapEntry.entrySet().stream().forEach(e -> chromatogram.addMsPoint(e.getValue(), e.getKey()));
        }

        for (Map<Double, MsPoint> mapEntry : c13ScanMaps) {
            mapEntry.entrySet().stream().forEach(e -> chromatogram.addMsPoint(e.getValue(), e.getKey()));
        }

        return chromatogram;
    }

    /**
     * Traces library peaks in pattern order starting from the monoisotopic one. A missing
     * monoisotopic peak, or a missing or off-ratio second peak when two peaks are required,
     * returns null. Any later ratio failure returns the traces kept so far, without the failing
     * peak.
     */
    private Collection<Map<Double, MsPoint>> collectPatternPeaks(IROAFeature feature, MsPoint[] libraryPeaks, Range[] libPeakRanges,
                                                                 Range rtTolRange, Map<Integer, IScan> scanMap, IROAPatternClass patternClass){

        Collection<Map<Double, MsPoint>> scanMaps = new ArrayList<>();
        // Apex intensity of each peak's trace, used for the ratio check against the preceding
        // peak.
        double[] topIntensities = new double[libraryPeaks.length];
        double[] intensitySums = new double[libraryPeaks.length];

        String constraintPrefix = "C12";
        // Chosen per pattern side from the matching "at least two isotopes" setting.
        boolean enforceTwoPeaks = requireC12;

        if(patternClass.equals(IROAPatternClass.C13_ORPHAN)) {
            constraintPrefix = "C13";
            enforceTwoPeaks = requireC13;
        }

        for(int i = 0; i < libPeakRanges.length; i++){

            Map<Double, MsPoint> pointMap = buildPeakTrace(libPeakRanges[i], rtTolRange, scanMap);

            double intensitySum = pointMap.entrySet().stream().mapToDouble(e -> e.getValue().getIntensity()).sum();

            intensitySums[i] = intensitySum;

            topIntensities[i] = 0;
            if(intensitySum > 0){
                topIntensities[i] = pointMap.entrySet().stream().mapToDouble(p -> p.getValue().getIntensity()).max().getAsDouble();
            }

            // The monoisotopic peak is required whatever the two-peak setting is.
            if(i == 0 && intensitySum == 0){
                warnings.add(feature.getName() + ": Could not find " + constraintPrefix + " monoisotopic peak at "
                        + ClusterFinderConfiguration.getMzFormat().format(libraryPeaks[0].getMz()));
                return null;
            }

            if( i == 1 && intensitySum == 0 && enforceTwoPeaks){
                warnings.add(feature.getName() + ": Could not find second " + constraintPrefix + " peak at "
                        + ClusterFinderConfiguration.getMzFormat().format(libraryPeaks[1].getMz()));
                return null;
            }

            // If library intensities are 100 and 50, libRatio is 0.5. Observed apexes of 2000 and
            // 800 give 0.4, and the relative error is 0.1/0.5 = 0.2, which fails a tolerance of
            // 0.15. An empty trace gives an observed ratio of 0 and an error of 1.
            if(i > 0){
                // Compute peak ratio of max intensities; compare to expected ratio from library
                double libRatio = libraryPeaks[i].getIntensity() / libraryPeaks[i-1].getIntensity();
                double libRelError = Math.abs(libRatio - topIntensities[i] / topIntensities[i-1]) / libRatio;
                if(libRelError > this.peakRatioTolerance) {
                    // Only the first ratio can reject the whole feature; later failures just
                    // truncate the pattern.
                    if(i == 1 && enforceTwoPeaks){
                        String msg = feature.getName() + ": Error in IROA peak ratio between "
                                + ClusterFinderConfiguration.getMzFormat().format(libraryPeaks[i-1].getMz()) + " and "
                                + ClusterFinderConfiguration.getMzFormat().format(libraryPeaks[i].getMz()) +
                                " above set limit of " + ClusterFinderConfiguration.getPpmFormat().format(this.peakRatioTolerance);
                        warnings.add(msg);
                        return null;
                    }
                    else{
                        return scanMaps;
                    }
                }
            }

            // Empty traces are dropped; this can happen only for the second peak when two peaks
            // are not required.
            if(intensitySum > 0) {
                scanMaps.add(pointMap);
            }
        }

        return scanMaps;
    }

    /**
     * Builds one m/z-range trace: for each scan it sums the spectrum intensities inside the range,
     * optionally smooths across all scans in the extended window, and keeps points inside the
     * target retention range keyed by retention time. It then adds zero-intensity points at the
     * scans just outside that range.
     */
    private Map<Double, MsPoint> buildPeakTrace(Range pointRange, Range rtTolRange, Map<Integer, IScan> scanMap){

        Map<Double, MsPoint> intensities = new TreeMap<>();
        // Every point carries the midpoint of the range as its m/z, not an observed peak m/z.
        double mz = pointRange.getAverage();

        TreeSet<Integer> observedScans = new TreeSet<>();
        TreeSet<Integer> rtInRangeScans = new TreeSet<>();
        ArrayList<Double> rts = new ArrayList<>();
        ArrayList<Double> intensities_tmp = new ArrayList<>();

        Integer preRangeScan = null;
        Integer postRangeScan = null;

        // Walk the scans in scan number order so the lists stay aligned with the sorted scan numbers
        for( Map.Entry<Integer, IScan> entry : new TreeMap<>(scanMap).entrySet() ){
            IScan scan = entry.getValue();

            // A failed fetch is printed, and the scan is then skipped by the null check below.
            if(scan.getSpectrum() == null){
                try {
                    scan.fetchSpectrum();
                } catch (FileParsingException e) {
                    e.printStackTrace();
                }
            }

            if(scan.getSpectrum() == null)
                continue;

            // Retention times, scan numbers and intensities are appended together and only for
            // scans with spectra, so index i refers to the same scan in all three.
            rts.add(scan.getRt());
            observedScans.add(entry.getKey());

            if(rtTolRange.contains(scan.getRt()))
                rtInRangeScans.add(entry.getKey());

            double intensity = 0;
            // Sums all points whose m/z lies in the range; if there is no match, the scan
            // contributes 0.
            int[] index = scan.getSpectrum().findMzIdxs(pointRange.getMin(), pointRange.getMax());

            if(index != null)
                for(int i = index[0]; i <= index[1]; i++){
                    intensity += scan.getSpectrum().getIntensities()[i];
                }

            intensities_tmp.add(intensity);
        }

        int[] scanNums = observedScans.stream().mapToInt(i -> i).toArray();
        int[] inRangeScansArray = rtInRangeScans.stream().mapToInt(i -> i).toArray();
        double[] rtValues = rts.stream().mapToDouble(i -> i).toArray();
        double[] rawIntensities =  intensities_tmp.stream().mapToDouble(i -> i).toArray();
        // Smoothing runs over every scan in the extended window, so points near the edges of the
        // target range are smoothed using scans outside it.
        double[] intensityValues =  Arrays.copyOf(rawIntensities, rawIntensities.length);

        if(smoother != null)
            intensityValues = smoother.smooth(rtValues, rawIntensities);

        // The TreeMap orders kept points by retention time.
        for(int i = 0; i < rtValues.length; i++){
            if(rtTolRange.contains(rtValues[i])){
                MsPoint point = new MsPoint(mz, intensityValues[i], scanNums[i]);
                intensities.put(rtValues[i], point);
            }
        }

        // Add a zero-intensity point at the scans just before and just after the target range
        if(inRangeScansArray.length > 1){
            // Requires at least two in-range scans. With observed scans 100 to 110 and in-range
            // scans 103 to 107, preRangeScan ends as 102, the last lower number, and postRangeScan
            // as 108, the first higher number.
            int firstRangeScan = inRangeScansArray[0];
            int lastRangeScan = inRangeScansArray[inRangeScansArray.length - 1];

            for(int i = 0; i < scanNums.length; i++){
                if(scanNums[i] < firstRangeScan)
                    preRangeScan = scanNums[i];
            }

            for(int i = 0; i < scanNums.length; i++){
                if(scanNums[i] > lastRangeScan){
                    postRangeScan = scanNums[i];
                    break;
                }
            }
        }

        if(preRangeScan != null){
            MsPoint zeroPoint = new MsPoint(mz, 0.0 ,preRangeScan);
            intensities.put(scanMap.get(preRangeScan).getRt(), zeroPoint);
        }
        if(postRangeScan != null){
            MsPoint zeroPoint = new MsPoint(mz, 0.0 ,postRangeScan);
            intensities.put(scanMap.get(postRangeScan).getRt(), zeroPoint);
        }

        return intensities;
    }

    /**
     * One tolerance range for each pattern peak, in the same order as the points.
     */
    private Range[] computeMassRanges(MsPoint[] points){
        Range[] ranges = new Range[points.length];

        for(int i = 0; i < points.length; i++){
            ranges[i] = SpectrumUtils.toleranceRange(points[i].getMz(), mzWindowValue, massErrorType);
        }

        return ranges;
    }

    @Override
    public Task copy() {
        // Goes through the constructor, so label and two-isotope settings are read again from the
        // project that is current at copy time.
        return new IroaChromatogramTask(parentBin, featureRanges, mzWindowValue, massErrorType, doSmooth, smoothingWindow, searchType, peakRatioTolerance);
    }

    /**
     * Returns the live collection, which fills as run proceeds.
     */
    public Collection<ExtractedIROAPeakChromatogram> getChromatograms(){
        return this.chromatograms;
    }

    public Collection<String> getWarnings(){
        return this.warnings;
    }

}
