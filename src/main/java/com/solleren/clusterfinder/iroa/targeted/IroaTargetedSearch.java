/*
 * Searches one LC-MS data file for the IROA isotope pairs of a target library, one library entry
 * at a time. For each entry, run calls searchFeatureByXic. That method extracts and smooths the
 * XIC of the C13 monoisotopic peak within the entry's RT window and accepts the following C13
 * isotopes by correlation, apex RT and intensity ratio. It then extracts the C12 monoisotopic XIC
 * and requires it to correlate with the C13 one, unless a missing C12 side is allowed. Accepted
 * points build an IROAFeature that is scored, checked against the library carbon count and
 * optionally rebuilt by reintegrateFeature from the raw spectra of nearby scans. Outcomes collect
 * in results, featureErrors and searchLogs, and since searchLogs is created only by run, the
 * search methods must be reached through it.
 */
package com.solleren.clusterfinder.iroa.targeted;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.search.AbstractSearchTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.XicDataBundle;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.PeakDetector;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.CorrelationUtils;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.rank.Max;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;

/**
 * Runs targeted search for IROA pairs of specified m/z and RT values. Can require at least
 * two C13 peaks to be found
 *
 */
public class IroaTargetedSearch extends AbstractSearchTask {

    /**
     * Sample and control [13C] incorporation percentages, read from the parameter set and passed
     * unchanged to SpectrumUtils.computeLabelingScore for every scored feature.
     */
    protected double labelPercentSample; // % labeling in sample
    protected double labelPercentControl; // % labeling in control
    /**
     * When true, a missing or rejected C12+1 isotope aborts the entry, but only where
     * allowMissingC12 is false; it defaults to true when the parameter set has no such entry.
     */
    protected boolean requireTwoC12Isotopes;
    /**
     * When true, a missing or rejected second C13 isotope makes collectC13Shoulders return null
     * and the entry is dropped; it defaults to true when the parameter is absent.
     */
    protected boolean requireTwoC13Isotopes;
    /**
     * Half-width of the library RT window built in getSearchRange, and also the basis of
     * scanWindowSize in run.
     */
    protected double rtTolerance; // in minutes
    /**
     * Read as an integer percent and divided by 100, so a setting of 20 becomes 0.2; it bounds
     * |expected - measured| / expected for the intensity ratio of neighbouring isotopes.
     */
    protected double maxRatioError; // relative deviation from expected ratio, as a fraction
    /**
     * Entries to search; when limitRtRange is set the constructor replaces this with a new list
     * holding only the entries whose library RT lies inside rtRange.
     */
    protected Collection<IROALibraryFeature> libraryFeatures;
    /**
     * At most one accepted IROAFeature per library entry; a later put for the same entry replaces
     * the earlier one.
     */
    protected Map<IROALibraryFeature, IROAFeature> results;
    protected static final CurveSmoother smoothingFilter = new CurveSmoother(3);
    /**
     * Readable reasons per library entry, appended in call order by logFeatureMessage.
     */
    protected Map<IROALibraryFeature, Collection<String>> featureErrors;
    /**
     * Assigned a fresh list at the start of each run and null until then; both search methods add
     * to it, so they depend on run having created it.
     */
    protected Collection<SearchLogObject> searchLogs;
    /**
     * Stays false when the parameter set lacks the entry; when true, a failed or absent C12 side
     * leads to synthetic C12 points instead of discarding the entry.
     */
    protected boolean allowMissingC12;
    /**
     * When true, getSearchRange ignores any RT range stored in the library entry and always uses
     * library RT plus or minus rtTolerance.
     */
    protected boolean useRtWindowFromPreferences;
    /**
     * When true, each accepted feature is rebuilt by reintegrateFeature and only the rebuilt one
     * is stored.
     */
    protected boolean includeReintegration;

    /**
     * Reads every setting by its parameter display name; the three optional booleans are looked up
     * before casting, so a parameter set without them keeps the defaults, while the other settings
     * are cast directly. limitRtRange and rtRange are inherited and are read here right after
     * super returns.
     */
    public IroaTargetedSearch(DataFile dataFile, ParameterSet parameters, Collection<IROALibraryFeature> libraryFeatures) {
        super(dataFile, parameters);
        statusMessage = dataFile.getFileName() + "Running targeted IROA search";
        // This counts the unfiltered entries; run resets totalSteps from the possibly filtered
        // list before searching.
        totalSteps = libraryFeatures.size();
        finishedSteps = 0;
        this.libraryFeatures = libraryFeatures;
        // The stream builds a new list, so the caller's collection is left as it was, and entries
        // with an RT outside the window never reach the search loop.
        if (limitRtRange) {
            this.libraryFeatures = libraryFeatures.stream().filter(f -> rtRange.contains(f.getRt())).collect(Collectors.toList());
        }
        labelPercentControl = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
        labelPercentSample = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();

        // Both isotope requirements are on unless the parameter set carries an explicit value.
        requireTwoC12Isotopes = true;
        if (parameters.getParameter("Require at least two C12 isotopes") != null)
            requireTwoC12Isotopes = ((BooleanParameter) parameters.getParameter("Require at least two C12 isotopes")).getBooleanValue();
        requireTwoC13Isotopes = true;
        if (parameters.getParameter("Require at least two C13 isotopes") != null)
            requireTwoC13Isotopes = ((BooleanParameter) parameters.getParameter("Require at least two C13 isotopes")).getBooleanValue();

        rtTolerance = ((DoubleParameter) parameters.getParameter("RT tolerance for target search, min")).getDoubleValue();
        useRtWindowFromPreferences = ((BooleanParameter) parameters.getParameter("Use only RT window from preferences")).getBooleanValue();
        includeReintegration = ((BooleanParameter) parameters.getParameter("Include peak reintegration step")).getBooleanValue();

        // For example, a setting of 15 becomes 0.15.
        maxRatioError = ((IntegerParameter) parameters.getParameter("Max error in relative IROA isotopes intensity, %")).getIntegerValue() / 100.0;
        if (parameters.getParameter("Allow missing C12 side")!=null)
            allowMissingC12 = ((BooleanParameter) parameters.getParameter("Allow missing C12 side")).getBooleanValue();
        // Both maps start empty and are filled only by the search methods.
        results = new HashMap<>();
        featureErrors = new HashMap<>();
    }

    /**
     * Creates the entry's list on its first message and appends afterwards, so messages for one
     * entry keep their order across all checks.
     */
    protected void logFeatureMessage(IROALibraryFeature f, String message) {
        if (!featureErrors.containsKey(f))
            featureErrors.put(f, new ArrayList<>());
        featureErrors.get(f).add(message);
    }

    /**
     * Searches each library feature in the data file
     */
    @Override
    public void run() {
        // Steps run in a fixed order: load the file, prepare scan data, size the scan window,
        // search every entry, then store and release memory; a cancel between steps returns early.
        setStatus(TaskState.PROCESSING);
        try {
            loadData(dataFile);
            if (isCanceled()) {
                lcmsData.releaseMemory();
                return;
            }

            prepareScanData();
            if (isCanceled())  return;

            // number of scans covering the RT tolerance
            scanWindowFactor = 1.5;
            // With rtTolerance 0.5, averageScanInterval 0.01 and the factor 1.5, this gives
            // ceil(0.5 / 0.01 * 1.5) = 75 scans.
            scanWindowSize = (int) Math.ceil(rtTolerance / averageScanInterval * scanWindowFactor);
            totalSteps = libraryFeatures.size();
            finishedSteps = 0;
            // Replacing the list means each run reports only the logs of its own entries.
            searchLogs = new ArrayList<>();
            // search each feature
            for (IROALibraryFeature f : libraryFeatures) {
                if (isCanceled())  return;
                // An exception from one entry is printed and the loop goes on, and finishedSteps
                // still advances so progress reaches totalSteps.
                try {
                    searchFeatureByXic(f, allowMissingC12);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                ++finishedSteps;
            }

            // save features
            if (shouldStoreFeatures()) {
                // Storing is skipped when the task was canceled or no entry produced a feature.
                if (!isCanceled() && !results.isEmpty())
                    storeFeatures(results.values());
            }
            lcmsData.releaseMemory();
            statusMessage = dataFile.getFileName() + " - Finished targeted search";
            setStatus(TaskState.FINISHED);

        } catch (Exception e) {
            // Any other exception from loading, preparation or storing marks the task as failed
            // and keeps the cause in taskError.
            setStatus(TaskState.ERROR);
            taskError = new TaskError("Targeted search failed!", e, null);
        }

        // After the error branch this has no effect: ERROR is an end state, which setState keeps.
        setStatus(TaskState.FINISHED);
    }

    /**
     * Extracts the smoothed XIC of the given m/z and locates its main peak.
     * @param mz reference m/z
     * @param rtRange RT range to extract
     * @return XIC data of the peak, or null if no peak was found
     */
    protected XicDataBundle extractXic(MsPoint mz, Range rtRange) {
        // A cancel also frees the loaded data, and the caller sees null just as it would for a
        // missing peak.
        if (isCanceled())  {
            lcmsData.releaseMemory();
            return null;
        }

        if (lcmsData == null || lcmsData.getScans()==null)
            return null;

        XicDataBundle xicData = null;

        Set<MsPoint> xic = new TreeSet<>(msPointComparator);
        // Points within ppmTolerance of the reference m/z inside rtRange; fewer than two cannot
        // form a trace, so null is returned.
        Collection<MsPoint> msPoints = collectMsPoints(mz.getMz(), rtRange, ppmTolerance);
        if (msPoints.size() < 2)
            return null;
        // scanRts, intensities, scans and mzValues all walk msPoints in its iteration order, so
        // index i names the same point in each of them.
        MsPoint[] sortedMsPoints = msPoints.toArray(new MsPoint[msPoints.size()]);
        double[] scanRts = new double[sortedMsPoints.length];
        for (int i = 0; i < sortedMsPoints.length; ++i) {
            try {
                // A scan without an RT entry makes the unboxing throw; the exception is printed
                // and that slot keeps 0.0.
                scanRts[i] = scanRtMap.get(sortedMsPoints[i].getScan());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        double[] intensities = msPoints.stream().mapToDouble(onePoint -> onePoint.getIntensity()).toArray();
        // Peak detection, the bounds and the stored XIC all use these smoothed intensities; only
        // reducedMsPoints keeps the raw ones.
        double[] smoothIntensities = rtSmoother.smooth(scanRts, intensities);

        int[] scans = msPoints.stream().mapToInt(onePoint -> onePoint.getScan()).toArray();
        double[] mzValues = msPoints.stream().mapToDouble(onePoint -> onePoint.getMz()).toArray();

        // find peak
        Map<Integer, Double> peaks = PeakDetector.findPeaks(smoothIntensities, peakDetectionThreshold);
        if (peaks.isEmpty())
            return null;

        // The first key in the map's iteration order is taken; if it sits at index 0 or at the
        // last index and a second peak exists, that second key is used, e.g. keys {0, 14} in a
        // 30-point trace give peakIndex 14.
        Integer[] peakScans = peaks.keySet().toArray(new Integer[peaks.size()]);
        int peakIndex = peakScans[0];
        if (peakScans[0] == 0 || peakScans[0] == scans.length-1) {
            if (peakScans.length > 1)
                peakIndex = peakScans[1];
        }

        int[] bounds = findPeakBoundaries(smoothIntensities, peakIndex);
        // A result other than two bounds leaves xicData null, which callers treat as no peak.
        if (bounds.length == 2) {
            // establish RT range
            Range bndRange = new Range(scanRts[bounds[0]], scanRts[bounds[1]]);
            // bndRange spans the RTs of the detected bounds; origRange keeps the whole extracted
            // span and is handed to the bundle beside peakRange.
            Range origRange = new Range(scanRts[0], scanRts[scanRts.length -1]);

            // Gaussian estimate of the peak range
            Range gRange = estimatePeakRange(smoothIntensities, scanRts, peakIndex);
            // The peak range is the overlap of the bound range and the Gaussian estimate, e.g.
            // bounds [5.0, 5.6] and estimate [5.1, 5.8] give [5.1, 5.6]; without an estimate, or
            // when the two do not meet, the bound range is used.
            Range overlap = new Range(bndRange);
            if (gRange != null)
                overlap = bndRange.getOverlap(gRange);
            if (overlap == null)
                overlap = bndRange;
            Range peakRange = new Range(overlap);
            // reducedMsPoints keeps raw intensities of points whose scan number is positive, has a
            // known RT and falls inside the narrower peakRange; the RT null test comes first so
            // contains never gets a missing RT.
            Set<MsPoint> reducedMsPoints = msPoints.stream()
                    .filter(mPoint -> mPoint.getScan()>0)
                    .filter(mPoint -> scanRtMap.get(mPoint.getScan())!=null)
                    .filter(mPoint -> peakRange.contains(scanRtMap.get(mPoint.getScan()))).collect(Collectors.toSet());

            // peakRtMap is keyed by scan number and first takes every extracted scan; the scans of
            // the smoothed XIC are added afterwards so the bundle can look up an RT for each point
            // it holds.
            Map<Integer, Double> peakRtMap = new TreeMap<>();
            for (int i = 0; i < scanRts.length; ++i) {
                peakRtMap.put(scans[i], scanRts[i]);
                // Only smoothed points inside the bound range enter xic, whose comparator orders
                // them and merges any points it judges equal.
                if (bndRange.contains(scanRts[i]))
                    xic.add(new MsPoint(mzValues[i], smoothIntensities[i], scans[i]));
            }
            Collection<MsPoint> smoothXic = smoothPoints(xic);
            for (MsPoint p : smoothXic) {
                peakRtMap.put(p.getScan(), scanRtMap.get(p.getScan()));
            }
            xicData = new XicDataBundle(mz.getMz(), reducedMsPoints, smoothXic, peakRange, origRange);
            xicData.setScanRtMap(peakRtMap);
        }
        return xicData;
    }

    /**
     * Estimates a Gaussian peak width from the full width at half maximum.
     * <p>
     * Needs at least five points, with the peak not at either end.
     * @param peakValues smoothed intensities
     * @param scanRts scan retention times
     * @param center peak
     * @return RT range of +/- 3 sigma around the peak, or null
     */
    protected Range estimatePeakRange(double[] peakValues, double[] scanRts, int center) {
        // An apex at either end has no half-maximum crossing on one side, and traces under five
        // points are also refused; both return null and extractXic then relies on the detected
        // bounds alone.
        if ((center == 0) || (center == peakValues.length -1))
            return null;
        if (peakValues.length < 5)
            return null;

        // gaussian estimate
        // sigma = FWHM * 0.42466, where FWHM = full width at the half of the maximum count
        double maxIntensity = -1.0;
        // The maximum is taken over the whole trace, not at center, so halfMax refers to the
        // highest point even when center marks a lower peak.
        for (int i = 0; i < peakValues.length; ++i) {
            if (peakValues[i] > maxIntensity)
                maxIntensity = peakValues[i];
        }
        double halfMax = maxIntensity / 2;
        double[] sigmaX = {0, 0};
        // find nearest width at half max
        double leftFwhm = scanRts[0];
        double rightFwhm = scanRts[scanRts.length-1];
        // Each walk goes outward from center to the first point at or below half maximum; if none
        // is found, that edge stays at the first or last RT.
        for (int i = center + 1; i < peakValues.length; ++i) {
            if (peakValues[i] <= halfMax) {
                rightFwhm = scanRts[i];
                break;
            }
        }
        for (int i = center -1; i >= 0; --i) {
            if (peakValues[i] <= halfMax) {
                leftFwhm = scanRts[i];
                break;
            }
        }
        // Worked example: crossings at 5.1 and 5.5 min give FWHM 0.4 and sigma 0.4 / 2.35482 =
        // 0.170; with the apex at 5.3 the result is 5.3 ± 0.510, about [4.79, 5.81].
        sigmaX[0] = (rightFwhm - leftFwhm) / 2.35482; // 2 * Math.sqrt(2 * Math.log(2))

        sigmaX[1] = sigmaX[0];
        double[] range = new double[2];
        range[0] = scanRts[center] - 3 * sigmaX[0];
        range[1] = scanRts[center] + 3 * sigmaX[0];
        return new Range(range[0], range[1]);
    }

    /**
     * Runs every check instead of stopping at the first, so one entry can log several errors; it
     * fails when either pattern is null or empty, or when getSearchRange yields null or a
     * zero-width range, such as a library window lying wholly outside the preferences window.
     */
    protected boolean checkFeatureInputs(IROALibraryFeature feature, SearchLogObject log) {
        boolean isPresent = true;
        MsPoint[] c12ShoulderMsPoints = feature.getMassSortedC12PatternShoulder();
        MsPoint[] c13ShoulderMsPoints = feature.getReverseMassSortedC13PatternShoulder();
        if ((c12ShoulderMsPoints == null) || (c13ShoulderMsPoints == null)) {
            log.addSearchError("Something wrong, no peaks in pattern to look for in "+feature.getName());
            isPresent =  false;
        }
        else if ((c12ShoulderMsPoints.length == 0) || (c13ShoulderMsPoints.length == 0)) {
            log.addSearchError("Something wrong, no peaks in pattern to look for in "+feature.getName());
            isPresent =  false;
        }
        Range searchRange = getSearchRange(feature);
        if ((searchRange == null) || (searchRange.getSize() == 0)) {
            log.addSearchError("Target peak "+feature.getName() + " has no RT specified or is out of limited RT range");
            isPresent =  false;
        }
        return isPresent;
    }

    /**
     * Looks up the scan at the C13 monoisotopic apex within searchRange; a scan number of zero or
     * below counts as no data, and a scan without an RT entry is rejected as well, so
     * overlapScanRange can unbox its RT.
     */
    protected Integer findC13Scan(IROALibraryFeature f, MsPoint c13iso, Range searchRange, SearchLogObject log) {
        Integer c13scan = findApexScan(c13iso.getMz(), searchRange);
        if (c13scan <= 0) {
            String errMsg = "Couldn't find any data for C13 monoisotopic peak " + ClusterFinderConfiguration.getMzFormat().format(c13iso.getMz()) + " in "
                    + dataFile.getFileName() + " in RT range " + ClusterFinderConfiguration.getRtFormat().format(searchRange.getMin()) + " ~ "
                    + ClusterFinderConfiguration.getRtFormat().format(searchRange.getMax());
            logFeatureMessage(f, errMsg);
            log.addSearchError(errMsg);
            return null;
        }
        if (!scanRtMap.containsKey(c13scan)) {
            logFeatureMessage(f, "Scan " + c13scan + " not in RT map");
            return null;
        }
        return c13scan;
    }

    /**
     * Keeps the width of searchRange but centres it on the apex RT and intersects it with the
     * input range, e.g. [4.0, 6.0] with apex 5.5 gives [4.5, 6.5], trimmed to [4.5, 6.0]; when the
     * two do not meet, searchRange is returned unchanged.
     */
    protected Range overlapScanRange(Integer c13scan, Range searchRange) {
        // center the search window on the RT of the C13 scan
        double peakRt = scanRtMap.get(c13scan);
        Range ppRange = new Range(peakRt - searchRange.getSize()/2, peakRt + searchRange.getSize()/2);
        Range peakRange = searchRange.getOverlap(ppRange);
        if (peakRange == null) {
            peakRange = searchRange;
        }
        return peakRange;
    }

    /**
     * A C13 trace passes only when it exists, has at least two smoothed points and reaches
     * intensityCutoff; otherwise the reason goes to both featureErrors and the search log, naming
     * the library's first C13 pattern m/z when no bundle was made.
     */
    protected boolean checkC13Xic(IROALibraryFeature f, XicDataBundle c13Bundle, Range peakRange, SearchLogObject log) {
        if ((c13Bundle == null) || (c13Bundle.getSmoothXic().size() < 2) || (c13Bundle.getmaxIntensity() < intensityCutoff)) {
            String errMsg = "";
            if (c13Bundle != null) {
                errMsg = "XIC for C13 monoisotopic peak " + ClusterFinderConfiguration.getMzFormat().format(c13Bundle.getReferenceMz()) + " has less than 2 data points in adjusted RT range "
                        + ClusterFinderConfiguration.getRtFormat().format(peakRange.getMin()) + " ~ " + ClusterFinderConfiguration.getRtFormat().format(peakRange.getMax())
                        + " Target search aborted";
            } else {
                errMsg = "XIC for C13 monoisotopic peak " + ClusterFinderConfiguration.getMzFormat().format(f.getReverseMassSortedC13PatternShoulder()[0].getMz()) + " has less than 2 data points in adjusted RT range "
                        + ClusterFinderConfiguration.getRtFormat().format(peakRange.getMin()) + " ~ " + ClusterFinderConfiguration.getRtFormat().format(peakRange.getMax())
                        + " Target search aborted";
            }
            logFeatureMessage(f, errMsg);
            log.addSearchError(errMsg);
            return false;
        }
        return true;
    }

    /**
     * The C12 side fails without a search-log error when its trace is missing, shorter than two
     * points or below intensityCutoff, which only clears the C12 shoulder flag. Otherwise both
     * smoothed traces, limited to their peak ranges, must correlate at least at
     * peakCorrelationCutoff. Callers decide whether a false result drops the C12 side or the whole
     * entry.
     */
    protected boolean checkC12C13Correlation(IROALibraryFeature f, XicDataBundle c12Bundle, XicDataBundle c13Bundle, Range peakRange, SearchLogObject log) {
        if ((c12Bundle == null)||(c12Bundle.getSmoothXic().size() < 2)||(c12Bundle.getmaxIntensity() < intensityCutoff)) {
            logFeatureMessage(f, "Didn't find C12 IROA monoisotopic peak" + " Target search aborted");
            log.setC12ShoulderFound(false);
            return false;
        } else {
            double metricCorr = CorrelationUtils.scanCorrelation(c12Bundle.getSmoothXicWithinPeakRange(), c13Bundle.getSmoothXicWithinPeakRange());
            if (metricCorr < peakCorrelationCutoff) {
                String errMsg = "XIC correlation betwen C12 and C13 monoisotopic peaks " + ClusterFinderConfiguration.getMzFormat().format(c12Bundle.getReferenceMz()) + " and "
                        + ClusterFinderConfiguration.getMzFormat().format(c13Bundle.getReferenceMz()) + " = "
                        + correlationFormat.format(metricCorr) + " (below " + correlationFormat.format(peakCorrelationCutoff) + ") in adjusted RT range "
                        + ClusterFinderConfiguration.getRtFormat().format(peakRange.getMin()) + " ~ " + ClusterFinderConfiguration.getRtFormat().format(peakRange.getMax())
                        + " Target search aborted";
                logFeatureMessage(f, errMsg);
                log.addSearchError(errMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * Searches for IROA feature around the scan of the C13 monoisotopic peak
     */
    protected void searchFeature(IROALibraryFeature f, boolean allowMissingC12) {
        if (isCanceled())  return;

        // A log is added for every entry that reaches this point, including entries that fail the
        // very next check.
        SearchLogObject log = new SearchLogObject(f, dataFile);
        searchLogs.add(log);

        if (! checkFeatureInputs(f, log))
            return;

        MsPoint[] c12ShoulderMsPoints = f.getMassSortedC12PatternShoulder();
        MsPoint[] c13ShoulderMsPoints = f.getReverseMassSortedC13PatternShoulder();
        Range searchRange = getSearchRange(f);
        if (searchRange == null)
            return;

        // find scan of C13 monoisotopic peak
        Integer c13scan = findC13Scan(f, c13ShoulderMsPoints[0], searchRange, log);
        if (c13scan == null)
            return;

        // Every pattern point, C12 and C13, is tagged with the C13 apex scan before any
        // extraction.
        for (MsPoint c12iso : c12ShoulderMsPoints) {
            c12iso.setScan(c13scan);
        }

        for (MsPoint c13iso : c13ShoulderMsPoints) {
            c13iso.setScan(c13scan);
        }
        Range apexCenteredRange = overlapScanRange(c13scan, searchRange);

        // The C13 XIC is extracted only within the apex-centred window from overlapScanRange.
        XicDataBundle c13Bundle = extractXic(c13ShoulderMsPoints[0], apexCenteredRange);
        if (! checkC13Xic(f, c13Bundle, apexCenteredRange, log))
            return;

        // find isotopic shoulders
        List<Collection<MsPoint>> c13msPoints = collectC13Shoulders(f, c13ShoulderMsPoints, c13Bundle, log);
        // A null list means collectC13Shoulders already logged a required second isotope as
        // failed; a list with one trace aborts only when requireTwoC13Isotopes is set.
        if ((c13msPoints == null) || ((c13msPoints.size() < 2)&&(requireTwoC13Isotopes))) {
            logFeatureMessage(f, "Didn't find second C13 isotope peak" + " Target search aborted");
            log.setC13ShoulderFound(false);
            return;
        }
        IROAFeature iroaFeature = new IROAFeature(dataFile, c13Bundle.getPeakRtRange());
        iroaFeature.setCharge(f.getCharge());

        // trace corresponding C12 peaks
        List<Collection<MsPoint>> c12msPoints = new ArrayList<>();

        // The C12 trace is taken at the same C13 apex scan and within the same apex-centred
        // window. In the correlation check below, the unbraced else belongs to the inner if: a
        // failed check clears c12Bundle when a missing C12 side is allowed and returns otherwise.
        XicDataBundle c12Bundle = extractXicAtScan(c12ShoulderMsPoints[0], c13scan, apexCenteredRange);
        // chromatographic correlation
        if (! checkC12C13Correlation(f, c12Bundle, c13Bundle, apexCenteredRange, log))
            if (allowMissingC12)
                c12Bundle = null;
            else
                return;

        // isotopic shoulders
        if (c12Bundle != null) {
            c12msPoints = collectC12Shoulders(f, c12ShoulderMsPoints, c12Bundle, c13Bundle.getPeakRtRange(), log);
            // A short C12 list aborts only when two C12 isotopes are required and a missing C12
            // side is not allowed; otherwise the entry continues with whatever was found.
            if (((c12msPoints == null)||(c12msPoints.size() < 2))&&(requireTwoC12Isotopes)&&(!allowMissingC12)) {
                logFeatureMessage(f, "Didn't find second C12 isotope peak" + " Target search aborted");
                log.setC12ShoulderFound(false);
                return;
            }
        }

        // calculate IROA labeling score
        double qualityScore = 0;
        // Every C13 point is added with its scan's RT, with no further RT filter in this method.
        c13msPoints.stream().flatMap(collection -> collection.stream()).forEach(mz -> iroaFeature.addC13MsPoint(mz, scanRtMap.get(mz.getScan())));
        // Synthetic C12 points sit on the C13 base peak scan with intensities falling tenfold,
        // e.g. three pattern points get 1e-3, 1e-4 and 1e-5; the quality score then stays 0.
        if ((c12msPoints == null) || (c12msPoints.isEmpty())) {
            // create fake C12 peak -- probably not a complete IROA pair
            int c13scanNum = iroaFeature.getC13basePeak().getScan();
            Double rt = scanRtMap.get(c13scanNum);
            double intensity = 1e-3;
            for (MsPoint ref : c12ShoulderMsPoints) {
                iroaFeature.addC12MsPoint(new MsPoint(ref.getMz(), intensity, c13scanNum), rt);
                intensity /= 10;
            }
            iroaFeature.finalizePeak();
        } else {
            c12msPoints.stream().flatMap(collection -> collection.stream()).forEach(mz -> iroaFeature.addC12MsPoint(mz, scanRtMap.get(mz.getScan())));
            iroaFeature.finalizePeak();

            qualityScore = SpectrumUtils.computeLabelingScore(iroaFeature, labelPercentSample, labelPercentControl);
        }
        iroaFeature.setCharge(f.getCharge());
        iroaFeature.setQualityScore(qualityScore);
        iroaFeature.setPrimaryIdentity(f.getIdentity());
        // A positive carbon count derived from the peaks must equal the library's; a mismatch
        // prints a message and drops the entry, and a count of 0 is replaced by the library value.
        if ((iroaFeature.getNumberOfCarbons() > 0) && (iroaFeature.getNumberOfCarbons() != f.getNumCarbons())) {
            System.err.println("Carbon # mismatch for " + f.toString());
            return;
        } else if (iroaFeature.getNumberOfCarbons() == 0) {
            iroaFeature.setNumberOfCarbons(f.getNumCarbons());
        }

        // With reintegration on, a null rebuild leaves no result for this entry even though the
        // first pass found one.
        if (includeReintegration) {
            IROAFeature reintegrated = reintegrateFeature(iroaFeature, f, allowMissingC12, log);
            if (reintegrated != null)
                results.put(f, reintegrated);
        } else {
            results.put(f, iroaFeature);
        }
    }

    /**
     * Searches for IROA feature by extracted XICs
     * @param f library feature to search for
     * @param allowMissingC12 whether a feature without C12 side is accepted
     */
    protected void searchFeatureByXic(IROALibraryFeature f, boolean allowMissingC12) {
        if (isCanceled())  return;

        SearchLogObject log = new SearchLogObject(f, dataFile);
        searchLogs.add(log);

        if (! checkFeatureInputs(f, log))
            return;

        MsPoint[] c13ShoulderMsPoints = f.getReverseMassSortedC13PatternShoulder();
        // Unlike searchFeature, no apex scan is looked up first: the C13 trace is extracted over
        // this whole range, and extractXic's own peak detection picks the apex.
        Range searchRange = getSearchRange(f);
        if (searchRange == null)
            return;

        // search for XIC bundle corresponding to C13 monoisotopic peak
        XicDataBundle c13Bundle = extractXic(c13ShoulderMsPoints[0], searchRange);
        if (! checkC13Xic(f, c13Bundle, searchRange, log))
            return;

        // find isotopic shoulders for C13 peak
        List<Collection<MsPoint>> c13msPoints = collectC13Shoulders(f, c13ShoulderMsPoints, c13Bundle, log);
        if ((c13msPoints == null) || ((c13msPoints.size() < 2)&&(requireTwoC13Isotopes))) {
            logFeatureMessage(f, "Didn't find second C13 isotope peak" + " Target search aborted");
            log.setC13ShoulderFound(false);
            return;
        }
        IROAFeature iroaFeature = new IROAFeature(dataFile, c13Bundle.getPeakRtRange());
        iroaFeature.setCharge(f.getCharge());
        // peakRange later filters the points of both sides by RT.
        Range peakRange = c13Bundle.getPeakRtRange();

        // search for XIC bundle corresponding to C12 monoisotopic peak
        MsPoint[] c12ShoulderMsPoints = f.getMassSortedC12PatternShoulder();
        List<Collection<MsPoint>> c12msPoints = new ArrayList<>();
        // The C12 trace is extracted over the C13 bundle's extraction range, and the correlation
        // below is judged over the C13 peak range.
        XicDataBundle c12Bundle = extractXic(c12ShoulderMsPoints[0], c13Bundle.getXicExtractionRtRange());
        // As in searchFeature, a failed correlation drops only the C12 side when allowMissingC12
        // is set; otherwise the entry is abandoned.
        if (! checkC12C13Correlation(f, c12Bundle, c13Bundle, c13Bundle.getPeakRtRange(), log))
            if (allowMissingC12)
                c12Bundle = null;
            else
                return;

        // isotopic shoulders
        if (c12Bundle != null) {
            // extendRange is applied to peakRange with the C12 peak range before peakRange filters
            // the points below.
            peakRange.extendRange(c12Bundle.getPeakRtRange());
            c12msPoints = collectC12Shoulders(f, c12ShoulderMsPoints, c12Bundle, c13Bundle.getPeakRtRange(), log);
            if (((c12msPoints == null)||(c12msPoints.size() < 2))&&(requireTwoC12Isotopes)&&(!allowMissingC12)) {
                logFeatureMessage(f, "Didn't find second C12 isotope peak" + " Target search aborted");
                log.setC12ShoulderFound(false);
                return;
            }
        }

        // calculate IROA labeling score
        double qualityScore = 0;
        // Points whose scan has no RT entry are dropped first, so contains never receives a
        // missing value; the rest must lie inside peakRange.
        c13msPoints.stream()
                .flatMap(collection -> collection.stream())
                .filter(onePt -> Objects.nonNull(scanRtMap.get(onePt.getScan())) )
                .filter(onePt -> peakRange.contains(scanRtMap.get(onePt.getScan())))
                .forEach(mz -> iroaFeature.addC13MsPoint(mz, scanRtMap.get(mz.getScan())));
        // When no C12 side survived, tenfold-decreasing synthetic C12 points on the C13 base peak
        // scan are added and the score stays 0.
        if ((c12msPoints == null) || (c12msPoints.isEmpty())) {
            // create fake C12 peak -- probably not a complete IROA pair
            int c13scanNum = iroaFeature.getC13basePeak().getScan();
            Double rt = scanRtMap.get(c13scanNum);
            double intensity = 1e-3;
            for (MsPoint ref : c12ShoulderMsPoints) {
                iroaFeature.addC12MsPoint(new MsPoint(ref.getMz(), intensity, c13scanNum), rt);
                intensity /= 10;
            }
            iroaFeature.finalizePeak();
        } else {
            c12msPoints.stream()
                    .flatMap(collection -> collection.stream())
                    .filter(onePt -> Objects.nonNull(scanRtMap.get(onePt.getScan())) )
                    .filter(onePt -> peakRange.contains(scanRtMap.get(onePt.getScan())))
                    .forEach(mz -> iroaFeature.addC12MsPoint(mz, scanRtMap.get(mz.getScan())));
            iroaFeature.finalizePeak();

            // Only a feature with a measured C12 side is scored, after finalizePeak has seen all
            // the added points.
            qualityScore = SpectrumUtils.computeLabelingScore(iroaFeature, labelPercentSample, labelPercentControl);
        }
        iroaFeature.setCharge(f.getCharge());
        iroaFeature.setQualityScore(qualityScore);
        iroaFeature.setPrimaryIdentity(f.getIdentity());
        // The same carbon rule as in searchFeature: a positive mismatch drops the entry, and zero
        // takes the library count.
        if ((iroaFeature.getNumberOfCarbons() > 0) && (iroaFeature.getNumberOfCarbons() != f.getNumCarbons())) {
            System.err.println("Carbon # mismatch for " + f.toString());
            return;
        } else if (iroaFeature.getNumberOfCarbons() == 0) {
            iroaFeature.setNumberOfCarbons(f.getNumCarbons());
        }

        if (includeReintegration) {
            IROAFeature reintegrated = reintegrateFeature(iroaFeature, f, allowMissingC12, log);
            if (reintegrated != null)
                results.put(f, reintegrated);
        } else {
            results.put(f, iroaFeature);
        }
    }

    /**
     * Rebuilds the feature from raw spectra instead of smoothed XICs. Scans of the run's polarity
     * within the peak range, widened by its own width on each side, are gathered;
     * collectOrphanPeaks then traces the C13 pattern and then the C12 pattern into one
     * chromatogram, whose points are split by the library border m/z. Returns null when the C13
     * side fails, when a required C12 side fails, or when the carbon count disagrees.
     */
    protected IROAFeature reintegrateFeature(IROAFeature iroaFeature, IROALibraryFeature lf, boolean allowMissingC12, SearchLogObject log) {
        IROAFeature iro = new IROAFeature(dataFile, iroaFeature.getRt());
        ExtractedIROAPeakChromatogram pc = new ExtractedIROAPeakChromatogram(iro);

        // collect scans of the same polarity in the extended RT range of peak
        Range rtRange = iroaFeature.getRtRange();
        // For example, a peak range [5.0, 5.4] has width 0.4 and widens to [4.6, 5.8].
        double rtBuffer = rtRange.getSize();
        Range extRtRange = new Range(rtRange.getMin()-rtBuffer, rtRange.getMax()+rtBuffer);
        Map<Integer, IScan> nearScans = msRun.getNum2scan().entrySet()
                .stream()
                .filter(entry -> entry.getValue().getPolarity().equals(scanPolarity))
                .filter(entry -> extRtRange.contains(entry.getValue().getRt()))
                .collect(Collectors.toMap(
                        entry -> entry.getKey(),
                        entry -> entry.getValue()
                ));
        // toMap gives no order, so the scans are copied into a TreeMap ordered by scan number,
        // which extractPeakPoints then walks in that order.
        Map<Integer, IScan> scans = new TreeMap<>(nearScans);

        // check C13 and C12 orphans
        if (!collectOrphanPeaks(lf, rtRange, IROAPatternClass.C13_ORPHAN, allowMissingC12, scans, pc, log))
            return null;
        // The C13 call above must succeed; this C12 call may fail only when a missing C12 side is
        // allowed. Both pass rtRange, not the widened range, to decide where apexes and kept
        // points lie.
        if ((!collectOrphanPeaks(lf, rtRange, IROAPatternClass.C12_ORPHAN, allowMissingC12, scans, pc, log))&&(!allowMissingC12))
            return null;

        // sort into C12 and C13 sets
        double cutoff = lf.getC12C13border();
        // Points at or below the library border m/z go to the C12 side, higher ones to the C13
        // side.
        for (Map.Entry<MsPoint, Double> entry : pc.getPointRtMap().entrySet()) {
            if (entry.getKey().getMz() <= cutoff) {
                iro.addC12MsPoint(entry.getKey(), entry.getValue());
            }
            else {
                iro.addC13MsPoint(entry.getKey(), entry.getValue());
            }
        }
        // Reintegrated C12 points are discarded when the C12 and C13 monoisotopic traces correlate
        // below peakCorrelationCutoff, which leads to the synthetic C12 points below.
        if (CorrelationUtils.scanCorrelation(iro.getXicForMz(lf.getMassSortedC12PatternShoulder()[0].getMz()),
                                              iro.getXicForMz(lf.getReverseMassSortedC13PatternShoulder()[0].getMz())) < peakCorrelationCutoff)
            iro.getC12points().clear();
        // Same tenfold-decreasing synthetic C12 points as in the first pass, placed on the C13
        // base peak scan.
        if (iro.getC12points().isEmpty()) {
            // create fake C12 peak -- probably not a complete IROA pair
            MsPoint[] c12ShoulderMsPoints = lf.getMassSortedC12PatternShoulder();
            int c13scanNum = iro.getC13basePeak().getScan();
            Double rt = scanRtMap.get(c13scanNum);
            double intensity = 1e-3;
            for (MsPoint ref : c12ShoulderMsPoints) {
                iro.addC12MsPoint(new MsPoint(ref.getMz(), intensity, c13scanNum), rt);
                intensity /= 10;
            }
        }

        iro.finalizePeak();
        iro.setCharge(lf.getCharge());
        // Unlike the first pass, the score is computed here even when the C12 side is synthetic.
        iro.setQualityScore(SpectrumUtils.computeLabelingScore(iro, labelPercentSample, labelPercentControl));
        iro.setPrimaryIdentity(lf.getIdentity());
        if ((iro.getNumberOfCarbons() > 0) && (iro.getNumberOfCarbons() != lf.getNumCarbons())) {
            System.err.println("Carbon # mismatch for " + lf.toString());
            return null;
        } else if (iro.getNumberOfCarbons() == 0) {
            iro.setNumberOfCarbons(lf.getNumCarbons());
        }

        return iro;
    }

    /**
     * Traces one side's pattern isotope by isotope and adds accepted points to pc keyed by RT; for
     * C13 the reverse mass sorted pattern is used. Each isotope's summed intensity and apex height
     * come from extractPeakPoints. Tracing stops at the first isotope with no signal or with a
     * height ratio beyond maxRatioError, and returns false only when that happens at index 0 or 1
     * under the applicable requirement. Otherwise it returns true, even for a C12 side with no
     * signal when allowMissingC12 is set.
     */
    protected boolean collectOrphanPeaks(IROALibraryFeature libFeature, Range rtRange, IROAPatternClass orphanClass, boolean allowMissingC12, Map<Integer, IScan> nearScans, ExtractedIROAPeakChromatogram pc, SearchLogObject log) {
        String monoisotopeTag = "C12";
        String firstShoulderTag = "C12+1";
        MsPoint[] sortedMsPts = libFeature.getMassSortedC12PatternShoulder();
        if (orphanClass.equals(IROAPatternClass.C13_ORPHAN)) {
            sortedMsPts = libFeature.getReverseMassSortedC13PatternShoulder();
            monoisotopeTag = "C12";
            firstShoulderTag = "C13-1";
        }
        Range[] patternRanges = buildPatternRanges(sortedMsPts);
        double[] scanHeights = new double[patternRanges.length];
        double[] scanIntAreas = new double[patternRanges.length];
        Map<Double, MsPoint> peakPoints;
        for (int i = 0; i < patternRanges.length; ++i) {
            peakPoints = extractPeakPoints(patternRanges[i], rtRange, nearScans);
            // scanTotalArea sums the smoothed point intensities over the peak and scanHeights
            // keeps their maximum; both stay 0 for an empty peak.
            double scanTotalArea = peakPoints.values().stream().mapToDouble(ipt -> ipt.getIntensity()).sum();
            scanIntAreas[i] = scanTotalArea;
            scanHeights[i] = 0.0;
            if (scanTotalArea > 0) {
                scanHeights[i] = peakPoints.values().stream().mapToDouble(ipt -> ipt.getIntensity()).max().getAsDouble();
            }
            // The first pattern point must show signal; for the C12 side this is waived when
            // allowMissingC12 is set.
            if ((i==0) && (scanTotalArea==0) && ((orphanClass.equals(IROAPatternClass.C13_ORPHAN)) || ((orphanClass.equals(IROAPatternClass.C12_ORPHAN)) && (!allowMissingC12)))) {
                // couldn't find peak - error
                String errMsg = "Could not find " + monoisotopeTag + " monoisotopic peak at " + ClusterFinderConfiguration.getMzFormat().format(sortedMsPts[0].getMz());
                logFeatureMessage(libFeature, errMsg);
                log.addReintegrationError(errMsg);
                log.setC13ShoulderFound(false);
                return false;
            }
            // An empty second isotope fails under requireTwoC13Isotopes for C13, or for C12 under
            // requireTwoC12Isotopes without allowMissingC12.
            if ((i==1) && (scanTotalArea==0) && ((orphanClass.equals(IROAPatternClass.C13_ORPHAN) && (requireTwoC13Isotopes))
                    || ((orphanClass.equals(IROAPatternClass.C12_ORPHAN)) && (requireTwoC12Isotopes) && (!allowMissingC12)))) {
                // couldn't find second isotopic peak - error
                String errMsg = "Could not find " +firstShoulderTag + " peak at " + ClusterFinderConfiguration.getMzFormat().format(sortedMsPts[1].getMz());
                logFeatureMessage(libFeature, errMsg);
                log.addReintegrationError(errMsg);
                log.setC13ShoulderFound(false);
                return false;
            }
            if (i > 0) {
                // The expected ratio comes from the library pattern intensities and the measured
                // one from apex heights: library 100 and 40 give 0.4, heights 2e5 and 1e5 give
                // 0.5, and |0.4 - 0.5| / 0.4 = 0.25 exceeds a limit of 0.2.
                double observedRatio = sortedMsPts[i].getIntensity()/sortedMsPts[i-1].getIntensity();
                double apexRatio = scanHeights[i]/scanHeights[i-1];
                double ratioError = Math.abs(observedRatio-apexRatio) / observedRatio;
                if (ratioError > maxRatioError) {
                    // A ratio failure at the second isotope is fatal under the same rules as an
                    // empty second isotope; at other isotopes it only ends the tracing, and that
                    // isotope's points are not added.
                    if ((i==1) && ((orphanClass.equals(IROAPatternClass.C13_ORPHAN) && (requireTwoC13Isotopes))
                            || ((orphanClass.equals(IROAPatternClass.C12_ORPHAN)) && (requireTwoC12Isotopes) && (!allowMissingC12)))) {
                        String errMsg = "Error in IROA peak ratio between "
                                + ClusterFinderConfiguration.getMzFormat().format(sortedMsPts[i-1].getMz()) + " and "
                                + ClusterFinderConfiguration.getMzFormat().format(sortedMsPts[i].getMz())
                                + " above set limit of " + ClusterFinderConfiguration.getPpmFormat().format(maxRatioError);
                        logFeatureMessage(libFeature, errMsg);
                        log.addReintegrationError(errMsg);
                        log.setC13ShoulderFound(false);
                        return false;
                    }
                    else break;
                }
            }
            // An isotope with no signal ends the tracing before its points are added, while points
            // from earlier isotopes stay in pc.
            if (scanTotalArea == 0)
                break;
            // pc receives each point under its RT key.
            peakPoints.entrySet().stream().forEach(e -> pc.addMsPoint(e.getValue(), e.getKey()));
        }
        return true;
    }

    /**
     * Builds one chromatographic peak for an m/z window. For each scan in nearScans it sums every
     * intensity above intensityCutoff inside the window, smooths that series over RT when
     * rtSmoother exists, takes bounds from findPeakBounds and keeps the in-bound points lying
     * inside rtRange. Points carry the window's middle m/z and the smoothed value, keyed by RT in
     * ascending order. Zero-intensity points at the neighbouring MS1 scans are then added on both
     * sides.
     */
    protected Map<Double, MsPoint> extractPeakPoints(Range patternRange, Range rtRange, Map<Integer, IScan> nearScans) {
        Map<Double, MsPoint> peakPoints = new TreeMap<>();
        double mz = patternRange.getAverage();
        ArrayList<Integer> scanIds = new ArrayList<>();
        TreeSet<Integer> scanRange = new TreeSet<Integer>();

        ArrayList<Double> rtTime = new ArrayList<>();
        ArrayList<Double> intAreas = new ArrayList<>();
        IScan scanPeakMax = null;
        double intPeakMax = 0.0;

        for (Map.Entry<Integer, IScan> entry : nearScans.entrySet()) {
            IScan mScan = entry.getValue();
            // A scan without a loaded spectrum is fetched once; if fetching fails or still leaves
            // none, the scan is skipped and is absent from every series below.
            if (mScan.getSpectrum() == null) {
                try {
                    mScan.fetchSpectrum();
                } catch (FileParsingException e) {
                    e.printStackTrace();
                }
            }
            if (mScan.getSpectrum() == null)
                continue;
            rtTime.add(mScan.getRt());
            scanIds.add(entry.getKey());
            if (rtRange.contains(mScan.getRt()))
                scanRange.add(entry.getKey());
            double intAreaSum = 0.0;
            // The loop treats the returned pair as inclusive indices of the window; a null result
            // leaves the scan's sum at 0.
            int[] peakBounds = mScan.getSpectrum().findMzIdxs(patternRange.getMin(), patternRange.getMax());
            if (peakBounds != null) {
                for (int i = peakBounds[0]; i <= peakBounds[1]; ++i) {
                    double mzInt = mScan.getSpectrum().getIntensities()[i];
                    if (mzInt > intensityCutoff) {
                        intAreaSum += mzInt;
                    }
                }
            }
            intAreas.add(intAreaSum);
        }
        int[] scanNums = scanIds.stream().mapToInt(i -> i).toArray();
        int[] accScans = scanRange.stream().mapToInt(i -> i).toArray();
        double[] rts = rtTime.stream().mapToDouble(i -> i).toArray();
        double[] intVals = intAreas.stream().mapToDouble(i -> i).toArray();
        // Without a smoother, the raw sums are used through this copy.
        double[] iroaIntVals = Arrays.copyOf(intVals, intVals.length);
        if (rtSmoother != null)
            iroaIntVals = rtSmoother.smooth(rts, intVals);
        
        int[] accBounds = findPeakBounds(iroaIntVals, rts, rtRange);
        for (int i = accBounds[0]; i <= accBounds[1]; ++i) {
            if (rtRange.contains(rts[i])) {
                MsPoint ipt = new MsPoint(mz, iroaIntVals[i], scanNums[i]);
                peakPoints.put(rts[i], ipt);
            }
        }
        if (peakPoints.isEmpty())
            return peakPoints;
        // The first and last points in msPointComparator order anchor the boundary scans, which
        // come from the MS1 scan list of lcmsData rather than from nearScans; a put at an RT
        // already present replaces that point with a zero-intensity one.
        MsPoint[] sortedPoints = peakPoints.values().stream().sorted(msPointComparator).toArray(MsPoint[]::new);

        // add boundary peaks
        IScan boundscan = lcmsData.getScans().getPrevScanAtMsLevel(sortedPoints[0].getScan(), 1);
        if (boundscan != null) {
            double bdInt = 0.0;
            MsPoint boundMz = new MsPoint(mz, bdInt, boundscan.getNum());
            peakPoints.put(boundscan.getRt(), boundMz);
        }

        boundscan = lcmsData.getScans().getNextScanAtMsLevel(sortedPoints[sortedPoints.length-1].getScan(), 1);
        if (boundscan != null) {
            double bdInt = 0.0;
            MsPoint boundMz = new MsPoint(mz, bdInt, boundscan.getNum());
            peakPoints.put(boundscan.getRt(), boundMz);
        }

        return peakPoints;
    }

    /**
     * Picks the apex as the highest positive smoothed value among points inside rtRange, then
     * walks outward to the first value below intensityCutoff on each side, defaulting to index 0
     * and the last index. The bounds are inclusive and keep those below-cutoff points: values [0,
     * 5, 50, 80, 40, 3, 0] with cutoff 10 give apex 3 and bounds {1, 5}. The rightward walk stops
     * short of the last index, which is then the default.
     */
    protected int[] findPeakBounds(double iroaIntVals[], double[] rts, Range rtRange) {
        double peakHeight= 0;
        int peakCenter = -1;
        for (int i=0; i<rts.length; ++i) {
            if (rtRange.contains(rts[i]))
                if (iroaIntVals[i] > peakHeight) {
                    peakHeight = iroaIntVals[i];
                    peakCenter = i;
                }
        }

        // find peak boundaries where the signal drops below the intensity cutoff
        int lowBound = 0;
        for (int i=peakCenter-1; i>=0; --i) {
            if (iroaIntVals[i] < intensityCutoff) {
                lowBound = i;
                break;
            }
        }
        int hiBound = iroaIntVals.length - 1;
        for (int i=peakCenter+1; i<iroaIntVals.length-1; ++i) {
            if (iroaIntVals[i] < intensityCutoff) {
                hiBound = i;
                break;
            }
        }
        return new int[] {lowBound, hiBound};
    }

    /**
     * One ppm window per pattern point, in pattern order, so window i matches pattern index i in
     * collectOrphanPeaks.
     */
    protected Range[] buildPatternRanges(MsPoint[] pattern) {
        Range[] patternRanges = new Range[pattern.length];
        for (int i=0; i<pattern.length; ++i) {
            patternRanges[i] = SpectrumUtils.ppmRange(pattern[i].getMz(), ppmTolerance);
        }
        return patternRanges;
    }

    /**
     * Collects the XICs of the C13 isotopic shoulder peaks that match the C13 monoisotopic XIC
     *
     */
    protected List<Collection<MsPoint>> collectC13Shoulders(IROALibraryFeature f, MsPoint[] c13ShoulderMsPoints, XicDataBundle c13Bundle, SearchLogObject log) {
        List<Collection<MsPoint>> c13msPoints = new ArrayList<>();
        // List index follows pattern index: slot 0 is the monoisotopic trace, and a shoulder is
        // appended only when every earlier one was accepted, because the loop stops at the first
        // rejection.
        c13msPoints.add(c13Bundle.getSmoothXic());
        // The apex RT of the monoisotopic trace is the reference for every shoulder, and one third
        // of the C13 peak width bounds the allowed apex shift, e.g. a 0.6 min peak allows 0.2 min.
        double c13Metric = apexRt(c13Bundle.getSmoothXic());
        Range c13Range = new Range(c13Bundle.getPeakRtRange());
        double rtDiffMetric = c13Range.getSize() / 3.0;
        for (int i = 1; i < c13ShoulderMsPoints.length; ++i) {
            Collection<MsPoint> cloud = extractShoulderXic(c13ShoulderMsPoints[i], c13Bundle.getPeakRtRange(), c13Bundle.getXicExtractionRtRange());
            if (cloud.size() >= 2) {
                // Correlation is always taken against the monoisotopic trace, while the intensity
                // ratio compares the shoulder's maximum with the previous accepted trace's
                // maximum: library 100 and 60 expect 0.6, and maxima of 5e5 then 3e5 measure 0.6,
                // an error of 0.
                double metricCorr = CorrelationUtils.scanCorrelation(c13Bundle.getSmoothXic(), cloud);
                double extIntensity = cloud.stream().mapToDouble(volume -> volume.getIntensity()).max().getAsDouble();
                double baseIntensity = c13msPoints.get(i-1).stream().mapToDouble(volume -> volume.getIntensity()).max().getAsDouble();
                double expectedRatio = c13ShoulderMsPoints[i].getIntensity() / c13ShoulderMsPoints[i-1].getIntensity();
                double ratioError = Math.abs(expectedRatio - extIntensity / baseIntensity) / expectedRatio;
                double rtApexDiff = Math.abs(c13Metric - apexRt(cloud));
                // decrease expected correlation values for high-m/z isotope
                double adjCorrelationCutoff = peakCorrelationCutoff - 0.5*(i-1);
                // All three tests must pass; with peakCorrelationCutoff 0.8 the isotopes at i = 1,
                // 2 and 3 need correlations of 0.8, 0.3 and -0.2.
                if ((metricCorr >= adjCorrelationCutoff)&&(rtApexDiff < rtDiffMetric)&&(ratioError < maxRatioError)) {
                    c13msPoints.add(smoothPoints(cloud));
                    log.setC13ShoulderFound(true);
                }
                else {
                    // A failed first shoulder under requireTwoC13Isotopes logs each failed test
                    // and returns null, which callers treat as an aborted entry; any other
                    // rejection just ends the list.
                    if ((i==1) && (requireTwoC13Isotopes)) {
                        String errMsg = "";
                        if (metricCorr < adjCorrelationCutoff) {
                            errMsg += "\nXIC correlation betwen C13 and C13-1 peaks " + ClusterFinderConfiguration.getMzFormat().format(c13ShoulderMsPoints[0].getMz()) + " and "
                                    + ClusterFinderConfiguration.getMzFormat().format(c13ShoulderMsPoints[1].getMz()) + " = "
                                    + correlationFormat.format(metricCorr) + " (below adjusted value " + correlationFormat.format(adjCorrelationCutoff) + ") in RT range "
                                    + ClusterFinderConfiguration.getRtFormat().format(c13Range.getMin()) + " ~ " + ClusterFinderConfiguration.getRtFormat().format(c13Range.getMax());
                            log.addSearchError(errMsg);
                        }
                        if (ratioError >= maxRatioError) {
                            errMsg += "C12 and C12+1 peaks " + ClusterFinderConfiguration.getMzFormat().format(c13ShoulderMsPoints[0].getMz()) + " and "
                                    + ClusterFinderConfiguration.getMzFormat().format(c13ShoulderMsPoints[1].getMz()) + " have wrong area ratio "
                                    + " in RT range "
                                    + ClusterFinderConfiguration.getRtFormat().format(c13Range.getMin()) + " ~ " + ClusterFinderConfiguration.getRtFormat().format(c13Range.getMax());
                            log.addSearchError(errMsg);
                        }
                        if (rtApexDiff >= rtDiffMetric) {
                            errMsg += "Apexes of C12 and C12+1 peaks " + ClusterFinderConfiguration.getMzFormat().format(c13ShoulderMsPoints[0].getMz()) + " and "
                                    + ClusterFinderConfiguration.getMzFormat().format(c13ShoulderMsPoints[1].getMz()) + " differ by "
                                    + " " + ClusterFinderConfiguration.getRtFormat().format(rtApexDiff) + " min";
                            log.addSearchError(errMsg);
                        }
                        logFeatureMessage(f, errMsg + "\nTarget \"" + f.getName() + "\" search aborted");
                        return null;
                    }
                    else break;
                }
            } else {
                // A shoulder trace with fewer than two points is handled the same way: null for a
                // required first shoulder, otherwise the end of the list.
                if ((i==1) && (requireTwoC13Isotopes)) {
                    String errMsg = "Smoothed isotopic peak has less than 2 points for C13-1 peak "
                            + ClusterFinderConfiguration.getMzFormat().format(c13ShoulderMsPoints[i].getMz()) + " Target search aborted";
                    logFeatureMessage(f, errMsg);
                    log.addSearchError(errMsg);
                    return null;
                }
                else break;
            }
        }
        return c13msPoints;
    }

    /**
     * Collects the XICs of the C12 isotopic shoulder peaks that match the C12 monoisotopic XIC
     *
     */
    protected List<Collection<MsPoint>> collectC12Shoulders(IROALibraryFeature f, MsPoint[] ShoulderMsPoints, XicDataBundle c12Bundle, Range acceptedRtRange, SearchLogObject log) {
        List<Collection<MsPoint>> c12msPoints = new ArrayList<>();
        c12msPoints.add(c12Bundle.getSmoothXic());
        double c12Metric = apexRt(c12Bundle.getSmoothXic());
        acceptedRtRange.extendRange(c12Bundle.getPeakRtRange());
        double rtDiffMetric = acceptedRtRange.getSize() / 3.0;
        for (int i = 1; i < ShoulderMsPoints.length; ++i) {
            Collection<MsPoint> cloud = extractShoulderXic(ShoulderMsPoints[i], c12Bundle.getPeakRtRange(), c12Bundle.getXicExtractionRtRange());
            if (cloud.size() >= 2) {
                double metricCorr = CorrelationUtils.scanCorrelation(c12Bundle.getSmoothXic(), cloud);
                double extIntensity = cloud.stream().mapToDouble(volume -> volume.getIntensity()).max().getAsDouble();
                double baseIntensity = c12msPoints.get(i-1).stream().mapToDouble(volume -> volume.getIntensity()).max().getAsDouble();
                double expectedRatio = ShoulderMsPoints[i].getIntensity() / ShoulderMsPoints[i-1].getIntensity();
                double ratioError = Math.abs(expectedRatio - extIntensity / baseIntensity) / expectedRatio;
                double rtApexDiff = Math.abs(c12Metric - apexRt(cloud));
                // decrease expected correlation values for high-m/z isotope
                double adjCorrelationCutoff = peakCorrelationCutoff - 0.5*(i-1);
                if ((metricCorr >= adjCorrelationCutoff)&&(rtApexDiff < rtDiffMetric)&&(ratioError < maxRatioError)) {
                    c12msPoints.add(smoothPoints(cloud));
                    log.setC12ShoulderFound(true);
                }
                else {
                    // Messages are written only when the first shoulder is required; the loop ends
                    // on any rejection either way.
                    if ((i==1) && (requireTwoC12Isotopes)) {
                        String errMsg = "";
                        if (metricCorr < adjCorrelationCutoff) {
                            errMsg = "XIC correlation betwen C12 and C12+1 peaks " + ClusterFinderConfiguration.getMzFormat().format(ShoulderMsPoints[0].getMz()) + " and "
                                    + ClusterFinderConfiguration.getMzFormat().format(ShoulderMsPoints[1].getMz()) + " = "
                                    + correlationFormat.format(metricCorr) + " (below adjusted value " + correlationFormat.format(adjCorrelationCutoff) + ") in RT range "
                                    + ClusterFinderConfiguration.getRtFormat().format(c12Bundle.getPeakRtRange().getMin()) + " ~ " + ClusterFinderConfiguration.getRtFormat().format(c12Bundle.getPeakRtRange().getMax());
                            log.addSearchError(errMsg);
                        }
                        if (ratioError >= maxRatioError) {
                            errMsg = "C12 and C12+1 peaks " + ClusterFinderConfiguration.getMzFormat().format(ShoulderMsPoints[0].getMz()) + " and "
                                    + ClusterFinderConfiguration.getMzFormat().format(ShoulderMsPoints[1].getMz()) + " have wrong area ratio "
                                    + " in RT range "
                                    + ClusterFinderConfiguration.getRtFormat().format(c12Bundle.getPeakRtRange().getMin()) + " ~ " + ClusterFinderConfiguration.getRtFormat().format(c12Bundle.getPeakRtRange().getMax());
                            log.addSearchError(errMsg);
                        }
                        if (rtApexDiff >= rtDiffMetric) {
                            errMsg = "Apexes of C12 and C12+1 peaks " + ClusterFinderConfiguration.getMzFormat().format(ShoulderMsPoints[0].getMz()) + " and "
                                    + ClusterFinderConfiguration.getMzFormat().format(ShoulderMsPoints[1].getMz()) + " differ by "
                                    + " " + ClusterFinderConfiguration.getRtFormat().format(rtApexDiff) + " min";
                            log.addSearchError(errMsg);
                        }
                        logFeatureMessage(f, errMsg + " Target search aborted");
                    }
                    break;
                }
            } else {
                if ((i==1) && (requireTwoC12Isotopes)) {
                    String errMsg = "Smoothed isotopic peak has less than 2 points for C12+1 peak "
                            + ClusterFinderConfiguration.getMzFormat().format(ShoulderMsPoints[i].getMz()) + " Target search aborted";
                    logFeatureMessage(f, errMsg);
                    log.addSearchError(errMsg);
                }
                break;
            }
        }
        return c12msPoints;
    }

    /**
     * Returns library RT ± rtTolerance when the preferences window is forced; otherwise it prefers
     * the entry's own RT range when that range is present and has nonzero size. Either choice
     * passes through clipToRtWindow and may become null. Example: RT 5.0 with tolerance 0.3 gives
     * [4.7, 5.3].
     */
    protected Range getSearchRange(IROALibraryFeature f) {
        Range searchRangeInitial = new Range(f.getRt()-rtTolerance, f.getRt()+rtTolerance); // library RT +/- tolerance
        if (useRtWindowFromPreferences)
            return clipToRtWindow(searchRangeInitial);

        Range searchRange = null;
        if ((f.getRtRange() != null) && (f.getRtRange().getSize() != 0))
            searchRange = f.getRtRange(); // RT range of the library entry
        else
            searchRange = searchRangeInitial;
        if (searchRange == null) {
            searchRange = searchRangeInitial;
        }
        return clipToRtWindow(searchRange);
    }

    /**
     * Intersects with the preferences window only when limitRtRange is set and rtRange exists;
     * otherwise the argument is returned unchanged. [4.7, 5.3] in a window [5.0, 10.0] gives [5.0,
     * 5.3]; in [6.0, 10.0] the minimum 6.0 is not below the maximum 5.3, so null is returned.
     */
    protected Range clipToRtWindow(Range searchRangeInitial) {
        if ((limitRtRange) && (rtRange != null)) {
            // clip by RT window from preferences
            double minRange = 0;
            double maxRange = Double.MAX_VALUE;
            if (searchRangeInitial.getMin() < rtRange.getMin())
                minRange = rtRange.getMin();
            else
                minRange = searchRangeInitial.getMin();
            if (searchRangeInitial.getMax() > rtRange.getMax())
                maxRange = rtRange.getMax();
            else
                maxRange = searchRangeInitial.getMax();
            if (minRange < maxRange)
                searchRangeInitial = new Range(minRange, maxRange);
            else
                searchRangeInitial = null;
        }
        return searchRangeInitial;
    }

    /**
     * Builds an RT and intensity trace for one m/z at one MS level: row 0 holds scan RTs and row 1
     * the matching intensities, with equal lengths. Per scan the intensity is 0 when no peak lies
     * within err ppm, the single peak's value, or the maximum over the matched indices inclusive.
     * Scans whose spectrum cannot be loaded are left out of both rows, and a canceled task gets an
     * array with no rows.
     */
    public double[][] getXicTrace(double mz, double err, int msLevel, Range targetRtRange) {
        if (isCanceled())
            return new double[][]{};

        Max max = new Max();
        ArrayList<Double> rts = new ArrayList<>();
        ArrayList<Double> intensities = new ArrayList<>();
        // consider only MS level = specified level
        for (Map.Entry<Integer, IScan> entry : lcmsData.getScans().getScansByRtSpanAtMsLevel(targetRtRange.getMin(), targetRtRange.getMax(), msLevel).entrySet()) {
            IScan mScan = entry.getValue();
            if (mScan.getSpectrum() == null) {
                try {
                    mScan.fetchSpectrum();
                } catch (FileParsingException e) {
                    e.printStackTrace();
                }
            }
            if (mScan.getSpectrum() == null)
                continue;
            ISpectrum spectrum = mScan.getSpectrum();
            rts.add(mScan.getRt());
            int[] peakBounds = spectrum.findMzIdxsWithinPpm(mz, err);
            if (peakBounds == null)
                intensities.add(0.0);
            else if (peakBounds[0]==peakBounds[1])
                intensities.add(spectrum.getIntensities()[peakBounds[0]]);
            else
                intensities.add(max.evaluate(Arrays.copyOfRange(spectrum.getIntensities(), peakBounds[0], peakBounds[1] + 1)));
        }
        return new double[][] { rts.stream().mapToDouble(i -> i).toArray(), intensities.stream().mapToDouble(i -> i).toArray() };
    }

    @Override
    public Task createCopy() {
        // The copy gets the same file, parameters and current library list, already RT-filtered
        // when limitRtRange was set, and starts with empty results and errors.
        return new IroaTargetedSearch(dataFile, parameterSet, libraryFeatures);
    }

    /**
     * The map itself is returned rather than a copy, and it is filled while run proceeds.
     */
    public Map<IROALibraryFeature, IROAFeature> getResults() {
        return results;
    }

    /**
     * The map itself is returned; each entry's list grows as checks fail.
     */
    public Map<IROALibraryFeature, Collection<String>> getFeatureErrors() {
        return featureErrors;
    }

    /**
     * Null until run has started, then the list of the latest run.
     */
    public Collection<SearchLogObject> getSearchLogs() {
        return searchLogs;
    }
}
