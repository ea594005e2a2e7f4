package com.solleren.clusterfinder.task.search;

import com.solleren.clusterfinder.analysis.discovery.IroaDiscoveryTask;
import com.solleren.clusterfinder.data.AdductXicCollection;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.XicDataBundle;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.DataSourceFactory;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.modules.FeatureSearchParameterSet;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.config.parameters.RangeParameter;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.PeakDetector;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scancollection.IScanCollection;
import umich.ms.datatypes.scancollection.ScanIndex;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.util.DoubleRange;

/**
 * Base of the tasks that search one raw data file: it reads the search settings, loads the MS1
 * data of the file from its mzML/mzXML source (msftbx {@link LCMSData}), maps scans to retention
 * times and extracts ion chromatograms (XICs) from the spectra. Several subclasses call the same
 * operation under different names; those names delegate to one implementation.
 *
 * <p>XIC points are {@link MsPoint}s of the most intense centroid within the m/z tolerance in each
 * MS1 scan, carrying that scan's number; scans without a centroid in the window give no point.</p>
 */
public abstract class AbstractSearchTask extends BaseTask {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSearchTask.class);

    /** 13C - 12C mass difference */
    public static final double C13_C12_MASS_DIFFERENCE = 1.003354838;

    /** m/z at which the ppm tolerance is turned into the absolute isotope spacing tolerance */
    private static final double ISOTOPE_SPACING_REFERENCE_MZ = 200d;

    /**
     * The parameter is looked up by this display text, which must match its name in the parameter
     * set.
     */
    private static final String MIN_PATTERN_SCORE = "Minimal score for isotope pattern quality (0-100)";

    // --- input ---
    protected DataFile dataFile;
    /**
     * One parameter set under three names; the constructor sets all of them.
     */
    protected ParameterSet parameters, parameterSet, searchParameters;
    protected ClusterFinderProject currentProject;

    // --- settings read from the parameter set ---
    protected double ppmTolerance;
    /** Minimal isotope pattern quality score, 0-100 */
    protected double minPatternScore;
    protected double peakCorrelationCutoff;
    protected double intensityCutoff, intensityThreshold, minIntensity;
    protected double peakDetectionThreshold, peakThreshold;
    protected double minBasePeakIntensity;
    /** Fraction of the apex height where a peak ends; 0 means the peak runs to its valleys */
    protected double peakHeightFraction;
    protected double splitPeakRatioCutoff, splitRelIntensityCutoff;
    protected Range rtRange;
    protected boolean useRtRange, hasRtFilter, limitRtRange;
    protected Range isotopeSpacingRange;

    // --- set by the subclasses for their windows ---
    protected double rtWindowFactor, scanWindowFactor, meanRtSpacing;
    protected int scanWindow, scanWindowSize, windowSize, smoothingSpan;

    // --- helpers ---
    protected CurveSmoother smoother, rtSmoother;
    protected IntensityCorrector intensityCorrector;
    protected PearsonsCorrelation correlator, correlationCalculator;
    protected NumberFormat correlationFormat;
    protected Comparator<MsPoint> mzComparator, intensityComparator, msPointComparator, scanMzComparator;

    // --- loaded data ---
    /** The same loaded data under the names the subclasses use */
    protected LCMSData lcmsData, msData, dataCache, dataReader;
    protected IScanCollection scanCollection;
    /** MS1 scans of the run */
    protected ScanIndex msRun;
    /** Assay polarity */
    protected Polarity polarity;
    /** Scan polarity of the assay, as the raw data reader names it */
    protected umich.ms.datatypes.scan.props.Polarity scanPolarity, ionPolarity;
    /** MS1 scan number to retention time, under the names the subclasses use */
    protected Map<Integer, Double> rtByScan, scanRtMap, scanRts, scanMap, scanIndexes;
    protected double scanInterval, averageScanInterval;
    protected Collection<MsPoint> candidatePoints;
    protected Map<Integer, Collection<MsPoint>> pointsByScan;
    protected Set<MsPoint> usedPoints;

    // --- progress and state ---
    protected String taskName;
    protected int processedTargets, totalTargets, processedClusters, totalClusters, progressCount;
    /**
     * When set, the found features are also written to a feature table in the project's results
     * directory by the report methods. Off unless a subclass turns it on.
     */
    protected boolean saveResults;

    /** Turns raw intensities along retention time into corrected ones. */
    @FunctionalInterface
    public interface IntensityCorrector {
        double[] correct(double[] rts, double[] intensities);
    }

    /**
     * Reads every setting once. Later changes to the parameter set do not reach this task.
     */
    protected AbstractSearchTask(DataFile dataFile, ParameterSet parameters) {
        this.dataFile = dataFile;
        this.parameters = parameters;
        this.parameterSet = parameters;
        this.searchParameters = parameters;
        // The project that is open when the task is built. The results table goes to its directory
        // even if another project is opened later.
        this.currentProject = ClusterFinderCore.getCurrentProject();

        // A missing parameter, or one that is neither a double nor an integer parameter, falls
        // back to the default given here.
        this.ppmTolerance = doubleParameter(FeatureSearchParameterSet.MASS_ERROR_PPM, 10d);
        this.minPatternScore = doubleParameter(MIN_PATTERN_SCORE, 0d);
        this.peakCorrelationCutoff = doubleParameter(FeatureSearchParameterSet.ISOTOPE_CORRELATION_CUTOFF, 0.7d);
        this.intensityCutoff = doubleParameter(FeatureSearchParameterSet.NOISE_LEVEL, 0d);
        // The threshold aliases are copies of the noise level, so assigning one later leaves the
        // others unchanged.
        this.intensityThreshold = intensityCutoff;
        this.minIntensity = intensityCutoff;
        this.peakDetectionThreshold = intensityCutoff;
        this.peakThreshold = intensityCutoff;
        this.minBasePeakIntensity = doubleParameter(FeatureSearchParameterSet.MINIMUM_BASE_PEAK_INTENSITY, 0d);
        this.peakHeightFraction = doubleParameter(FeatureSearchParameterSet.PEAK_INTEGRATION_HEIGHT_FRACTION, 0d);
        this.splitPeakRatioCutoff = doubleParameter(FeatureSearchParameterSet.PEAK_VALLEY_CUTOFF, 0.7d);
        this.splitRelIntensityCutoff = splitPeakRatioCutoff;

        Parameter rangeParameter = parameters == null ? null : parameters.getParameter(FeatureSearchParameterSet.RT_RANGE);
        this.rtRange = rangeParameter instanceof RangeParameter ? ((RangeParameter) rangeParameter).getRange() : null;
        Parameter limitParameter = parameters == null ? null : parameters.getParameter(FeatureSearchParameterSet.ENABLE_RT_LIMITS);
        // RT limits apply only when they are enabled and the range has a positive size; a
        // zero-width range turns them off.
        this.useRtRange = limitParameter instanceof BooleanParameter && ((BooleanParameter) limitParameter).getBooleanValue()
                && rtRange != null && rtRange.getSize() > 0;
        this.hasRtFilter = useRtRange;
        this.limitRtRange = useRtRange;

        // The ppm tolerance at m/z 200 gives the absolute tolerance of the 13C spacing.
        double spacingTolerance = SpectrumUtils.ppmRange(ISOTOPE_SPACING_REFERENCE_MZ, ppmTolerance).getMax()
                - ISOTOPE_SPACING_REFERENCE_MZ;
        // Example: if ppmRange(200, 10) ends at 200.002, the spacing tolerance is 0.002 and the
        // range runs from 1.001355 to 1.005355, whatever the m/z of the ions.
        this.isotopeSpacingRange = new Range(C13_C12_MASS_DIFFERENCE - spacingTolerance,
                C13_C12_MASS_DIFFERENCE + spacingTolerance);

        // Width 3 when the parameter is missing or its value is not a number.
        int filterWidth = 3;
        Parameter widthParameter = parameters == null ? null : parameters.getParameter(FeatureSearchParameterSet.FILTER_WIDTH);
        if (widthParameter != null && widthParameter.getValue() instanceof Number) {
            filterWidth = ((Number) widthParameter.getValue()).intValue();
        }
        this.smoother = new CurveSmoother(filterWidth);
        this.rtSmoother = smoother;
        // The lambda reads rtSmoother when it runs, so assigning another smoother later changes
        // the correction too.
        this.intensityCorrector = (rts, intensities) -> rtSmoother.smooth(rts, intensities);
        this.correlator = new PearsonsCorrelation();
        this.correlationCalculator = correlator;
        this.correlationFormat = new DecimalFormat("0.00");

        this.mzComparator = Comparator.comparingDouble(MsPoint::getMz);
        // Sorts by intensity descending, with ties broken by m/z and then by scan. Only points
        // equal in all three compare equal.
        this.intensityComparator = Comparator.comparingDouble(MsPoint::getIntensity).reversed()
                .thenComparingDouble(MsPoint::getMz).thenComparingInt(MsPoint::getScan);
        // Sorts by scan, then by m/z, so a TreeSet built on it holds one point per scan and m/z.
        this.msPointComparator = Comparator.comparingInt(MsPoint::getScan).thenComparingDouble(MsPoint::getMz);
        this.scanMzComparator = msPointComparator;

        this.polarity = dataFile == null || dataFile.getAssayMethod() == null ? null : dataFile.getAssayMethod().getPolarity();
        // Anything other than Negative, null included, maps to POSITIVE. matchesPolarity ignores
        // this value when the assay polarity is null or Neutral.
        this.scanPolarity = Polarity.Negative.equals(polarity)
                ? umich.ms.datatypes.scan.props.Polarity.NEGATIVE : umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        this.ionPolarity = scanPolarity;

        this.rtByScan = new TreeMap<>();
        // All scan map names refer to one map, which is replaced only through setScanMaps.
        setScanMaps(rtByScan);
        this.candidatePoints = new ArrayList<>();
        this.pointsByScan = new TreeMap<>();
        this.usedPoints = new HashSet<>();
        this.taskName = dataFile == null ? null : dataFile.getFileName();
    }

    private double doubleParameter(String name, double defaultValue) {
        Parameter parameter = parameters == null ? null : parameters.getParameter(name);
        // An integer parameter is widened to double.
        if (parameter instanceof DoubleParameter) {
            return ((DoubleParameter) parameter).getDoubleValue();
        }
        if (parameter instanceof IntegerParameter) {
            return ((IntegerParameter) parameter).getIntegerValue();
        }
        return defaultValue;
    }

    /**
     * Reassigns every alias, so a subclass sees the same map under whichever name it reads.
     */
    private void setScanMaps(Map<Integer, Double> map) {
        rtByScan = map;
        scanRtMap = map;
        scanRts = map;
        scanMap = map;
        scanIndexes = map;
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    // -------------------------------------------------------------------------------------------
    // Loading the data
    // -------------------------------------------------------------------------------------------

    /**
     * Loads the MS1 scans and spectra of the data file and maps its scans to retention times.
     */
    protected void loadFile(DataFile file) throws FileParsingException {
        LCMSData data = DataSourceFactory.createLcmsData(file);
        // A file that can not be opened raises the same exception type as a parse failure.
        if (data == null) {
            throw new FileParsingException("Raw data file for " + file.getFileName() + " can not be opened");
        }
        // Loads MS1 only. loadMs2Spectra later adds the MS2 scans to the same data.
        data.load(LCMSDataSubset.MS1_WITH_SPECTRA, this);
        lcmsData = data;
        msData = data;
        dataCache = data;
        dataReader = data;
        scanCollection = data.getScans();
        buildRtMap();
    }

    protected void loadData(DataFile file) throws FileParsingException {
        loadFile(file);
    }

    protected void readDataFile(DataFile file) throws FileParsingException {
        loadFile(file);
    }

    protected void prepareData(DataFile file) throws FileParsingException {
        loadFile(file);
    }

    /**
     * Maps the MS1 scans of the loaded data to their retention times and computes the mean time
     * between scans.
     */
    protected void buildRtMap() {
        Map<Integer, Double> map = new TreeMap<>();
        // Reset so that a reload without MS1 scans does not keep the previous run.
        msRun = null;
        if (lcmsData != null && lcmsData.getScans() != null) {
            scanCollection = lcmsData.getScans();
            // The index map is keyed by MS level; the result is null when there are no MS1 scans.
            msRun = scanCollection.getMapMsLevel2index().get(1);
        }
        if (msRun != null) {
            for (Map.Entry<Integer, IScan> entry : msRun.getNum2scan().entrySet()) {
                map.put(entry.getKey(), entry.getValue().getRt());
            }
        }
        setScanMaps(map);
        double interval = 0d;
        if (map.size() > 1) {
            List<Double> rts = new ArrayList<>(map.values());
            // Mean spacing from the first and last scan by number. Example: RTs 1.0, 1.5, 2.1, 2.5
            // give (2.5 - 1.0) / 3 = 0.5. The interval stays 0 with fewer than two scans.
            interval = (rts.get(rts.size() - 1) - rts.get(0)) / (rts.size() - 1);
        }
        scanInterval = interval;
        averageScanInterval = interval;
    }

    protected void prepareData() {
        buildRtMap();
    }

    protected void initialize() {
        buildRtMap();
    }

    protected void prepareScanData() {
        buildRtMap();
    }

    protected void loadScans() {
        buildRtMap();
    }

    /**
     * Prepares the scan to retention time lookup that the library search reads its targets
     * against.
     */
    protected void prepareLibrary() {
        buildRtMap();
    }

    /**
     * Maps the scans and collects every MS1 centroid above the intensity cutoff as a candidate
     * for the cluster search, most intense first, and the candidates of each scan.
     */
    protected void loadPeakData() {
        buildRtMap();
        List<MsPoint> points = new ArrayList<>();
        Map<Integer, Collection<MsPoint>> byScan = new TreeMap<>();
        if (msRun != null) {
            for (Map.Entry<Integer, IScan> entry : msRun.getNum2scan().entrySet()) {
                // A cancel leaves candidatePoints, pointsByScan and usedPoints as they were before
                // this call.
                if (isCancelled()) {
                    return;
                }
                IScan scan = entry.getValue();
                // Scans of the other polarity give neither candidates nor an entry in
                // pointsByScan.
                if (!matchesPolarity(scan)) {
                    continue;
                }
                ISpectrum spectrum = spectrumOf(scan);
                if (spectrum == null) {
                    continue;
                }
                double[] mzs = spectrum.getMZs();
                double[] intensities = spectrum.getIntensities();
                Collection<MsPoint> scanPoints = new ArrayList<>();
                for (int i = 0; i < mzs.length; i++) {
                    // Strictly above the cutoff, so with the default cutoff of 0 zero-intensity
                    // centroids are dropped.
                    if (intensities[i] > intensityCutoff) {
                        scanPoints.add(new MsPoint(mzs[i], intensities[i], entry.getKey()));
                    }
                }
                // A scan with nothing above the cutoff still gets an empty entry.
                byScan.put(entry.getKey(), scanPoints);
                points.addAll(scanPoints);
            }
        }
        points.sort(intensityComparator);
        candidatePoints = points;
        pointsByScan = byScan;
        // The used set starts empty with each new candidate list.
        usedPoints = new HashSet<>();
    }

    /**
     * Loads the MS2 scans of the file for the MS/MS lookup.
     *
     * @return true if the file has MS2 scans
     */
    protected boolean loadMs2Spectra() {
        if (lcmsData == null) {
            return false;
        }
        try {
            // MS2 scans are loaded into the same data as the MS1 scans. A failure is logged and
            // returned as false, and the task goes on.
            lcmsData.load(LCMSDataSubset.MS2_WITH_SPECTRA, this);
        } catch (FileParsingException e) {
            LOG.warn("Failed to load MS2 data of {}", dataFile.getFileName(), e);
            return false;
        }
        ScanIndex ms2 = lcmsData.getScans().getMapMsLevel2index().get(2);
        // Also false when the file has no MS2 scans.
        return ms2 != null && !ms2.getNum2scan().isEmpty();
    }

    /**
     * Attaches to each feature the MS2 spectra acquired within the feature's retention time range:
     * for a feature with C12 and C13 monoisotopic peaks those of both precursors, else those whose
     * precursor isolation window holds the feature's base peak.
     */
    protected void lookupMsmsForFeatures(Collection<IROAFeature> features) {
        if (lcmsData == null) {
            return;
        }
        for (IROAFeature feature : features) {
            if (isCancelled()) {
                return;
            }
            MsPoint basePeak = feature.getBasePeak();
            Range featureRt = feature.getRtRange();
            if (basePeak == null || featureRt == null) {
                continue;
            }
            // The MS2 scans whose retention time lies in the feature's range.
            NavigableMap<Integer, IScan> ms2Scans = lcmsData.getScans()
                    .getScansByRtSpanAtMsLevel(featureRt.getMin(), featureRt.getMax(), 2);
            if (ms2Scans == null || ms2Scans.isEmpty()) {
                continue;
            }
            Collection<TandemMassSpectrum> spectra = new ArrayList<>();
            // A C12/C13 pair gets the spectra of both precursors, as the search with reintegration
            // finds them.
            boolean pair = feature.getC12monoisotopicPeak() != null && feature.getC13monoisotopicPeak() != null;
            if (pair) {
                // The isolation window defaults to 0.2 and the precursor error to 50 ppm unless
                // the parameters set them.
                spectra.addAll(IroaDiscoveryTask.findTandemSpectra(ms2Scans.values().stream()
                        .filter(s -> matchesPolarity(s) && s.getPrecursor() != null).collect(Collectors.toList()),
                        feature.getC12monoisotopicPeak().getMz(), feature.getC13monoisotopicPeak().getMz(), lcmsData,
                        doubleParameter(FeatureSearchParameterSet.MSMS_ISOLATION_WINDOW, 0.2d),
                        doubleParameter(FeatureSearchParameterSet.MSMS_PRECURSOR_MASS_ERROR_PPM, 50d), this));
            }
            for (IScan scan : ms2Scans.values()) {
                // A pair feature takes only the spectra found above; this loop serves single
                // features.
                if (pair || !matchesPolarity(scan) || scan.getPrecursor() == null) {
                    continue;
                }
                DoubleRange isolation = scan.getPrecursor().getMzRange();
                // With an isolation window of positive width, the base peak must lie inside it.
                // Otherwise the precursor target must be within the ppm tolerance of the base peak
                // m/z.
                boolean hit = isolation != null && isolation.length() > 0
                        ? isolation.contains(basePeak.getMz())
                        : scan.getPrecursor().getMzTarget() != null
                                && SpectrumUtils.ppmRange(basePeak.getMz(), ppmTolerance)
                                        .contains(scan.getPrecursor().getMzTarget());
                if (!hit) {
                    continue;
                }
                ISpectrum spectrum = spectrumOf(scan);
                if (spectrum == null || spectrum.getMZs().length == 0) {
                    continue;
                }
                Collection<MsPoint> peaks = new ArrayList<>();
                for (int i = 0; i < spectrum.getMZs().length; i++) {
                    peaks.add(new MsPoint(spectrum.getMZs()[i], spectrum.getIntensities()[i], scan.getNum()));
                }
                TandemMassSpectrum msms = new TandemMassSpectrum(2,
                        new MsPoint(basePeak.getMz(), basePeak.getIntensity(), basePeak.getScan()), peaks, polarity);
                msms.setScanNumber(scan.getNum());
                msms.setParentScanNumber(scan.getPrecursor().getParentScanNum());
                if (isolation != null && isolation.length() > 0) {
                    msms.setIsolationWindow(new Range(isolation.getLo(), isolation.getHi()));
                }
                spectra.add(msms);
            }
            if (!spectra.isEmpty()) {
                // The spectra go both into the feature's spectrum and into one composite. A
                // feature without hits is left unchanged.
                spectra.forEach(s -> feature.getSpectrum().addTandemMs(s));
                feature.setCompositeTandemMs(new CompositeTandemMs(spectra));
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // XIC extraction
    // -------------------------------------------------------------------------------------------

    /**
     * Points of the m/z in the MS1 scans of the retention time range: in each scan the most
     * intense centroid within the ppm tolerance, sorted by scan.
     */
    protected List<MsPoint> collectMsPoints(double mz, Range range, double ppm) {
        return collectMsPoints(mz, range, ppm, 1);
    }

    private List<MsPoint> collectMsPoints(double mz, Range range, double ppm, int msLevel) {
        List<MsPoint> points = new ArrayList<>();
        if (lcmsData == null || lcmsData.getScans() == null || range == null) {
            return points;
        }
        // The scans come in scan-number order, so the points do too.
        NavigableMap<Integer, IScan> scans = lcmsData.getScans().getScansByRtSpanAtMsLevel(range.getMin(), range.getMax(), msLevel);
        if (scans == null) {
            return points;
        }
        for (Map.Entry<Integer, IScan> entry : scans.entrySet()) {
            IScan scan = entry.getValue();
            if (!matchesPolarity(scan)) {
                continue;
            }
            ISpectrum spectrum = spectrumOf(scan);
            if (spectrum == null) {
                continue;
            }
            // An inclusive pair of indices of the peaks within the ppm window, or null when there
            // are none.
            int[] indices = spectrum.findMzIdxsWithinPpm(mz, ppm);
            if (indices == null) {
                continue;
            }
            int best = -1;
            // Picks the most intense peak in the window; on a tie the lower index, and so the
            // lower m/z, stays.
            for (int i = indices[0]; i <= indices[1]; i++) {
                if (best < 0 || spectrum.getIntensities()[i] > spectrum.getIntensities()[best]) {
                    best = i;
                }
            }
            // A window whose best peak has zero intensity gives no point.
            if (best >= 0 && spectrum.getIntensities()[best] > 0) {
                points.add(new MsPoint(spectrum.getMZs()[best], spectrum.getIntensities()[best], entry.getKey()));
            }
        }
        return points;
    }

    protected List<MsPoint> extractMzPoints(double mz, Range range, double ppm) {
        return collectMsPoints(mz, range, ppm);
    }

    protected List<MsPoint> collectMsPointsInRtRange(double mz, Range range, double ppm) {
        return collectMsPoints(mz, range, ppm);
    }

    /**
     * The XIC of the point's m/z in the range, without peak picking.
     */
    protected Collection<MsPoint> extractChromatogram(MsPoint point, Range range) {
        return collectMsPoints(point.getMz(), range, ppmTolerance);
    }

    /**
     * The XIC of an isotope at the scans of the reference XIC (within the range), so the two can
     * be correlated scan by scan; empty when the isotope is not found in those scans.
     */
    protected Collection<MsPoint> extractIsotopeChromatogram(MsPoint point, Range range, Collection<MsPoint> reference) {
        // Only isotope points at the reference scans are kept, so the two traces line up scan by
        // scan for correlation.
        Set<Integer> scans = reference.stream().map(MsPoint::getScan).collect(Collectors.toSet());
        return collectMsPoints(point.getMz(), range, ppmTolerance).stream()
                .filter(p -> scans.contains(p.getScan()))
                .collect(Collectors.toList());
    }

    protected Collection<MsPoint> extractXic(MsPoint point, Range range, Collection<MsPoint> reference) {
        return extractIsotopeChromatogram(point, range, reference);
    }

    /**
     * The raw points of an isotope in the peak range; they are looked up in the extraction range
     * of the reference XIC and kept where their scan time lies inside the peak.
     */
    protected Collection<MsPoint> extractPoints(MsPoint point, Range peakRange, Range xicRange) {
        // Without an extraction range, the lookup stays inside the peak range.
        Range range = xicRange != null ? xicRange : peakRange;
        return collectMsPoints(point.getMz(), range, ppmTolerance).stream()
                .filter(p -> rtOf(p) != null && peakRange.contains(rtOf(p)))
                .collect(Collectors.toList());
    }

    protected Collection<MsPoint> extractShoulderXic(MsPoint point, Range peakRange, Range xicRange) {
        return extractPoints(point, peakRange, xicRange);
    }

    protected Collection<MsPoint> extractIsotopePoints(MsPoint point, Range peakRange, Range xicRange) {
        return extractPoints(point, peakRange, xicRange);
    }

    /**
     * The raw points of the point's m/z inside the peak range.
     */
    protected Collection<MsPoint> collectPointsInRange(MsPoint point, Range peakRange) {
        return collectMsPoints(point.getMz(), peakRange, ppmTolerance);
    }

    /**
     * The XIC of the point's m/z over the extraction range, smoothed, and kept inside the peak
     * range.
     */
    protected Collection<MsPoint> collectPointsByScanRange(MsPoint point, Range peakRange, Range xicRange) {
        // Smoothed over the whole extraction range before cutting, so points near the peak edge
        // are smoothed with neighbours outside it. A null xicRange gives an empty result.
        return smoothPoints(collectMsPoints(point.getMz(), xicRange, ppmTolerance)).stream()
                .filter(p -> rtOf(p) != null && peakRange.contains(rtOf(p)))
                .collect(Collectors.toList());
    }

    /**
     * Adds a zero-intensity point at the MS1 scan just before and just after the XIC, so the
     * trace returns to baseline on both sides.
     */
    protected Collection<MsPoint> padWithFlankingScans(Collection<MsPoint> xic) {
        List<MsPoint> padded = new ArrayList<>(xic);
        if (xic.isEmpty() || msRun == null) {
            return padded;
        }
        padded.sort(msPointComparator);
        MsPoint first = padded.get(0);
        MsPoint last = padded.get(padded.size() - 1);
        // The neighbours come from the MS1 scans regardless of polarity. At the first or last scan
        // of the run, that side gets no point.
        Integer before = msRun.getNum2scan().lowerKey(first.getScan());
        Integer after = msRun.getNum2scan().higherKey(last.getScan());
        if (before != null) {
            // The zero point takes the m/z of the edge point next to it.
            padded.add(0, new MsPoint(first.getMz(), 0d, before));
        }
        if (after != null) {
            padded.add(new MsPoint(last.getMz(), 0d, after));
        }
        return padded;
    }

    /**
     * Smooths the intensities of the points along their scan times; the points keep their m/z and
     * scan. The result is sorted by scan.
     */
    protected Collection<MsPoint> smoothPoints(Collection<MsPoint> points) {
        // Points whose scan has no retention time are dropped.
        List<MsPoint> sorted = points.stream()
                .filter(p -> rtOf(p) != null)
                .sorted(msPointComparator)
                .collect(Collectors.toList());
        // Fewer than three points are returned sorted but unsmoothed.
        if (sorted.size() < 3) {
            return sorted;
        }
        double[] rts = sorted.stream().mapToDouble(p -> rtOf(p)).toArray();
        double[] intensities = sorted.stream().mapToDouble(MsPoint::getIntensity).toArray();
        double[] smoothed = smoother.smooth(rts, intensities);
        List<MsPoint> result = new ArrayList<>(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            result.add(new MsPoint(sorted.get(i).getMz(), smoothed[i], sorted.get(i).getScan()));
        }
        return result;
    }

    /**
     * Extracts the XIC of the point's m/z in the range and cuts out the chromatographic peak that
     * contains the given scan (or, without such a scan, the most intense peak).
     *
     * @return the XIC data, or null when fewer than two points are found or no peak bounds exist
     */
    protected XicDataBundle extractXic(MsPoint point, int scan, Range range) {
        if (isCancelled()) {
            return null;
        }
        // The points come in scan order, which the start-index search below depends on.
        List<MsPoint> points = collectMsPoints(point.getMz(), range, ppmTolerance);
        if (points.size() < 2) {
            return null;
        }
        // rtOf is not null here as long as rtByScan was built from the same loaded data, since the
        // points come from its MS1 scans.
        double[] rts = points.stream().mapToDouble(p -> rtOf(p)).toArray();
        double[] intensities = points.stream().mapToDouble(MsPoint::getIntensity).toArray();
        double[] smoothed = rtSmoother.smooth(rts, intensities);

        int start = -1;
        // Finds the first point at or after the requested scan.
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getScan() >= scan) {
                start = i;
                break;
            }
        }
        int apex;
        // A scan of 0 or below, or one after the last point, falls back to the most intense
        // smoothed point.
        if (scan > 0 && start >= 0) {
            apex = climbToApex(smoothed, start);
        } else {
            apex = 0;
            for (int i = 1; i < smoothed.length; i++) {
                if (smoothed[i] > smoothed[apex]) {
                    apex = i;
                }
            }
        }
        int[] bounds = findPeakBoundaries(smoothed, apex);
        if (bounds.length != 2) {
            return null;
        }
        // Both ranges come from the retention times of the points, not from the requested range.
        Range peakRange = new Range(rts[bounds[0]], rts[bounds[1]]);
        Range extractionRange = new Range(rts[0], rts[rts.length - 1]);
        // Sorted by scan and m/z, holding one point for each such pair.
        Set<MsPoint> rawPeak = new TreeSet<>(msPointComparator);
        List<MsPoint> smoothXic = new ArrayList<>();
        // Holds every extracted scan, not only those inside the peak.
        Map<Integer, Double> peakRtMap = new TreeMap<>();
        for (int i = 0; i < points.size(); i++) {
            peakRtMap.put(points.get(i).getScan(), rts[i]);
            if (i >= bounds[0] && i <= bounds[1]) {
                rawPeak.add(points.get(i));
                // The smoothed trace keeps the raw m/z and scan with the smoothed intensity.
                smoothXic.add(new MsPoint(points.get(i).getMz(), smoothed[i], points.get(i).getScan()));
            }
        }
        XicDataBundle bundle = new XicDataBundle(point.getMz(), rawPeak, smoothXic, peakRange, extractionRange);
        bundle.setScanRtMap(peakRtMap);
        return bundle;
    }

    protected XicDataBundle extractXicAtScan(MsPoint point, int scan, Range range) {
        return extractXic(point, scan, range);
    }

    /**
     * Builds the XIC around a data point: over the given retention time window around the
     * point's scan when limitToWindow is set, otherwise over the smoothing span (in scans) on
     * each side, and cuts out the peak that holds the point.
     */
    protected XicDataBundle buildXicAroundPoint(MsPoint point, boolean limitToWindow, double rtWindow) {
        Double rt = rtOf(point);
        if (rt == null) {
            return null;
        }
        // Example: smoothingSpan 5 and a scan interval of 0.02 give 0.1 on each side. A span of 0
        // counts as 1, a run without an interval uses 0.01 per scan, and a window of 0 or less
        // also falls back to the span.
        double halfWidth = limitToWindow && rtWindow > 0 ? rtWindow
                : Math.max(1, smoothingSpan) * (scanInterval > 0 ? scanInterval : 0.01d);
        return extractXic(point, point.getScan(), new Range(rt - halfWidth, rt + halfWidth));
    }

    /**
     * Walks uphill from an index to the nearest local maximum.
     */
    private static int climbToApex(double[] values, int index) {
        // Climbs to the right first. It stops on a plateau because a neighbour must be strictly
        // higher.
        int i = index;
        while (true) {
            if (i + 1 < values.length && values[i + 1] > values[i]) {
                i++;
            } else if (i - 1 >= 0 && values[i - 1] > values[i]) {
                i--;
            } else {
                return i;
            }
        }
    }

    /**
     * Bounds of the peak around the apex index: each side runs down while the values fall and
     * stays above the peak height fraction of the apex.
     *
     * @return {left, right}, or an empty array when the peak has a single point
     */
    protected int[] findPeakBoundaries(double[] values, int apex) {
        if (apex < 0 || apex >= values.length) {
            return new int[0];
        }
        // Example: values 1, 4, 9, 5, 2 with apex 2 and fraction 0.5 give a floor of 4.5. The left
        // side stops at index 2 and then takes index 1 (4 ≤ 4.5). The right side runs to index 3
        // and then takes index 4, so the bounds are {1, 4}.
        double floor = values[apex] * peakHeightFraction;
        int left = apex;
        // Equal neighbours continue the walk. With a floor of 0, a zero value stops it.
        while (left - 1 >= 0 && values[left - 1] <= values[left] && values[left - 1] > floor) {
            left--;
        }
        // The first point at or below the floor becomes the edge, so the peak ends where it
        // crosses the height fraction.
        if (left - 1 >= 0 && values[left - 1] <= floor && floor > 0) {
            left--;
        }
        int right = apex;
        while (right + 1 < values.length && values[right + 1] <= values[right] && values[right + 1] > floor) {
            right++;
        }
        if (right + 1 < values.length && values[right + 1] <= floor && floor > 0) {
            right++;
        }
        // A single-point peak is rejected.
        if (left == right) {
            return new int[0];
        }
        return new int[]{left, right};
    }

    protected int[] findPeakIndices(double[] values, int apex) {
        return findPeakBoundaries(values, apex);
    }

    /**
     * Retention time ranges of the most intense chromatographic peaks of the m/z over the whole
     * run, at most maxHits of them. Peaks whose apex lies within rtTolerance of a more intense one
     * are taken as part of it.
     */
    protected Collection<Range> findChromPeakRanges(double mz, double ppm, int msLevel, int maxHits, double rtTolerance) {
        List<Range> ranges = new ArrayList<>();
        if (lcmsData == null || rtByScan.isEmpty()) {
            return ranges;
        }
        // Covers the whole run, so a peak anywhere in it can be found.
        double rtMin = lcmsData.getScans().getRtMin();
        double rtMax = lcmsData.getScans().getRtMax();
        List<MsPoint> points = collectMsPoints(mz, new Range(rtMin, rtMax), ppm, msLevel).stream()
                .filter(p -> rtOf(p) != null).collect(Collectors.toList());
        if (points.size() < 2) {
            return ranges;
        }
        double[] rts = points.stream().mapToDouble(p -> rtOf(p)).toArray();
        double[] smoothed = smoother.smooth(rts, points.stream().mapToDouble(MsPoint::getIntensity).toArray());
        Map<Integer, Double> peaks = PeakDetector.findPeaks(smoothed, peakDetectionThreshold);
        List<Double> apexRts = new ArrayList<>();
        // Apexes are taken in the iteration order of the map PeakDetector returns.
        for (Integer apex : peaks.keySet()) {
            // A maxHits of 0 or less gives no ranges.
            if (ranges.size() >= maxHits) {
                break;
            }
            double apexRt = rts[apex];
            // An apex within rtTolerance of an accepted apex is skipped.
            if (apexRts.stream().anyMatch(rt -> Math.abs(rt - apexRt) <= rtTolerance)) {
                continue;
            }
            int[] bounds = findPeakBoundaries(smoothed, apex);
            // Single-point peaks do not count toward maxHits.
            if (bounds.length != 2) {
                continue;
            }
            apexRts.add(apexRt);
            ranges.add(new Range(rts[bounds[0]], rts[bounds[1]]));
        }
        return ranges;
    }

    // -------------------------------------------------------------------------------------------
    // Scans and points
    // -------------------------------------------------------------------------------------------

    /**
     * @return the MS1 scan in the range with the most intense signal of the m/z, or 0 when the m/z
     *         is not found
     */
    protected int findScan(double mz, Range range) {
        MsPoint best = null;
        for (MsPoint p : collectMsPoints(mz, range, ppmTolerance)) {
            if (best == null || p.getIntensity() > best.getIntensity()) {
                best = p;
            }
        }
        // 0 marks "not found"; extractXic treats a scan of 0 or below as no scan.
        return best == null ? 0 : best.getScan();
    }

    protected Integer findScanAtMz(double mz, Range range) {
        return findScan(mz, range);
    }

    protected Integer findApexScan(double mz, Range range) {
        return findScan(mz, range);
    }

    protected MsPoint findClosestPointByMz(double mz, Collection<MsPoint> points) {
        MsPoint closest = null;
        for (MsPoint p : points) {
            // On equal distance, the first point stays.
            if (closest == null || Math.abs(p.getMz() - mz) < Math.abs(closest.getMz() - mz)) {
                closest = p;
            }
        }
        return closest;
    }

    /**
     * Keeps the points whose intensity is a local maximum along m/z (an end point counts when it
     * is above its single neighbour), so a pattern disturbed by a weak point in between can be
     * classified again.
     */
    protected Collection<MsPoint> findLocalExtremaPoints(Collection<MsPoint> points) {
        List<MsPoint> byMz = points.stream().sorted(mzComparator).collect(Collectors.toList());
        // Kept in a TreeSet by m/z, so points of equal m/z count once.
        Collection<MsPoint> extrema = new TreeSet<>(mzComparator);
        for (int i = 0; i < byMz.size(); i++) {
            double intensity = byMz.get(i).getIntensity();
            // Each side needs a strictly lower neighbour. Example: with intensities 5, 8, 8, 3 in
            // m/z order, neither 8 is kept and 5 loses to its right neighbour, so nothing is
            // returned.
            boolean aboveLeft = i == 0 || intensity > byMz.get(i - 1).getIntensity();
            boolean aboveRight = i == byMz.size() - 1 || intensity > byMz.get(i + 1).getIntensity();
            if (aboveLeft && aboveRight) {
                extrema.add(byMz.get(i));
            }
        }
        return extrema;
    }

    /** Retention time of the most intense point. */
    protected double apexRt(Collection<MsPoint> points) {
        MsPoint apex = null;
        for (MsPoint p : points) {
            if (rtOf(p) != null && (apex == null || p.getIntensity() > apex.getIntensity())) {
                apex = p;
            }
        }
        // Returns 0 when no point has a retention time.
        return apex == null ? 0d : rtOf(apex);
    }

    /** Retention time of the monoisotopic trace apex. */
    protected double getApexRt(AdductXicCollection xicCollection) {
        return apexRt(xicCollection.getMonoisotopicXic());
    }

    /** Intensity-weighted mean retention time. */
    protected double centroidRt(Collection<MsPoint> points) {
        double weighted = 0d;
        double total = 0d;
        for (MsPoint p : points) {
            Double rt = rtOf(p);
            if (rt != null) {
                weighted += rt * p.getIntensity();
                total += p.getIntensity();
            }
        }
        // Falls back to the apex when the intensities sum to 0.
        return total > 0 ? weighted / total : apexRt(points);
    }

    private Double rtOf(MsPoint point) {
        return rtByScan.get(point.getScan());
    }

    private boolean matchesPolarity(IScan scan) {
        // The check is skipped when the scan's polarity is unknown or the assay polarity is null
        // or Neutral.
        return scan.getPolarity() == null || polarity == null || Polarity.Neutral.equals(polarity)
                || scan.getPolarity().equals(scanPolarity);
    }

    /** Reads the spectrum of the scan if it is not loaded. */
    protected void loadSpectrum(IScan scan) throws FileParsingException {
        if (scan.getSpectrum() == null) {
            scan.fetchSpectrum();
        }
    }

    private ISpectrum spectrumOf(IScan scan) {
        if (scan.getSpectrum() == null) {
            try {
                // A read failure is only logged. Callers skip the scan if its spectrum is still
                // null afterwards.
                scan.fetchSpectrum();
            } catch (FileParsingException e) {
                LOG.warn("Failed to read spectrum of scan {}", scan.getNum(), e);
            }
        }
        return scan.getSpectrum();
    }

    // -------------------------------------------------------------------------------------------
    // Results
    // -------------------------------------------------------------------------------------------

    public boolean isSaveResults() {
        return saveResults;
    }

    public boolean shouldAddResults() {
        return saveResults;
    }

    public boolean shouldStoreFeatures() {
        return saveResults;
    }

    public boolean shouldSaveResults() {
        return saveResults;
    }

    public boolean shouldProcessResults() {
        return saveResults;
    }

    /**
     * True when results are saved and the file's data is loaded.
     */
    public boolean hasData() {
        return saveResults && lcmsData != null && !lcmsData.getScans().isEmpty();
    }

    public boolean isSuccessful() {
        // False on either the ERROR state or a recorded error.
        return getState() != TaskState.ERROR && getError() == null;
    }

    /**
     * Writes the features to a tab-separated table named after the data file and the task in the
     * project's results directory, when saveResults is set.
     */
    protected void reportResults(Collection<IROAFeature> features) {
        File directory = currentProject == null ? null : currentProject.getResultsDirectory();
        if (!saveResults || directory == null || features == null) {
            return;
        }
        // Example: run01.mzML searched by a task class FooTask is written to
        // run01_FooTask_features.txt. An existing table of that name is overwritten.
        File table = new File(directory, FilenameUtils.getBaseName(dataFile.getFileName()) + "_"
                + getClass().getSimpleName() + "_features.txt");
        String tab = ClusterFinderConfiguration.TAB_DELIMITER;
        try {
            Files.createDirectories(directory.toPath());
            try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(table.toPath(), StandardCharsets.UTF_8))) {
                writer.println(String.join(tab, "Feature", "Data file", "Pattern class", "Charge",
                        "Base peak m/z", "RT", "RT min", "RT max", "Total area", "Quality score"));
                for (IROAFeature feature : features) {
                    Range range = feature.getRtRange();
                    MsPoint basePeak = feature.getBasePeak();
                    // The total area is written at full double precision and the quality score
                    // with two decimals.
                    writer.println(String.join(tab,
                            String.valueOf(feature.getName()),
                            dataFile.getFileName(),
                            String.valueOf(feature.getIroaPatternClass()),
                            Integer.toString(feature.getCharge()),
                            basePeak == null ? "" : ClusterFinderConfiguration.getMzFormat().format(basePeak.getMz()),
                            ClusterFinderConfiguration.getRtFormat().format(feature.getRt()),
                            range == null ? "" : ClusterFinderConfiguration.getRtFormat().format(range.getMin()),
                            range == null ? "" : ClusterFinderConfiguration.getRtFormat().format(range.getMax()),
                            Double.toString(feature.getTotalArea()),
                            correlationFormat.format(feature.getQualityScore())));
                }
            }
        } catch (IOException e) {
            // A failed write is only logged, and the task state does not change.
            LOG.error("Failed to write feature table {}", table, e);
        }
    }

    protected void addResults(Collection<IROAFeature> features) {
        reportResults(features);
    }

    protected void storeFeatures(Collection<IROAFeature> features) {
        reportResults(features);
    }

    protected void saveResults(Collection<IROAFeature> features) {
        reportResults(features);
    }

    protected void processResults(Collection<IROAFeature> features) {
        reportResults(features);
    }

    protected void reportFeatures(Collection<IROAFeature> features) {
        reportResults(features);
    }

    // -------------------------------------------------------------------------------------------
    // Task
    // -------------------------------------------------------------------------------------------

    /** A new task for the same file and settings. */
    public Task createTask() {
        // BaseTask.copy clones shallowly, so the loaded data, scan maps, candidate lists and used
        // set are shared with the original until the copy replaces them.
        return super.copy();
    }

    @Override
    public Task copy() {
        return createTask();
    }

    @Override
    public String getDescription() {
        String description = super.getDescription();
        // Without a status text, the data file name is shown.
        return description != null ? description : taskName;
    }

    @Override
    public double getProgress() {
        // BaseTask's counter pairs take precedence. The search counters below are read only when
        // none of those pairs is set.
        double progress = super.getProgress();
        if (progress > 0) {
            return progress;
        }
        int[][] pairs = {{processedTargets, totalTargets}, {processedClusters, totalClusters},
                {progressCount, progressTotal}};
        for (int[] pair : pairs) {
            if (pair[0] > 0 && pair[1] > 0) {
                return Math.min(1.0, (double) pair[0] / pair[1]);
            }
        }
        return 0d;
    }
}
