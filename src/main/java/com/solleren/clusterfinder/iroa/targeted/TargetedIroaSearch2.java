/*
 * Searches one data file for a library of IROA targets, each carrying a C12 and a C13 isotope
 * pattern, and keeps one matched IROAFeature per target. run loads the file and its scans, then
 * sends each library feature through searchFeatureByXicBundle on a parallel stream. That method
 * extracts the C13 monoisotopic XIC and its shoulders, then the C12 XIC, checks their correlation,
 * scores the feature, and can rebuild it from raw scans via buildOrphanFeature, reintegratePattern
 * and extractPeakPoints. Worker threads share foundFeatures, featureMessages and searchLogs, held
 * in concurrent or synchronized collections, and found features are reported after all workers
 * finish. searchFeatureByC13Shoulders is a variant that centres its window on one C13 scan.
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.rank.Max;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;

/**
 * Uses state from AbstractSearchTask such as msData, rtByScan, ppmTolerance, intensityThreshold,
 * peakCorrelationCutoff, smoother and the optional rtRange limit; run calls loadFile and loadScans
 * before any search method, so the search methods expect that state to be loaded.
 */
public class TargetedIroaSearch2 extends AbstractSearchTask {

    /**
     * Expected 13C incorporation percentages for sample and control; both are passed only to
     * SpectrumUtils.computeLabelingScore.
     */
    protected double labelPercentSample;
    protected double labelPercentControl;
    /**
     * When true, a target needs the first C12 shoulder (C12+1) besides the C12 monoisotopic peak;
     * a missing or mismatched C12+1 then aborts the target unless allowMissingC12Side is set.
     */
    protected boolean requireC12Isotopes;
    /**
     * Same rule for the C13 side: without a matching C13-1 shoulder the target is dropped.
     */
    protected boolean requireC13Isotopes;
    /**
     * Half-width of the search window around a library RT; getSearchRange builds library RT ±
     * rtTolerance.
     */
    protected double rtTolerance;
    /**
     * Allowed relative deviation between observed and library intensity ratios of consecutive
     * isotopes, stored as a fraction: a parameter value of 20 becomes 0.2.
     */
    protected double maxRatioError;
    protected Collection<IROALibraryFeature> libraryFeatures;
    /**
     * One entry per library feature with an accepted match; written from parallel workers, so it
     * is a ConcurrentHashMap, and a later put for the same key replaces the earlier value.
     */
    protected Map<IROALibraryFeature, IROAFeature> foundFeatures;
    protected static final CurveSmoother smoothingFilter = new CurveSmoother(3);
    /**
     * Per-target diagnostic messages, kept apart from searchLogs; only some failure paths write
     * here.
     */
    protected Map<IROALibraryFeature, Collection<String>> featureMessages;
    /**
     * Created in run, so it is null until run starts.
     */
    protected Collection<SearchLogObject> searchLogs;
    /**
     * Stays false when the parameter set has no such entry; when true, a target is kept with
     * placeholder C12 points if its C12 side is missing or uncorrelated.
     */
    protected boolean allowMissingC12Side;
    /**
     * When true, getSearchRange ignores any RT range stored on the library feature and uses only
     * the tolerance window.
     */
    protected boolean useRtWindowFromPreferences;
    /**
     * When true, each accepted feature is replaced by the one rebuilt in buildOrphanFeature.
     */
    protected boolean includeReintegration;

    /**
     * Reads the search parameters by their display names and casts each to its parameter type;
     * only the two require flags and allowMissingC12Side are looked up with a null check, the
     * others are read directly.
     */
    public TargetedIroaSearch2(DataFile file, ParameterSet pset,
                               Collection<IROALibraryFeature> iroaLibrary) {
        super(file, pset);
        taskName = dataFile.getFileName() + "Running targeted IROA search";
        // progressTotal counts the unfiltered library here; run resets it to the filtered size.
        progressTotal = iroaLibrary.size();
        progressDone = 0;
        libraryFeatures = iroaLibrary;
        // useRtRange and rtRange are read after super(file, pset) has run; features whose library
        // RT lies outside rtRange are dropped before any search.
        if (useRtRange) {
            libraryFeatures = libraryFeatures.stream().filter(feature -> rtRange.contains(feature.getRt()))
                    .collect(Collectors.toList());
        }

        this.labelPercentControl = ((DoubleParameter) pset.getParameter(
                "% [13C] incorporation in control")).getDoubleValue();
        this.labelPercentSample = ((DoubleParameter) pset.getParameter(
                "% [13C] incorporation in sample")).getDoubleValue();
        // Defaults to true unless the parameter set carries the entry.
        this.requireC12Isotopes = true;
        if (pset.getParameter("Require at least two C12 isotopes")
                != null) {
            this.requireC12Isotopes = ((BooleanParameter) pset.getParameter(
                    "Require at least two C12 isotopes")).getBooleanValue();
        }
        this.requireC13Isotopes = true;
        if (pset.getParameter("Require at least two C13 isotopes")
                != null) {
            this.requireC13Isotopes = ((BooleanParameter) pset.getParameter(
                    "Require at least two C13 isotopes")).getBooleanValue();
        }
        this.rtTolerance = ((DoubleParameter) pset.getParameter(
                "RT tolerance for target search, min")).getDoubleValue();

        this.useRtWindowFromPreferences = ((BooleanParameter) pset.getParameter(
                "Use only RT window from preferences")).getBooleanValue();

        this.includeReintegration = ((BooleanParameter) pset.getParameter(
                "Include peak reintegration step"))
                .getBooleanValue();

        // percent as integer
        this.maxRatioError = ((IntegerParameter) pset.getParameter(
                "Max error in relative IROA isotopes intensity, %")).getIntegerValue() / 100d;
        if (pset.getParameter("Allow missing C12 side") != null) {
            this.allowMissingC12Side = ((BooleanParameter) pset.getParameter(
                    "Allow missing C12 side")).getBooleanValue();
        }
        // Concurrent maps because searchFeatureByXicBundle runs for many features at once on a
        // parallel stream.
        this.foundFeatures = new ConcurrentHashMap<>();
        this.featureMessages = new ConcurrentHashMap<>();
    }

    /**
     * computeIfAbsent on the ConcurrentHashMap creates a feature's message list at most once, and
     * the synchronized wrapper serializes appends from different worker threads.
     */
    protected void addFeatureMessage(IROALibraryFeature lf, String msg) {
        Collection<String> messages = featureMessages.computeIfAbsent(lf,
                (l) -> Collections.synchronizedList(new ArrayList<>()));
        messages.add(msg);
    }

    @Override
    public void run() {

        setState(TaskState.PROCESSING);
        try {
            // Initialize objects and variables
            loadFile(dataFile);
            if (isCancelled()) {
                msData.releaseMemory();
                return;
            }
            // averageScanInterval is read only after loadScans has run.
            loadScans();
            if (isCancelled()) {
                return;
            }
            rtWindowFactor = 1.5d;
            // windowSize = ceil(rtTolerance / averageScanInterval × 1.5); for example a 0.5 min
            // tolerance and a 0.05 min scan interval give ceil(10 × 1.5) = 15 scans.
            windowSize = (int) Math.ceil((rtTolerance / averageScanInterval) * rtWindowFactor);
            progressTotal = libraryFeatures.size();
            progressDone = 0;
            // Recreated on each run, so a re-run discards earlier logs.
            searchLogs = Collections.synchronizedList(new ArrayList<>());
            // Now processing starts
            libraryFeatures.parallelStream().forEach(f -> {
                if (this.isCancelled()) {
                    return;
                }
                try {
                    searchFeatureByXicBundle(f, allowMissingC12Side);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synchronized (this) {
                    progressDone++;
                }
            });

            // Features are reported only when the file has data, the task was not cancelled and at
            // least one target matched.
            if (hasData() && !this.isCancelled()) {
                if (!foundFeatures.isEmpty()) {
                    reportFeatures(foundFeatures.values());
                }
            }

            msData.releaseMemory();
            taskName = dataFile.getFileName() + " - Finished targeted search";
            setState(TaskState.FINISHED);
        } catch (Exception e) {
            setState(TaskState.ERROR);
            error = new TaskError("Targeted search failed!", e, null);
            return;
        }
        setState(TaskState.FINISHED);

    }

    /**
     * Builds the XIC for one m/z inside an RT range: extracts points within ppmTolerance, smooths
     * intensities against RT, picks and bounds a peak, and packages raw points, smoothed peak
     * points, the peak RT range and the full extraction range. Returns null on cancellation,
     * missing scans, fewer than two points, no detected peak or unusable peak bounds.
     */
    protected XicDataBundle extractXicBundle(MsPoint seedPoint, Range range) {
        Range peakRtRange;
        if (isCancelled()) {
            msData.releaseMemory();
            return null;
        }
        if (msData == null || msData.getScans() == null) {
            return null;
        }
        XicDataBundle xicBundle = null;
        // Ordered by scanMzComparator, so points that compare equal collapse into one.
        Set<MsPoint> xicRawPoints = new TreeSet<>(this.scanMzComparator);
        Collection<MsPoint> points = extractMzPoints(seedPoint.getMz(), range, ppmTolerance);
        if (points.size() >= 2) {
            // reset Xic
            MsPoint[] msPointArray = points.toArray(new MsPoint[points.size()]);
            double[] rts = new double[msPointArray.length];
            for (int i = 0; i < msPointArray.length; ++i) {
                try {
                    // A scan with no RT entry makes the unboxing throw; the exception is printed
                    // and that rts slot keeps its default 0.
                    rts[i] = rtByScan.get(msPointArray[i].getScan());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The intensity, scan and m/z arrays are built by iterating the same points
            // collection, so index i refers to the same point in every array.
            double[] rawIntensities = points.stream().mapToDouble(m -> m.getIntensity()).toArray();
            double[] intensities = smoother.smooth(rts, rawIntensities);
            int[] scans = points.stream().mapToInt(m -> m.getScan()).toArray();
            double[] masses = points.stream().mapToDouble(m -> m.getMz()).toArray();
            Map<Integer, ?> peakIndices = PeakDetector.findPeaks(intensities, peakThreshold);
            if (peakIndices.isEmpty()) {
                return null;
            }
            // The first key in the map's iteration order is the peak; if it sits on the first or
            // last point of the trace and another peak exists, the second key is used, e.g. keys
            // {0, 7} on a 12-point trace select index 7.
            Integer[] peakIndexes = peakIndices.keySet().toArray(new Integer[peakIndices.size()]);
            int peakIndex = peakIndexes[0];
            if (peakIndexes[0] == 0 || peakIndexes[0] == (scans.length - 1)) {
                if (peakIndexes.length > 1) {
                    peakIndex = peakIndexes[1];
                }
            }
            // Only a two-element result (left and right index) is used; any other length leaves
            // xicBundle null, so null is returned.
            int[] peakRtIdx = findPeakIndices(intensities, peakIndex);
            if (peakRtIdx.length == 2) {
                // The peak range spans the RTs at the two bound indexes, while the extraction
                // range spans the whole trace from first to last RT; shoulder and C12 extractions
                // later reuse both.
                peakRtRange = new Range(rts[peakRtIdx[0]], rts[peakRtIdx[1]]);
                // xic
                Range xicExtractionRange = new Range(rts[0], rts[rts.length - 1]);
                // Raw points kept for the bundle need a positive scan number, an RT entry and an
                // RT inside the peak range.
                Set<MsPoint> scanPoints = points.stream().filter(m -> m.getScan() > 0)
                        .filter(m -> rtByScan.get(m.getScan()) != null)
                        .filter(m -> peakRtRange.contains(rtByScan.get(m.getScan())))
                        .collect(Collectors.toSet());
                // find peak range
                Map<Integer, Double> scanRtMap = new TreeMap<>();
                // scanRtMap records every scan of the trace, while xicRawPoints gets only
                // peak-range points, built from smoothed rather than raw intensities.
                for (int i = 0; i < rts.length; ++i) {
                    scanRtMap.put(scans[i], rts[i]);
                    if (peakRtRange.contains(rts[i])) {
                        xicRawPoints.add(new MsPoint(masses[i], intensities[i], scans[i]));
                    }
                }
                // The peak points are smoothed again through smoothPoints, and their scans' RTs
                // are written into scanRtMap as well.
                Collection<MsPoint> smoothXic = smoothPoints(xicRawPoints);
                for (MsPoint m : smoothXic) {
                    scanRtMap.put(m.getScan(), rtByScan.get(m.getScan()));
                }
                xicBundle = new XicDataBundle(seedPoint.getMz(), scanPoints, smoothXic, peakRtRange,
                        xicExtractionRange);
                xicBundle.setScanRtMap(scanRtMap);
            }
        }
        return xicBundle;
    }

    /**
     * Estimates a peak window from the trace; returns null when peakIndex is the first or last
     * index or the trace has fewer than five points.
     */
    protected Range findPeakRange(double[] intensities, double[] rts, int peakIndex) {
        if (peakIndex == 0 || peakIndex == (intensities.length - 1)) {
            return null;
        }
        if (intensities.length < 5) {
            return null;
        }
        // got peak index
        // compute FWHM from raw intensities
        double maxRaw = -1;
        // The half-maximum comes from the highest value anywhere in the trace, not from the value
        // at peakIndex.
        for (int i = 0; (i < intensities.length); i++) {
            if (intensities[i] > maxRaw) {
                maxRaw = intensities[i];
            }
        }
        double halfMax = maxRaw / 2;
        // rt at half maximum on each side of the peak, defaulting to the ends of the trace
        double rtRight = rts[rts.length - 1];
        double rtLeft = rts[0];
        // Each side walks outward from the peak to the first point at or below half maximum and
        // takes that point's RT without interpolation; when none is found the trace end stays.
        for (int i = peakIndex + 1; (i < intensities.length); ++i) {
            if (intensities[i] <= halfMax) {
                rtRight = rts[i];
                break;
            }
        }
        for (int i = peakIndex - 1; (i >= 0); --i) {
            if (intensities[i] <= halfMax) {
                rtLeft = rts[i];
                break;
            }
        }
        // Dividing the full width at half maximum by 2.35482, the FWHM-to-standard-deviation ratio
        // of a Gaussian, gives a sigma estimate, and the window is peak RT ± 3 sigma. Example:
        // half-maximum RTs 1.0 and 1.4 give 0.4 / 2.35482 ≈ 0.170, so a peak at 1.2 yields about
        // 0.69 ~ 1.71.
        double widthHalfMax = (rtRight - rtLeft) / 2.35482d;
        Double peakRt = rts[peakIndex];
        return new Range(peakRt - widthHalfMax * 3, peakRt + widthHalfMax * 3);
    }

    /**
     * Checks that both shoulder arrays exist and are non-empty and that getSearchRange yields a
     * non-empty window; failures go to the search log, not to featureMessages, and all checks run
     * before the combined result returns. Callers index element 0 of both arrays only after this
     * passes.
     */
    protected boolean checkFeaturePrerequisites(IROALibraryFeature libFeature, SearchLogObject searchLog) {
        boolean result = true;
        MsPoint[] massSortedC12PatternShoulder = libFeature.getMassSortedC12PatternShoulder();
        MsPoint[] reverseMassSortedC13PatternShoulder = libFeature.getReverseMassSortedC13PatternShoulder();
        if (massSortedC12PatternShoulder == null || reverseMassSortedC13PatternShoulder == null) {
            searchLog.addSearchError(
                    "Something wrong, no peaks in pattern to look for in "
                            + libFeature.getName());
            result = false;
        } else if (massSortedC12PatternShoulder.length == 0 || reverseMassSortedC13PatternShoulder.length == 0) {
            searchLog.addSearchError(
                    "Something wrong, no peaks in pattern to look for in "
                            + libFeature.getName());
            result = false;
        }
        Range bookedRtRange = getSearchRange(libFeature);
        if (bookedRtRange == null || bookedRtRange.getSize() == 0) {
            searchLog.addSearchError("Target peak " + libFeature.getName()
                    + " has no RT specified or is out of limited RT range");
            result = false;
        }
        return result;
    }

    /**
     * Looks up a scan holding the C13 monoisotopic m/z within the window; a result of 0 or less,
     * or a scan absent from rtByScan, yields null, and only the first case also goes to the search
     * log.
     */
    protected Integer findC13MonoScan(IROALibraryFeature libFeature, MsPoint c13Point,
                                      Range bookedRange, SearchLogObject searchLog) {
        Integer monoScanNumber = findScanAtMz(c13Point.getMz(), bookedRange);
        Integer result = monoScanNumber;
        if (monoScanNumber <= 0) {
            final String err = "Couldn't find any data for C13 monoisotopic peak "
                    + ClusterFinderConfiguration.getMzFormat().format(c13Point.getMz()) + " in " + dataFile.getFileName()
                    + " in RT range " + ClusterFinderConfiguration.getRtFormat().format(bookedRange.getMin()) + " ~ "
                    + ClusterFinderConfiguration.getRtFormat().format(bookedRange.getMax());
            addFeatureMessage(libFeature, err);
            searchLog.addSearchError(err);
            result = null;
        } else if (!rtByScan.containsKey(monoScanNumber)) {
            addFeatureMessage(libFeature, "Scan " + monoScanNumber + " not in RT map");
            result = null;
        }
        return result;
    }

    /**
     * Centres a window of the booked range's width on the scan's RT and intersects it with the
     * booked range. Example: booked 5.0 ~ 6.0 and scan RT 5.8 give 5.3 ~ 6.3, overlapping to 5.3 ~
     * 6.0; a null overlap falls back to the booked range.
     */
    protected Range getScanRtRange(Integer monoScanNumber, Range bookedRange) {
        double scanRt = rtByScan.get(monoScanNumber);
        Range scanRange = new Range(scanRt - bookedRange.getSize() / 2, scanRt + bookedRange.getSize() / 2);
        Range xicRtRange = bookedRange.getOverlap(scanRange);
        if (xicRtRange == null) {
            xicRtRange = bookedRange;
        }
        return xicRtRange;
    }

    /**
     * Rejects the C13 XIC when it is null, has fewer than two smoothed points or its highest
     * intensity is below intensityThreshold; all three cases share the "less than 2 data points"
     * wording.
     */
    protected boolean checkC13XicQuality(IROALibraryFeature libFeature, XicDataBundle c13MonoisotopeXic, Range xicRtRange,
                                         SearchLogObject searchLog) {
        boolean result = true;
        // skip XIC with less than 2 points
        if (c13MonoisotopeXic == null || c13MonoisotopeXic.getSmoothXic().size() < 2
                || c13MonoisotopeXic.getmaxIntensity() < this.intensityThreshold) {
            String err = "";
            if (c13MonoisotopeXic != null) {
                err = "XIC for C13 monoisotopic peak "
                        + ClusterFinderConfiguration.getMzFormat().format(c13MonoisotopeXic.getReferenceMz())
                        + " has less than 2 data points in adjusted RT range "
                        + ClusterFinderConfiguration.getRtFormat().format(xicRtRange.getMin()) + " ~ "
                        + ClusterFinderConfiguration.getRtFormat().format(xicRtRange.getMax())
                        + " Target search aborted";
            } else {
                // With no bundle, the m/z in the message comes from the library pattern, whose
                // element 0 exists because checkFeaturePrerequisites passed.
                err = "XIC for C13 monoisotopic peak " + ClusterFinderConfiguration.getMzFormat()
                        .format(libFeature.getReverseMassSortedC13PatternShoulder()[0].getMz())
                        + " has less than 2 data points in adjusted RT range "
                        + ClusterFinderConfiguration.getRtFormat().format(xicRtRange.getMin()) + " ~ "
                        + ClusterFinderConfiguration.getRtFormat().format(xicRtRange.getMax())
                        + " Target search aborted";
            }
            addFeatureMessage(libFeature, err);
            searchLog.addSearchError(err);
            result = false;
        }
        return result;
    }

    /**
     * Fails when the C12 XIC is missing, short or below intensityThreshold, or when the scan
     * correlation of both smoothed XICs inside their peak ranges falls below
     * peakCorrelationCutoff; xicRtRange only feeds the message text.
     */
    protected boolean checkC12C13Correlation(IROALibraryFeature libFeature, XicDataBundle c12MonoisotopeXic,
                                             XicDataBundle c13MonoisotopeXic, Range xicRtRange,
                                             SearchLogObject searchLog) {
        boolean result = true;
        if (c12MonoisotopeXic == null || c12MonoisotopeXic.getSmoothXic().size() < 2
                || c12MonoisotopeXic.getmaxIntensity() < this.intensityThreshold) {
            // This failure marks the C12 shoulder as not found but adds no search error, unlike
            // the correlation failure below.
            final String err = "Didn't find C12 IROA monoisotopic peak"
                    + " Target search aborted";
            addFeatureMessage(libFeature, err);
            searchLog.setC12ShoulderFound(false);
            result = false;
        } else {
            double xicCorrelation = CorrelationUtils.scanCorrelation(c12MonoisotopeXic.getSmoothXicWithinPeakRange(),
                    c13MonoisotopeXic.getSmoothXicWithinPeakRange());
            if (xicCorrelation < this.peakCorrelationCutoff) {
                String err = "XIC correlation betwen C12 and C13 monoisotopic peaks "
                        + ClusterFinderConfiguration.getMzFormat().format(c12MonoisotopeXic.getReferenceMz()) + " and "
                        + ClusterFinderConfiguration.getMzFormat().format(c13MonoisotopeXic.getReferenceMz()) + " = "
                        + correlationFormat.format(xicCorrelation) + " (below "
                        + correlationFormat.format(this.peakCorrelationCutoff) + ") in adjusted RT range "
                        + ClusterFinderConfiguration.getRtFormat().format(xicRtRange.getMin()) + " ~ "
                        + ClusterFinderConfiguration.getRtFormat().format(xicRtRange.getMax())
                        + " Target search aborted";
                addFeatureMessage(libFeature, err);
                searchLog.addSearchError(err);
                result = false;
            }
        }
        return result;
    }

    /**
     * Variant search that first finds one scan carrying the C13 monoisotopic m/z and centres the
     * XIC window on it; later steps match searchFeatureByXicBundle, except that the C12 XIC comes
     * from extractXic and collected points are added without an RT filter.
     */
    protected void searchFeatureByC13Shoulders(IROALibraryFeature libFeature, boolean allowMissingC12Side) {
        if (this.isCancelled()) {
            return;
        }
        SearchLogObject searchLog = new SearchLogObject(libFeature, dataFile);
        searchLogs.add(searchLog);
        boolean result = checkFeaturePrerequisites(libFeature, searchLog);
        if (!result) {
            return;
        }
        MsPoint[] massSortedC12PatternShoulder = libFeature.getMassSortedC12PatternShoulder();
        MsPoint[] reverseMassSortedC13PatternShoulder = libFeature.getReverseMassSortedC13PatternShoulder();
        Range bookedRtRange = getSearchRange(libFeature);
        if (bookedRtRange == null) {
            return;
        }
        Integer monoScanNumber = findC13MonoScan(libFeature, reverseMassSortedC13PatternShoulder[0],
                bookedRtRange, searchLog);
        if (monoScanNumber == null) {
            return;
        }
        // Every C12 and C13 pattern point returned by the library feature gets the C13
        // monoisotopic scan number before extraction.
        for (MsPoint m : massSortedC12PatternShoulder) {
            m.setScan(monoScanNumber);
        }
        for (MsPoint m : reverseMassSortedC13PatternShoulder) {
            m.setScan(monoScanNumber);
        }
        // extract XICs
        Range xicRtRange = getScanRtRange(monoScanNumber, bookedRtRange);
        // extract C13 monoisotope XIC
        XicDataBundle c13MonoisotopeXic = extractXicBundle(reverseMassSortedC13PatternShoulder[0],
                xicRtRange);
        // The C13 XIC above was extracted over getScanRtRange's window, which is at most as wide
        // as the booked range and clipped to it.
        result = checkC13XicQuality(libFeature, c13MonoisotopeXic, xicRtRange, searchLog);
        if (!result) {
            return;
        }
        List<Collection<MsPoint>> c13PeakCroup = collectC13Shoulders(libFeature, reverseMassSortedC13PatternShoulder,
                c13MonoisotopeXic, searchLog);
        // The C13 group must hold the monoisotopic XIC plus at least one shoulder, unless C13
        // isotopes are not required, in which case the monoisotopic XIC alone is enough.
        if (c13PeakCroup != null && (c13PeakCroup.size() >= 2 || !this.requireC13Isotopes)) {
            IROAFeature iroaFeature = new IROAFeature(dataFile, c13MonoisotopeXic.getPeakRtRange());
            iroaFeature.setCharge(libFeature.getCharge());
            List<Collection<MsPoint>> c12PeakCroup = new ArrayList<>();
            // extract C12 monoisotope XIC
            XicDataBundle c12MonoisotopeXic = extractXic(massSortedC12PatternShoulder[0], monoScanNumber, xicRtRange);
            boolean correlationOk = checkC12C13Correlation(libFeature, c12MonoisotopeXic, c13MonoisotopeXic,
                    xicRtRange, searchLog);
            // A failed C12 check ends the search unless allowMissingC12Side is set; then
            // c12PeakCroup stays empty and placeholder C12 points are used.
            if (!correlationOk) {
                if (!allowMissingC12Side) {
                    return;
                }
            }
            if (correlationOk) {
                c12PeakCroup = collectC12Shoulders(libFeature, massSortedC12PatternShoulder, c12MonoisotopeXic,
                        c13MonoisotopeXic.getPeakRtRange(), searchLog);
                // skip if no C12 shoulders
                if (c12PeakCroup == null || c12PeakCroup.size() < 2) {
                    // Fewer than two C12 groups abort only when C12 isotopes are required and a
                    // missing C12 side is not allowed; otherwise the feature goes on with the
                    // groups found.
                    if (this.requireC12Isotopes) {
                        if (!allowMissingC12Side) {
                            String err2 = "Didn't find second C12 isotope peak"
                                    + " Target search aborted";
                            addFeatureMessage(libFeature, err2);
                            searchLog.setC12ShoulderFound(false);
                            return;
                        }
                    }
                }
            }
            double score = 0d;
            c13PeakCroup.stream().flatMap(c -> c.stream()).forEach(p -> {
                iroaFeature.addC13MsPoint(p, rtByScan.get(p.getScan()));
            });
            // Placeholder C12 points sit on the C13 base peak's scan with intensities 0.001,
            // 0.0001, 0.00001 and so on, one per C12 pattern point; the score then stays 0.
            if (c12PeakCroup == null || c12PeakCroup.isEmpty()) {
                // add dummy peaks
                int scan = iroaFeature.getC13basePeak().getScan();
                Double rt = rtByScan.get(scan);
                double intensity = 0.001d;
                for (MsPoint p : massSortedC12PatternShoulder) {
                    MsPoint p1 = new MsPoint(p.getMz(), intensity, scan);
                    intensity /= 10d;
                    iroaFeature.addC12MsPoint(p1, rt);
                }
                iroaFeature.finalizePeak();
            } else {
                c12PeakCroup.stream().flatMap(c -> c.stream()).forEach(p -> {
                    iroaFeature.addC12MsPoint(p, rtByScan.get(p.getScan()));
                });
                iroaFeature.finalizePeak();
                // The labeling score is computed only when real C12 points were added.
                score = SpectrumUtils.computeLabelingScore(iroaFeature, labelPercentSample, labelPercentControl);
            }
            iroaFeature.setCharge(libFeature.getCharge());
            iroaFeature.setQualityScore(score);
            iroaFeature.setPrimaryIdentity(libFeature.getIdentity());
            // A nonzero carbon count derived from the points must equal the library's count, or
            // the target is dropped with a console message; a zero count is replaced by the
            // library's value.
            if (iroaFeature.getNumberOfCarbons() > 0 && iroaFeature.getNumberOfCarbons() != libFeature.getNumCarbons()) {
                System.err.println("Carbon # mismatch for " + libFeature.toString());
                return;
            } else if (iroaFeature.getNumberOfCarbons() == 0) {
                iroaFeature.setNumberOfCarbons(libFeature.getNumCarbons());
            }
            // With reintegration on, the stored feature is the one rebuilt by buildOrphanFeature.
            // Nothing is stored if that returns null.
            if (this.includeReintegration) {
                IROAFeature orphanPeak = buildOrphanFeature(iroaFeature, libFeature, allowMissingC12Side, searchLog);
                if (orphanPeak != null) {
                    foundFeatures.put(libFeature, orphanPeak);
                }
            } else {
                foundFeatures.put(libFeature, iroaFeature);
            }
        } else {
            String err2 = "Didn't find second C13 isotope peak"
                    + " Target search aborted";
            addFeatureMessage(libFeature, err2);
            searchLog.setC13ShoulderFound(false);
        }
    }

    /**
     * Main per-feature search used by run. The C13 monoisotopic XIC is extracted over the whole
     * search window and its shoulders are collected; then the C12 monoisotopic XIC is extracted
     * over the C13 extraction range and correlated with it before the feature is assembled.
     */
    protected void searchFeatureByXicBundle(IROALibraryFeature libFeature, boolean allowMissingC12Side) {
        if (this.isCancelled()) {
            return;
        }
        SearchLogObject searchLog = new SearchLogObject(libFeature, dataFile);
        searchLogs.add(searchLog);
        boolean result = checkFeaturePrerequisites(libFeature, searchLog);
        if (!result) {
            return;
        }
        MsPoint[] reverseMassSortedC13PatternShoulder = libFeature.getReverseMassSortedC13PatternShoulder();
        Range bookedRtRange = getSearchRange(libFeature);
        if (bookedRtRange == null) {
            return;
        }
        // extract C13 monoisotope XIC
        XicDataBundle c13MonoisotopeXic = extractXicBundle(reverseMassSortedC13PatternShoulder[0],
                bookedRtRange);
        // Messages here use the unmodified search range, not a scan-centred window.
        final Range xicRtRange = bookedRtRange;
        result = checkC13XicQuality(libFeature, c13MonoisotopeXic, xicRtRange, searchLog);
        if (!result) {
            return;
        }
        List<Collection<MsPoint>> c13PeakCroup = collectC13Shoulders(libFeature, reverseMassSortedC13PatternShoulder,
                c13MonoisotopeXic, searchLog);
        if (c13PeakCroup != null && (c13PeakCroup.size() >= 2 || !this.requireC13Isotopes)) {
            IROAFeature iroaFeature = new IROAFeature(dataFile, c13MonoisotopeXic.getPeakRtRange());
            iroaFeature.setCharge(libFeature.getCharge());
            // extendRange is applied to this range below with the C12 peak range, and it then
            // filters both point groups: points whose scan has no RT, or whose RT lies outside it,
            // are left out.
            Range peakRtRange = c13MonoisotopeXic.getPeakRtRange();
            MsPoint[] massSortedC12PatternShoulder = libFeature.getMassSortedC12PatternShoulder();
            List<Collection<MsPoint>> c12PeakCroup = new ArrayList<>();
            // extract C12 monoisotope XIC
            XicDataBundle c12MonoisotopeXic = extractXicBundle(massSortedC12PatternShoulder[0],
                    c13MonoisotopeXic.getXicExtractionRtRange());
            // The C12 XIC covers the same extraction range as the C13 XIC; the C13 peak range
            // passed here only feeds messages.
            boolean correlationOk = checkC12C13Correlation(libFeature, c12MonoisotopeXic, c13MonoisotopeXic,
                    c13MonoisotopeXic.getPeakRtRange(), searchLog);
            if (!correlationOk) {
                if (!allowMissingC12Side) {
                    return;
                }
            }
            if (correlationOk) {
                // Reached only when the correlation check passed, so c12MonoisotopeXic is
                // non-null.
                peakRtRange.extendRange(c12MonoisotopeXic.getPeakRtRange());
                // collectC12Shoulders receives the C13 bundle's peak range object and calls
                // extendRange on it as well.
                c12PeakCroup = collectC12Shoulders(libFeature, massSortedC12PatternShoulder, c12MonoisotopeXic,
                        c13MonoisotopeXic.getPeakRtRange(), searchLog);
                // skip if no C12 shoulders
                if (c12PeakCroup == null || c12PeakCroup.size() < 2) {
                    // Same abort rule as in searchFeatureByC13Shoulders: only required C12
                    // isotopes without allowMissingC12Side end the search.
                    if (this.requireC12Isotopes) {
                        if (!allowMissingC12Side) {
                            String err2 = "Didn't find second C12 isotope peak"
                                    + " Target search aborted";
                            addFeatureMessage(libFeature, err2);
                            searchLog.setC12ShoulderFound(false);
                            return;
                        }
                    }
                }
            }
            double score = 0d;
            c13PeakCroup.stream().flatMap(c -> c.stream()).filter(m -> Objects.nonNull(rtByScan.get(m.getScan())))
                    .filter(m -> peakRtRange.contains(rtByScan.get(m.getScan()))).forEach(p -> {
                iroaFeature.addC13MsPoint(p, rtByScan.get(p.getScan()));
            });
            // Placeholder C12 points as in searchFeatureByC13Shoulders: intensities fall tenfold
            // from 0.001 and the score stays 0.
            if (c12PeakCroup == null || c12PeakCroup.isEmpty()) {
                // add dummy peaks
                int scan = iroaFeature.getC13basePeak().getScan();
                Double rt = rtByScan.get(scan);
                double intensity = 0.001d;
                for (MsPoint p : massSortedC12PatternShoulder) {
                    MsPoint p1 = new MsPoint(p.getMz(), intensity, scan);
                    intensity /= 10d;
                    iroaFeature.addC12MsPoint(p1, rt);
                }
                iroaFeature.finalizePeak();
            } else {
                c12PeakCroup.stream().flatMap(c -> c.stream()).filter(m -> Objects.nonNull(rtByScan.get(m.getScan())))
                        .filter(m -> peakRtRange.contains(rtByScan.get(m.getScan()))).forEach(p -> {
                    iroaFeature.addC12MsPoint(p, rtByScan.get(p.getScan()));
                });
                iroaFeature.finalizePeak();
                score = SpectrumUtils.computeLabelingScore(iroaFeature, labelPercentSample, labelPercentControl);
            }
            iroaFeature.setCharge(libFeature.getCharge());
            iroaFeature.setQualityScore(score);
            iroaFeature.setPrimaryIdentity(libFeature.getIdentity());
            if (iroaFeature.getNumberOfCarbons() > 0 && iroaFeature.getNumberOfCarbons() != libFeature.getNumCarbons()) {
                System.err.println("Carbon # mismatch for " + libFeature.toString());
                return;
            } else if (iroaFeature.getNumberOfCarbons() == 0) {
                iroaFeature.setNumberOfCarbons(libFeature.getNumCarbons());
            }
            if (this.includeReintegration) {
                IROAFeature orphanPeak = buildOrphanFeature(iroaFeature, libFeature, allowMissingC12Side, searchLog);
                if (orphanPeak != null) {
                    foundFeatures.put(libFeature, orphanPeak);
                }
            } else {
                foundFeatures.put(libFeature, iroaFeature);
            }
        } else {
            String err2 = "Didn't find second C13 isotope peak"
                    + " Target search aborted";
            addFeatureMessage(libFeature, err2);
            searchLog.setC13ShoulderFound(false);
        }
    }

    /**
     * Rebuilds a feature from raw scans around an accepted peak: both patterns are reintegrated
     * into a fresh chromatogram, points are split into C12 and C13 by the library border m/z, the
     * C12 side is checked by correlation, and score, identity and carbons are set. Returns null
     * when C13 reintegration fails, when C12 reintegration fails without allowMissingC12Side, or
     * on a carbon mismatch.
     */
    protected IROAFeature buildOrphanFeature(IROAFeature peak, IROALibraryFeature libFeature, boolean allowMissingC12Side, SearchLogObject searchLog) {
        IROAFeature orphanPeak = new IROAFeature(dataFile, peak.getRt());
        ExtractedIROAPeakChromatogram chromatogram = new ExtractedIROAPeakChromatogram(orphanPeak);
        Range rtWindow = peak.getRtRange();
        double size = rtWindow.getSize();
        // The scan pool widens the peak window by its own width on each side, e.g. 5.0 ~ 5.4
        // becomes 4.6 ~ 5.8, so peak bounds found in extractPeakPoints can reach past the window.
        Range extendedRtWindow = new Range(rtWindow.getMin() - size, rtWindow.getMax() + size);
        // Only scans with the task's scan polarity and an RT inside the widened window are kept;
        // the TreeMap orders them by scan number.
        Map<Integer, IScan> residentScans = msRun.getNum2scan().entrySet().stream()
                .filter(e -> e.getValue().getPolarity().equals(scanPolarity))
                .filter(e -> extendedRtWindow.contains(e.getValue().getRt()))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        Map<Integer, IScan> sortedScans = new TreeMap<>(residentScans);
        // C13 runs first and must succeed; reintegration uses the unwidened rtWindow as its booked
        // range.
        boolean reIntc13 = reintegratePattern(libFeature, rtWindow, IROAPatternClass.C13_ORPHAN,
                allowMissingC12Side, sortedScans, chromatogram, searchLog);
        if (!reIntc13) {
            return null;
        }
        boolean reIntc12 = reintegratePattern(libFeature, rtWindow, IROAPatternClass.C12_ORPHAN,
                allowMissingC12Side, sortedScans, chromatogram, searchLog);
        if (!reIntc12) {
            if (!allowMissingC12Side) {
                return null;
            }
        }
        // pattern reintegrated
        double c12C13border = libFeature.getC12C13border();
        // Points at or below the library's C12/C13 border m/z count as C12, all others as C13.
        for (Map.Entry<MsPoint, Double> entry : chromatogram.getPointRtMap().entrySet()) {
            if (entry.getKey().getMz() <= c12C13border) {
                orphanPeak.addC12MsPoint(entry.getKey(), entry.getValue());
            } else {
                orphanPeak.addC13MsPoint(entry.getKey(), entry.getValue());
            }
        }
        // When the C12 and C13 monoisotopic XICs correlate below peakCorrelationCutoff, the C12
        // points are discarded and replaced by placeholders below.
        double correlation = CorrelationUtils.scanCorrelation(orphanPeak.getXicForMz(
                libFeature.getMassSortedC12PatternShoulder()[0].getMz()),
                orphanPeak.getXicForMz(libFeature.getReverseMassSortedC13PatternShoulder()[0].getMz()));
        if (correlation < this.peakCorrelationCutoff) {
            orphanPeak.getC12points().clear();
        }
        if (orphanPeak.getC12points().isEmpty()) {
            // add dummy c12
            MsPoint[] mzArray = libFeature.getMassSortedC12PatternShoulder();
            int scan = orphanPeak.getC13basePeak().getScan();
            Double rt = rtByScan.get(scan);
            double intensity = 0.001d;
            for (MsPoint p : mzArray) {
                MsPoint p1 = new MsPoint(p.getMz(), intensity, scan);
                intensity /= 10d;
                orphanPeak.addC12MsPoint(p1, rt);
            }
        }
        orphanPeak.finalizePeak();
        orphanPeak.setCharge(libFeature.getCharge());
        // Unlike the search methods, the score is computed here even when placeholder C12 points
        // are present.
        orphanPeak.setQualityScore(SpectrumUtils.computeLabelingScore(orphanPeak, labelPercentSample, labelPercentControl));
        orphanPeak.setPrimaryIdentity(libFeature.getIdentity());
        if (orphanPeak.getNumberOfCarbons() > 0
                && orphanPeak.getNumberOfCarbons() != libFeature.getNumCarbons()) {
            System.err.println("Carbon # mismatch for " + libFeature.toString());
            return null;
        } else if (orphanPeak.getNumberOfCarbons() == 0) {
            orphanPeak.setNumberOfCarbons(libFeature.getNumCarbons());
        }
        return orphanPeak;
    }

    /**
     * Integrates one pattern point by point over the booked range and adds accepted points to the
     * chromatogram. Returns false only when the monoisotopic peak or first shoulder is absent or
     * out of ratio under the active requirements; any other ratio mismatch ends integration with
     * true, leaving that point and the rest out.
     */
    protected boolean reintegratePattern(IROALibraryFeature libFeature, Range bookedRtRange, IROAPatternClass patternShoulderClass, boolean allowMissingC12Side, Map<Integer, IScan> residentScans, ExtractedIROAPeakChromatogram chromatogram, SearchLogObject searchLog) {
        MsPoint[] searchPattern = libFeature.getMassSortedC12PatternShoulder();
        String patternName = "C12";
        String firstShoulderName = "C12+1";
        // The C13 pattern is walked from high to low m/z starting at the C13 monoisotopic peak,
        // the C12 pattern from low to high.
        if (patternShoulderClass.equals(IROAPatternClass.C13_ORPHAN)) {
            searchPattern = libFeature.getReverseMassSortedC13PatternShoulder();
            patternName = "C13";
            firstShoulderName = "C13-1";
        }
        Range[] searchRange = computePpmRanges(searchPattern);
        double[] shoulerMaxIntensity = new double[searchPattern.length];
        double[] shoulerSumIntensity = new double[searchPattern.length];
        // shoulerMaxIntensity keeps each extracted point's maximum so index i can be compared with
        // i − 1.
        for (int i = 0; i < searchRange.length; ++i) {
            Map<Double, MsPoint> xic = extractPeakPoints(searchRange[i], bookedRtRange, residentScans);
            double sum = xic.values().stream().mapToDouble(p -> p.getIntensity()).sum();
            shoulerSumIntensity[i] = sum;
            double maxAtPeak = 0d;
            if (sum > 0) {
                maxAtPeak = xic.values().stream().mapToDouble(p -> p.getIntensity()).max().getAsDouble();
            }
            shoulerMaxIntensity[i] = maxAtPeak;
            if (i == 0) {
                // A missing monoisotopic peak always fails for C13, and for C12 only when a
                // missing C12 side is not allowed.
                if (sum == 0
                        && ((patternShoulderClass.equals(IROAPatternClass.C13_ORPHAN))
                        || (patternShoulderClass.equals(IROAPatternClass.C12_ORPHAN)) && !allowMissingC12Side)) {
                    String err = "Could not find " + patternName + " monoisotopic peak"
                            + " at " + ClusterFinderConfiguration.getMzFormat().format(searchPattern[0].getMz());
                    addFeatureMessage(libFeature, err);
                    searchLog.addReintegrationError(err);
                    searchLog.setC13ShoulderFound(false);
                    return false;
                }
            }
            if (i == 1) {
                if (sum == 0 && ((patternShoulderClass.equals(IROAPatternClass.C13_ORPHAN) && this.requireC13Isotopes)
                        || (patternShoulderClass.equals(IROAPatternClass.C12_ORPHAN) && this.requireC12Isotopes
                        && !allowMissingC12Side))) {
                    String err = "Could not find " + firstShoulderName + " peak" + " at "
                            + ClusterFinderConfiguration.getMzFormat().format(searchPattern[1].getMz());
                    addFeatureMessage(libFeature, err);
                    searchLog.addReintegrationError(err);
                    searchLog.setC13ShoulderFound(false);
                    return false;
                }
            }
            if (i > 0) {
                // Observed and expected ratios of consecutive maxima are compared relatively.
                // Example: library intensities 100 and 50 give 0.5, observed maxima 1000 and 400
                // give 0.4, so the error is |0.5 − 0.4| / 0.5 = 0.2, which passes a maxRatioError
                // of 0.2 because only a strictly larger error fails.
                double patternRatio = searchPattern[i].getIntensity() / searchPattern[i - 1].getIntensity();
                double ratioError = Math
                        .abs(patternRatio - shoulerMaxIntensity[i] / shoulerMaxIntensity[i - 1]) / patternRatio;
                if (ratioError > this.maxRatioError) {
                    if (i == 1
                            && ((patternShoulderClass.equals(IROAPatternClass.C13_ORPHAN) && this.requireC13Isotopes)
                            || (patternShoulderClass.equals(IROAPatternClass.C12_ORPHAN)
                            && this.requireC12Isotopes && !allowMissingC12Side))) {
                        String err = "Error in IROA peak ratio between "
                                + ClusterFinderConfiguration.getMzFormat().format(searchPattern[i - 1].getMz()) + " and "
                                + ClusterFinderConfiguration.getMzFormat().format(searchPattern[i].getMz())
                                + " above set limit of " + ClusterFinderConfiguration.getPpmFormat().format(this.maxRatioError);
                        addFeatureMessage(libFeature, err);
                        searchLog.addReintegrationError(err);
                        searchLog.setC13ShoulderFound(false);
                        return false;
                    }
                    // report estimated pattern as valid
                    return true;
                }
            }
            // A point with no signal stops the walk; it and all later points stay out of the
            // chromatogram while the method still returns true.
            if ((sum == 0)) {
                // skip further
                break;
            }
            // add peak points to chromatogram
            xic.entrySet().stream().forEach(e -> chromatogram.addMsPoint(e.getValue(), e.getKey()));
        }
        return true;
    }

    /**
     * Sums each scan's intensities above intensityThreshold inside mzRange into a trace, smooths
     * it, bounds the peak around the highest point in the booked range, and returns the peak's
     * in-range points keyed by RT plus zero-intensity points at the MS1 scans just before and
     * after the bounds.
     */
    protected Map<Double, MsPoint> extractPeakPoints(Range mzRange, Range bookedRtRange,
                                                     Map<Integer, IScan> residentScans) {
        Map<Double, MsPoint> result = new TreeMap<>();
        // Every returned point carries the centre of the m/z range rather than an observed m/z.
        double mz = mzRange.getAverage();
        List<Integer> scanNumbers = new ArrayList<>();
        Set<Integer> scansInPeakRange = new TreeSet<>();
        List<Double> rts = new ArrayList<>();
        List<Double> intensities = new ArrayList<>();
        Double intensity = null;
        Double rt = null;
        // Scans are visited in the map's order, which is scan number order for the TreeMap that
        // buildOrphanFeature passes.
        for (Map.Entry<Integer, IScan> imap : residentScans.entrySet()) {
            IScan scan = imap.getValue();
            try {
                loadSpectrum(scan);
            } catch (FileParsingException e) {
                e.printStackTrace();
            }
            // A scan whose spectrum is still null after loading is skipped entirely, so the RT,
            // scan and intensity lists stay aligned.
            if (scan.getSpectrum() == null) {
                continue;
            }
            rt = scan.getRt();
            rts.add(scan.getRt());
            scanNumbers.add(imap.getKey());
            if (bookedRtRange.contains(rt)) {
                scansInPeakRange.add(imap.getKey());
            }
            intensity = 0d;
            int[] peakBounds = scan.getSpectrum().findMzIdxs(mzRange.getMin(), mzRange.getMax());
            if (peakBounds != null) {
                // The loop treats both bounds as inclusive; points at or below intensityThreshold
                // add nothing, so a scan without qualifying points contributes 0.
                for (int i = peakBounds[0]; i <= peakBounds[1]; ++i) {
                    double inty = scan.getSpectrum().getIntensities()[i];
                    if (inty > this.intensityThreshold) {
                        intensity += inty;
                    }
                }
            }
            intensities.add(intensity);
        }
        int[] scanList = scanNumbers.stream().mapToInt(Integer::intValue).toArray();
        scansInPeakRange.stream().mapToInt(Integer::intValue).toArray();
        double[] rtArray = rts.stream().mapToDouble(Double::doubleValue).toArray();
        double[] rawIntensities = intensities.stream().mapToDouble(Double::doubleValue).toArray();
        // Without a smoother the raw sums are used as they are.
        double[] smoothedIntensities = Arrays.copyOf(rawIntensities, rawIntensities.length);
        if (smoother != null) {
            smoothedIntensities = smoother.smooth(rtArray, rawIntensities);
        }
        int[] peak = findPeakIndexBounds(smoothedIntensities, rtArray, bookedRtRange);

        // Bounds may extend beyond the booked range, but only points whose RT lies inside it are
        // kept.
        for (int i = peak[0]; i <= peak[1]; ++i) {
            if (bookedRtRange.contains(rtArray[i])) {
                MsPoint p1 = new MsPoint(mz, smoothedIntensities[i], scanList[i]);
                result.put(rtArray[i], p1);
            }
        }

        // add end zeros
        IScan scan = null;
        // The zero points sit on the neighbouring MS1 scans, which can lie outside the resident
        // scans, and close the chromatogram at zero on both sides.
        scan = msData.getScans().getPrevScanAtMsLevel(scanList[peak[0]], 1);
        if (scan != null) {
            MsPoint p1 = new MsPoint(mz, 0, scan.getNum());
            result.put(scan.getRt(), p1);
        }
        scan = msData.getScans().getNextScanAtMsLevel(scanList[peak[1]], 1);
        if (scan != null) {
            MsPoint p1 = new MsPoint(mz, 0, scan.getNum());
            result.put(scan.getRt(), p1);
        }

        return result;
    }

    /**
     * Takes the apex as the highest positive intensity among points inside the booked range, then
     * walks outward to the first point below intensityThreshold on each side; that low point is
     * the inclusive bound. Example: intensities 0, 5, 20, 50, 30, 4, 0, all in range, with
     * threshold 10 give apex 3 and bounds [1, 5].
     */
    protected int[] findPeakIndexBounds(double[] intensities, double[] rts, Range bookedRange) {
        double peakInty = 0d;
        int peakIdx = -1;
        for (int i = 0; i < rts.length; ++i) {
            if (!bookedRange.contains(rts[i])) {
                continue;
            }
            if (intensities[i] > peakInty) {
                peakInty = intensities[i];
                peakIdx = i;
            }
        }
        int leftBound = 0;
        // With no low point on the left, the bound stays 0.
        for (int i = peakIdx - 1; i >= 0; --i) {
            if (intensities[i] < this.intensityThreshold) {
                leftBound = i;
                break;
            }
        }
        int rightBound = intensities.length - 1;
        // The right walk stops before the last index, so the bound is the last index when no
        // earlier low point exists. If no in-range point is positive, peakIdx stays −1, the left
        // bound is 0 and the right walk starts at index 0.
        for (int i = peakIdx + 1; i < intensities.length - 1; ++i) {
            if (intensities[i] < this.intensityThreshold) {
                rightBound = i;
                break;
            }
        }
        return new int[]{leftBound, rightBound};
    }

    /**
     * One m/z window per pattern point, each as wide as SpectrumUtils.ppmRange makes it for
     * ppmTolerance.
     */
    protected Range[] computePpmRanges(MsPoint[] patterPoints) {
        Range[] result = new Range[patterPoints.length];
        for (int i = 0; i < patterPoints.length; ++i) {
            result[i] = SpectrumUtils.ppmRange(patterPoints[i].getMz(), this.ppmTolerance);
        }
        return result;
    }

    /**
     * Starts the C13 group with the monoisotopic smoothed XIC and adds each further C13 pattern
     * point while its XIC has at least two points, correlates with the monoisotopic XIC, has a
     * close centroid RT and keeps the library intensity ratio to the previous group. A failing
     * first shoulder under the C13 requirement returns null; any other failure ends the walk and
     * returns the groups collected.
     */
    protected List<Collection<MsPoint>> collectC13Shoulders(IROALibraryFeature libFeature,
                                                            MsPoint[] reverseMassSortedC13PatternShoulder, XicDataBundle c13MonoisotopeXic,
                                                            SearchLogObject searchLog) {
        List<Collection<MsPoint>> c13PeakCroup = new ArrayList<>();
        c13PeakCroup.add(c13MonoisotopeXic.getSmoothXic());
        double A0centroidRt = centroidRt(c13MonoisotopeXic.getSmoothXic());
        Range rtRange = new Range(c13MonoisotopeXic.getPeakRtRange());
        // Centroid RTs must differ by less than a third of the C13 peak width, e.g. 0.2 min for a
        // peak range of 5.0 ~ 5.6.
        double rtDiffThreshold = rtRange.getSize() / 3d;
        for (int idx = 1; idx < reverseMassSortedC13PatternShoulder.length; ++idx) {
            Collection<MsPoint> c13Shoulder = extractIsotopePoints(reverseMassSortedC13PatternShoulder[idx],
                    c13MonoisotopeXic.getPeakRtRange(), c13MonoisotopeXic.getXicExtractionRtRange());
            if (c13Shoulder.size() < 2) {
                if (idx == 1 && this.requireC13Isotopes) {
                    final String err2 = "Smoothed isotopic peak has less than 2 points for C13-1 peak "
                            + ClusterFinderConfiguration.getMzFormat()
                            .format(reverseMassSortedC13PatternShoulder[idx].getMz()) + " Target search aborted";
                    addFeatureMessage(libFeature, err2);
                    searchLog.addSearchError(err2);
                    return null;
                } else {
                    break;
                }
            }
            double shoulderXicCorrr = CorrelationUtils.scanCorrelation(c13MonoisotopeXic.getSmoothXicWithinPeakRange(),
                    c13Shoulder);
            double c13Inty = c13Shoulder.stream().mapToDouble(p -> p.getIntensity()).max()
                    .getAsDouble();
            double prevC13Inty = c13PeakCroup.get(idx - 1).stream().mapToDouble(p -> p.getIntensity()).max()
                    .getAsDouble();
            double patternRatio = reverseMassSortedC13PatternShoulder[idx].getIntensity()
                    / reverseMassSortedC13PatternShoulder[idx - 1].getIntensity();
            // Compares the shoulder's maximum with the previous group's maximum; for idx above 1
            // the previous group is a smoothed shoulder. Example: pattern 100 then 80 gives 0.8,
            // observed 1.0e6 then 7.0e5 gives 0.7, error 0.125.
            double ratioError = Math.abs(patternRatio - c13Inty / prevC13Inty) / patternRatio;
            double rtDiff = Math.abs(A0centroidRt - centroidRt(c13Shoulder));
            // The cutoff drops by 0.5 per step after the first shoulder: with
            // peakCorrelationCutoff 0.8 the shoulders need 0.8, 0.3, −0.2 and so on.
            double adaptiveCorrCutoff = this.peakCorrelationCutoff - 0.5d * (idx - 1);
            if (!(shoulderXicCorrr >= adaptiveCorrCutoff && rtDiff < rtDiffThreshold && ratioError < this.maxRatioError)) {
                // Only the first shoulder under the C13 requirement produces messages; otherwise a
                // failure simply ends the walk.
                if (idx != 1 || !this.requireC13Isotopes) {
                    break;
                }
                // Each failing check appends its text to err2 and logs it, and the final text with
                // the abort note goes to featureMessages.
                String err2 = "";
                if (shoulderXicCorrr < adaptiveCorrCutoff) {
                    err2 += "\nXIC correlation betwen C13 and C13-1 peaks "
                            + ClusterFinderConfiguration.getMzFormat().format(reverseMassSortedC13PatternShoulder[0].getMz()) + " and "
                            + ClusterFinderConfiguration.getMzFormat().format(reverseMassSortedC13PatternShoulder[1].getMz()) + " = "
                            + correlationFormat.format(shoulderXicCorrr) + " (below adjusted value "
                            + correlationFormat.format(adaptiveCorrCutoff) + ") in RT range "
                            + ClusterFinderConfiguration.getRtFormat().format(rtRange.getMin()) + " ~ "
                            + ClusterFinderConfiguration.getRtFormat().format(rtRange.getMax());
                    searchLog.addSearchError(err2);
                }
                if (ratioError >= this.maxRatioError) {
                    err2 += "C13 and C13-1 peaks "
                            + ClusterFinderConfiguration.getMzFormat().format(reverseMassSortedC13PatternShoulder[0].getMz())
                            + " and " + ClusterFinderConfiguration.getMzFormat()
                            .format(reverseMassSortedC13PatternShoulder[1].getMz())
                            + " have wrong area ratio "
                            + " in RT range " + ClusterFinderConfiguration.getRtFormat().format(rtRange.getMin()) + " ~ "
                            + ClusterFinderConfiguration.getRtFormat().format(rtRange.getMax());
                    searchLog.addSearchError(err2);
                }
                if (rtDiff >= rtDiffThreshold) {
                    err2 += "Apexes of C13 and C13-1 peaks "
                            + ClusterFinderConfiguration.getMzFormat().format(reverseMassSortedC13PatternShoulder[0].getMz())
                            + " and " + ClusterFinderConfiguration.getMzFormat()
                            .format(reverseMassSortedC13PatternShoulder[1].getMz())
                            + " differ by "
                            + " " + ClusterFinderConfiguration.getRtFormat().format(rtDiff) + " min";
                    searchLog.addSearchError(err2);
                }
                err2 += "\nTarget \"" + libFeature.getName() + "\"" + " search aborted";
                addFeatureMessage(libFeature, err2);
                return null;
            }
            // Accepted shoulders are stored smoothed, and the next ratio check reads its previous
            // maximum from them.
            c13PeakCroup.add(smoothPoints(c13Shoulder));
            searchLog.setC13ShoulderFound(true);
        }
        return c13PeakCroup;
    }

    /**
     * Collects C12 shoulders the same way but never returns null: any failure, including a short
     * first shoulder under the requirement, logs messages and ends the walk, so callers detect a
     * missing C12+1 by a group size below 2.
     */
    protected List<Collection<MsPoint>> collectC12Shoulders(IROALibraryFeature libFeature,
                                                            MsPoint[] massSortedC12PatternShoulder, XicDataBundle c12MonoisotopeXic, Range bookedRtRange,
                                                            SearchLogObject searchLog) {
        List<Collection<MsPoint>> c12PeakCroup = new ArrayList<>();
        c12PeakCroup.add(c12MonoisotopeXic.getSmoothXic());
        double A0centroidRt = centroidRt(c12MonoisotopeXic.getSmoothXic());
        // the given range is widened in place by the C12 peak range
        Range searchRange = bookedRtRange;
        searchRange.extendRange(c12MonoisotopeXic.getPeakRtRange());
        // The centroid limit is a third of the widened range's width.
        double rtDiffThreshold = searchRange.getSize() / 3d;
        for (int idx = 1; idx < massSortedC12PatternShoulder.length; ++idx) {
            Collection<MsPoint> c12Shoulder = extractIsotopePoints(massSortedC12PatternShoulder[idx],
                    c12MonoisotopeXic.getPeakRtRange(), c12MonoisotopeXic.getXicExtractionRtRange());
            if (c12Shoulder.size() < 2) {
                if (idx == 1 && this.requireC12Isotopes) {
                    final String err2 = "Smoothed isotopic peak has less than 2 points for C12+1 peak "
                            + ClusterFinderConfiguration.getMzFormat().format(massSortedC12PatternShoulder[idx].getMz())
                            + " Target search aborted";
                    addFeatureMessage(libFeature, err2);
                    searchLog.addSearchError(err2);
                }
                break;
            }
            // Correlation here uses the whole smoothed monoisotopic XIC, not only its part inside
            // the peak range as on the C13 side.
            double shoulderXicCorrr = CorrelationUtils.scanCorrelation(c12MonoisotopeXic.getSmoothXic(), c12Shoulder);
            double c12Inty = c12Shoulder.stream().mapToDouble(p -> p.getIntensity()).max()
                    .getAsDouble();
            double prevC12Inty = c12PeakCroup.get(idx - 1).stream().mapToDouble(p -> p.getIntensity()).max()
                    .getAsDouble();
            double patternRatio = massSortedC12PatternShoulder[idx].getIntensity()
                    / massSortedC12PatternShoulder[idx - 1].getIntensity();
            double ratioError = Math.abs(patternRatio - c12Inty / prevC12Inty) / patternRatio;
            double rtDiff = Math.abs(A0centroidRt - centroidRt(c12Shoulder));
            double adaptiveCorrCutoff = this.peakCorrelationCutoff - 0.5d * (idx - 1);
            if (!(shoulderXicCorrr >= adaptiveCorrCutoff && rtDiff < rtDiffThreshold && ratioError < this.maxRatioError)) {
                if (idx != 1 || !this.requireC12Isotopes) {
                    break;
                }
                // Each failing check overwrites err2, so featureMessages gets only the last
                // failure's text while every text is logged separately.
                String err2 = "";
                if (shoulderXicCorrr < adaptiveCorrCutoff) {
                    err2 = "XIC correlation betwen C12 and C12+1 peaks "
                            + ClusterFinderConfiguration.getMzFormat().format(massSortedC12PatternShoulder[0].getMz()) + " and "
                            + ClusterFinderConfiguration.getMzFormat().format(massSortedC12PatternShoulder[1].getMz()) + " = "
                            + correlationFormat.format(shoulderXicCorrr) + " (below adjusted value "
                            + correlationFormat.format(adaptiveCorrCutoff) + ") in RT range "
                            + ClusterFinderConfiguration.getRtFormat().format(c12MonoisotopeXic.getPeakRtRange().getMin()) + " ~ "
                            + ClusterFinderConfiguration.getRtFormat().format(c12MonoisotopeXic.getPeakRtRange().getMax());
                    searchLog.addSearchError(err2);
                }
                if (ratioError >= this.maxRatioError) {
                    err2 = "C12 and C12+1 peaks "
                            + ClusterFinderConfiguration.getMzFormat().format(massSortedC12PatternShoulder[0].getMz())
                            + " and " + ClusterFinderConfiguration.getMzFormat().format(massSortedC12PatternShoulder[1].getMz())
                            + " have wrong area ratio "
                            + " in RT range " + ClusterFinderConfiguration.getRtFormat().format(c12MonoisotopeXic.getPeakRtRange().getMin()) + " ~ "
                            + ClusterFinderConfiguration.getRtFormat().format(c12MonoisotopeXic.getPeakRtRange().getMax());
                    searchLog.addSearchError(err2);
                }
                if (rtDiff >= rtDiffThreshold) {
                    err2 = "Apexes of C12 and C12+1 peaks "
                            + ClusterFinderConfiguration.getMzFormat().format(massSortedC12PatternShoulder[0].getMz())
                            + " and " + ClusterFinderConfiguration.getMzFormat().format(massSortedC12PatternShoulder[1].getMz())
                            + " differ by "
                            + " " + ClusterFinderConfiguration.getRtFormat().format(rtDiff) + " min";
                    searchLog.addSearchError(err2);
                }
                addFeatureMessage(libFeature, err2 + " Target search aborted");
                break;
            }
            c12PeakCroup.add(smoothPoints(c12Shoulder));
            searchLog.setC12ShoulderFound(true);
        }
        return c12PeakCroup;
    }

    /**
     * @param lf library feature to search for
     * @return range for XIC search, taking into account the size of RT window and
     * additional RT range limit
     */
    protected Range getSearchRange(IROALibraryFeature lf) {
        // Example: a library RT of 5.0 with rtTolerance 0.3 gives 4.7 ~ 5.3.
        Range scanBookedRtRange = new Range(lf.getRt() - this.rtTolerance, lf.getRt() + this.rtTolerance);
        if (useRtWindowFromPreferences) {
            return clipToRtWindow(scanBookedRtRange);
        }
        Range libRtRange = null;
        // A library range that is missing or has zero width falls back to the tolerance window;
        // otherwise the library's own range wins and rtTolerance is not used.
        if (lf.getRtRange() == null || lf.getRtRange().getSize() == 0d) {
            libRtRange = scanBookedRtRange;
        } else {
            libRtRange = lf.getRtRange();
        }
        if (libRtRange == null) {
            libRtRange = scanBookedRtRange;
        }
        return clipToRtWindow(libRtRange);
    }

    /**
     * Intersects source with rtRange when the RT limit is active; an empty or zero-width
     * intersection returns null, which checkFeaturePrerequisites reports as out of range. Example:
     * 4.7 ~ 5.3 against 5.0 ~ 10.0 gives 5.0 ~ 5.3, while 4.0 ~ 4.5 gives null. Without the limit,
     * source is returned as it is.
     */
    protected Range clipToRtWindow(Range source) {
        Range result = source;
        if (useRtRange && rtRange != null) {
            double newMin = 0d;
            double newMax = Double.MAX_VALUE;
            if (source.getMin() < rtRange.getMin()) {
                newMin = rtRange.getMin();
            } else {
                newMin = source.getMin();
            }
            if (source.getMax() > rtRange.getMax()) {
                newMax = rtRange.getMax();
            } else {
                newMax = source.getMax();
            }
            if (newMin < newMax) {
                result = new Range(newMin, newMax);
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns two parallel arrays, RTs in row 0 and intensities in row 1, for every scan at
     * msLevel within rtRange that has a loadable spectrum; a cancelled task gets an empty array.
     */
    public double[][] getIntensitiesInRange(double mz, double ppmTolerance, int msLevel, Range rtRange) {
        if (isCancelled()) {
            return new double[0][0];
        }
        Max maximum = new Max();
        // make a list with rt or intensities without null if no
        // intensity match
        List<Double> rtList = new ArrayList<>();// size of scan per mslevel
        List<Double> intList = new ArrayList<>();// size of scan per mslevel
        Map<Integer, IScan> filteredScans = msData.getScans().getScansByRtSpanAtMsLevel(rtRange.getMin(),
                rtRange.getMax(), msLevel);
        for (Map.Entry<Integer, IScan> imap : filteredScans.entrySet()) {
            IScan scan = imap.getValue();
            // Spectra not yet in memory are fetched; scans that still lack one are left out of
            // both lists.
            if (scan.getSpectrum() == null) {
                try {
                    scan.fetchSpectrum();
                } catch (FileParsingException e) {
                    e.printStackTrace();
                }
            }
            if (scan.getSpectrum() == null) {
                continue;
            }
            ISpectrum spectrum = scan.getSpectrum();
            rtList.add(scan.getRt());
            int[] peakBounds = spectrum.findMzIdxsWithinPpm(mz, ppmTolerance);
            // No peak within ppm gives 0, one peak its intensity, several the largest; copyOfRange
            // excludes its end index, hence the + 1.
            if (peakBounds == null) {
                intList.add(0d);
            } else if (peakBounds[0] == peakBounds[1]) {
                intList.add(spectrum.getIntensities()[peakBounds[0]]);
            } else {
                intList.add(maximum.evaluate(Arrays.copyOfRange(spectrum.getIntensities(), peakBounds[0], peakBounds[1] + 1)));
            }
        }
        return new double[][]{rtList.stream().mapToDouble(v -> (double) v).toArray(),
                intList.stream().mapToDouble(v -> (double) v).toArray()};
    }

    @Override
    public Task copy() {
        // The copy receives the current library, already filtered by rtRange when that limit was
        // on, and its constructor filters it again.
        return new TargetedIroaSearch2(dataFile, parameters, libraryFeatures);
    }

    /**
     * Returns the live concurrent map, which fills while run is in progress.
     */
    public Map<IROALibraryFeature, IROAFeature> getFoundFeatures() {
        return foundFeatures;
    }

    public Map<IROALibraryFeature, Collection<String>> getFeatureMessages() {
        return featureMessages;
    }

    /**
     * null until run has started.
     */
    public Collection<SearchLogObject> getSearchLogs() {
        return this.searchLogs;
    }

}
