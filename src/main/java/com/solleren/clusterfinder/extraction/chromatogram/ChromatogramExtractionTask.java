/*
 * Rebuilds IROA feature chromatograms from raw LC-MS data. run loads each distinct data file
 * through RawDataReader, extracts the chromatograms and then releases the loaded data. For each
 * feature, extractChromatograms reads scans of the chosen MS level and polarity inside a
 * retention-time window three times the feature's width. For each m/z tolerance range it sums peak
 * intensities per scan and can smooth the trace. It keeps only the points inside the feature
 * range, plus zero-intensity points at the neighbouring scans. Results accumulate in
 * chromatograms, which getChromatograms exposes once run has finished.
 */
package com.solleren.clusterfinder.extraction.chromatogram;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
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
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.IScanCollection;
import umich.ms.datatypes.scancollection.ScanIndex;
import umich.ms.fileio.exceptions.FileParsingException;

public class ChromatogramExtractionTask extends BaseTask {


    /*
    INPUT:
---------------
    */
    private Map<IROAFeature, Range> featureRanges;
    private Polarity polarity;
    private int msLevel;
    /**
     * Each value becomes one tolerance range, so every feature gets one trace per m/z in this
     * collection.
     */
    private Collection<Double> mzList;
    private Double mzWindowValue;
    private MassErrorType massErrorType;
    private boolean doSmooth;
    private int smoothWindow;


    /*
    OUTPUT:
--------------
    */
    private Collection<ExtractedIROAPeakChromatogram> chromatograms;


    /*
    OTHER FIELDS:
-----------------
    */
    private CurveSmoother smoother;

    private Collection<String> labels;
    private boolean stopRequested;
    private boolean keepScans;

    public ChromatogramExtractionTask(Map<IROAFeature, Range> featureRanges, Polarity polarity, int msLevel,
                                      Collection<Double> mzList, Double mzWindowValue, MassErrorType massErrorType,
                                      boolean doSmooth, int smoothWindow) {

        this.featureRanges = featureRanges;
        this.polarity = polarity;
        this.msLevel = msLevel;
        this.mzList = mzList;
        this.mzWindowValue = mzWindowValue;
        this.massErrorType = massErrorType;
        this.doSmooth = doSmooth;
        this.smoothWindow = smoothWindow;

        // The smoother is built only when smoothing is requested with a positive window;
        // extraction tests it for null to decide whether to smooth.
        this.smoother = null;
        if (doSmooth && smoothWindow > 0) {
            this.smoother = new CurveSmoother(smoothWindow);
        }

        this.chromatograms = new ArrayList<>();

        this.description = "Extracting chromatograms ";
        this.labels = new ArrayList<>();

        this.stopRequested = false;
        this.keepScans = false;
    }

    @Override
    public void run () {

        setState(TaskState.PROCESSING);

        // Collecting into a set means a file shared by several features is loaded only once.
        Set<DataFile> dataFiles = featureRanges.keySet().stream()
                .map(f -> f.getDataFile()).collect(Collectors.toSet());

        Map<DataFile, LCMSData> lcmsDataMap = null;
        boolean failed = false;

        try {

            lcmsDataMap = RawDataReader.loadLcmsData(dataFiles, this.msLevel, this);

        } catch (Exception e) {

            // lcmsDataMap stays null here, so the extraction and memory-release blocks below do
            // nothing.
            failed = true;
            setState(TaskState.ERROR);
            this.error = new TaskError("Chromatogram extraction failed!", e, null);

        }

        // If extraction throws partway, the chromatograms already added stay in the output while
        // the state becomes ERROR.
        try {

            if (lcmsDataMap != null)
                extractChromatograms(lcmsDataMap);

        } catch (Exception e) {

            failed = true;
            setState(TaskState.ERROR);
            this.error = new TaskError("Chromatogram extraction failed!", e, null);

        }

        // Runs even after an extraction failure, so loaded raw data is still freed.
        try {

            if (lcmsDataMap != null) {

                for (Map.Entry<DataFile, LCMSData> entry : lcmsDataMap.entrySet())
                    entry.getValue().releaseMemory();

            }

        } catch (Exception e) {

            // Unlike the two blocks above, this sets the ERROR state without recording a
            // TaskError.
            e.printStackTrace();
            failed = true;
            setState(TaskState.ERROR);

        }

        if (!failed)
            setState(TaskState.FINISHED);

    }

    private void extractChromatograms(Map<DataFile, LCMSData> lcmsDataMap) {

        Polarity pol = this.polarity;

        // Maps this program's polarity onto the reader library's enum; any value other than
        // Negative is treated as positive.
        umich.ms.datatypes.scan.props.Polarity polarityType = umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        if (pol.equals(Polarity.Negative))
            polarityType = umich.ms.datatypes.scan.props.Polarity.NEGATIVE;

        // Progress counts features; a feature skipped because its file has no scans at msLevel
        // never increments completedSteps.
        this.totalSteps = featureRanges.size();
        this.completedSteps = 0;

        // Computed once and reused for every feature.
        Collection<Range> mzRangeCollection = computeMzRanges();

        for (Map.Entry<IROAFeature, Range> entry : this.featureRanges.entrySet()) {

            description = "Re-extracting chromatograms for " + entry.getKey().toString();

            LCMSData lcms = lcmsDataMap.get(entry.getKey().getDataFile());
            IScanCollection scans = lcms.getScans();

            // Spectra are loaded on demand, and soft storage lets them be reclaimed under memory
            // pressure.
            scans.isAutoloadSpectra(true);
            scans.setDefaultStorageStrategy(StorageStrategy.SOFT);

            ScanIndex index = scans.getMapMsLevel2index().get(msLevel);

            // Such a feature yields no chromatogram at all.
            if (index == null) continue;

            ExtractedIROAPeakChromatogram chromatogram = new ExtractedIROAPeakChromatogram(entry.getKey());
            Range featureRange = entry.getValue();
            double rtWindow = featureRange.getSize();
            final umich.ms.datatypes.scan.props.Polarity pol2 = polarityType;

            // For a feature from 10.0 to 10.5 min, rtWindow is 0.5 and scans from 9.5 to 11.0 are
            // read. This extra context feeds the smoother and supplies the border scans for the
            // zero points.
            Range filterRange = new Range(featureRange.getMin() - rtWindow, featureRange.getMax() + rtWindow);

            // Sorted by scan number so that the scans are visited in acquisition order
            Map<Integer, IScan> scanMap = index.getNum2scan().entrySet().stream()
                    .filter(e -> e.getValue().getPolarity().equals(pol2))
                    .filter(e -> filterRange.contains(e.getValue().getRt()))
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(), (a, b) -> a, TreeMap::new));

            for (Range mzRange : mzRangeCollection) {

                // Each point of this trace is labelled with the midpoint of the tolerance range.
                double mz = mzRange.getAverage();
                // Despite its name, this accumulates the total intensity and serves only to test
                // whether the trace has any signal.
                double maxIntensity = 0.0;

                ArrayList<Integer> scanNumList = new ArrayList<>();
                ArrayList<Double> rtList = new ArrayList<>();
                ArrayList<Double> intensityList = new ArrayList<>();

                for (Map.Entry<Integer, IScan> entry2 : scanMap.entrySet()) {

                    IScan scan = entry2.getValue();

                    // A spectrum that cannot be parsed is logged and the scan is skipped. The
                    // lists are filled only after this check, so they stay aligned index by index.
                    if (scan.getSpectrum() == null) {

                        try {

                            scan.fetchSpectrum();

                        } catch (FileParsingException e) {

                            e.printStackTrace();

                        }

                    }

                    if (scan.getSpectrum() == null) continue;

                    rtList.add(scan.getRt());
                    scanNumList.add(entry2.getKey());

                    double intensity = 0.0;

                    // Peaks from the first to the last returned index, inclusive, are summed. A
                    // null result leaves intensity at 0, so the scan still contributes a zero
                    // point.
                    int[] indexes = scan.getSpectrum().findMzIdxs(mzRange.getMin(), mzRange.getMax());

                    if (indexes != null) {

                        for (int i = indexes[0]; i <= indexes[1]; i++) {

                            intensity += scan.getSpectrum().getIntensities()[i];

                        }

                    }

                    intensityList.add(intensity);

                    maxIntensity += intensity;

                }

                // Traces with no signal anywhere in the widened window are dropped, but the
                // feature's chromatogram is still added further down.
                if (maxIntensity > 0.0) {

                    int[] scanNumArray = scanNumList.stream().mapToInt(i -> i).toArray();
                    double[] rtArray = rtList.stream().mapToDouble(i -> i).toArray();
                    double[] intensityArray = intensityList.stream().mapToDouble(i -> i).toArray();

                    // Copying lets the unsmoothed path use the raw values unchanged. The smoother
                    // receives the whole widened window, so points near the feature edges are
                    // smoothed using their outside neighbours.
                    double[] smoothedIntensityArray = Arrays.copyOf(intensityArray, intensityArray.length);

                    if (this.smoother != null)
                        smoothedIntensityArray = this.smoother.smooth(rtArray, intensityArray);

                    for (int i = 0; i < rtArray.length; i++) {

                        if (featureRange.contains(rtArray[i]))
                            chromatogram.addMsPoint(new MsPoint(mz, smoothedIntensityArray[i], scanNumArray[i]), rtArray[i]);

                    }

                    // Add zero-intensity points at the scans bordering the feature range
                    Integer previousScan = null;
                    Integer nextScan = null;

                    // scanMap is ordered by scan number, so previousScan ends as the last scan
                    // before the feature starts and nextScan is the first scan after it ends. With
                    // scans at 9.9, 10.0 … 10.5 and 10.6 for a 10.0–10.5 feature, the zero points
                    // land at 9.9 and 10.6.
                    for (Map.Entry<Integer, IScan> entry2 : scanMap.entrySet()) {

                        if (entry2.getValue().getRt() < featureRange.getMin())
                            previousScan = entry2.getKey();

                        if (entry2.getValue().getRt() > featureRange.getMax() && nextScan == null)
                            nextScan = entry2.getKey();

                    }

                    if (previousScan != null)
                        chromatogram.addMsPoint(new MsPoint(mz, 0.0, previousScan), scanMap.get(previousScan).getRt());

                    if (nextScan != null)
                        chromatogram.addMsPoint(new MsPoint(mz, 0.0, nextScan), scanMap.get(nextScan).getRt());

                }

            }

            // Added even when no trace had signal, in which case the chromatogram holds no points.
            chromatograms.add(chromatogram);

            this.completedSteps++;


        }

    }

    /**
     * Produces one range per entry of mzList, in its order; duplicate m/z values give duplicate
     * traces.
     */
    private Collection<Range> computeMzRanges() {

        Collection<Range> ranges = new ArrayList<>();

        for (Double mz : mzList) {

            Range mzRange = SpectrumUtils.toleranceRange(mz, mzWindowValue, massErrorType);
            ranges.add(mzRange);

        }

        return ranges;
    }


    @Override
    public Task copy() {

        // The copy shares the same input map and m/z collection, but gets a fresh output list and
        // smoother. stopRequested and keepScans are not carried over.
        ChromatogramExtractionTask clone = new ChromatogramExtractionTask(
                this.featureRanges, this.polarity, this.msLevel, this.mzList,
                this.mzWindowValue, this.massErrorType, this.doSmooth, this.smoothWindow);

        return clone;
    }

    /**
     * Returns the live collection that run fills, so it is complete only after the task finishes.
     */
    public Collection<ExtractedIROAPeakChromatogram> getChromatograms() {

        return chromatograms;

    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public void setKeepScans(boolean keepScans) {
        this.keepScans = keepScans;
    }
}
