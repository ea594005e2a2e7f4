/*
 * Rebuilds chromatographic features for orphan IROA clusters from one raw data file. The
 * constructor reads the allowed isotope-ratio error from the assay's targeted IROA settings. run()
 * loads the LCMS data, takes the MS1 scan index, passes each cluster to reintegrateCluster, then
 * releases the loaded data. For each cluster, every isotope m/z becomes a ppm window, and
 * extractPeakPoints sums the intensity in that window per scan. Isotopes are accepted one after
 * another while their apex ratios match the expected pattern. Kept features go into
 * reintegratedFeatures and rejection reasons into clusterWarnings, and both are read through the
 * getters after run().
 */
package com.solleren.clusterfinder.analysis.discovery;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.search.AbstractSearchTask;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAOrphanCluster;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.MessageType;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

public class OrphanPeakReintegrator extends AbstractSearchTask {

    private IScanCollection scanCollection;
    private ScanIndex ms1Index;
    private Collection<IROAOrphanCluster> orphanClusters;
    private boolean requireSecondIsotope;
    /**
     * Holds a fraction, not a percent; the constructor replaces this default with the configured
     * percentage divided by 100.
     */
    private double maxRatioError = 0.2;

    /**
     * Reasons a cluster produced no feature, keyed by the cluster object, so lookups go through
     * IROAOrphanCluster's equals and hashCode.
     */
    private Map<IROAOrphanCluster, Collection<String>> clusterWarnings;
    /**
     * Only clusters whose finalized feature passes minBasePeakIntensity get an entry here.
     */
    private Map<IROAOrphanCluster, IROAFeature> reintegratedFeatures;

    public OrphanPeakReintegrator(DataFile dataFile, ParameterSet parameterSet, Collection<IROAOrphanCluster> orphanClusters) {
        super(dataFile, parameterSet);
        this.orphanClusters = orphanClusters;
        // The setting is a whole-number percentage; dividing by 100d keeps the result a double, so
        // 20 gives 0.2 rather than integer 0.
        maxRatioError = ((IntegerParameter) currentProject.getAssayPreferences(dataFile.getAssayMethod()).getParametersMap().get(SettingsClassMap.TARGETED_IROA)
                .getParameter("Max error in relative IROA isotopes intensity, %")).getIntegerValue() / 100d;
        // Always true here, so a missing or off-ratio second isotope rejects the whole cluster
        // instead of just ending the isotope walk.
        this.requireSecondIsotope = true;
        this.reintegratedFeatures = new HashMap<>();
        this.clusterWarnings = new HashMap<>();
    }

    /**
     * Creates the cluster's list on first use so later warnings for the same cluster append in
     * order.
     */
    protected void addWarning(IROAOrphanCluster cluster, String warning) {
        if (!clusterWarnings.containsKey(cluster)) {
            clusterWarnings.put(cluster, new ArrayList<>());
        }
        clusterWarnings.get(cluster).add(warning);
    }

    @Override
    public void run() {
        statusMessage = dataFile.getFileName() + "Reintegrating orphan peaks";
        setState(TaskState.PROCESSING);

        Map<DataFile, LCMSData> dataPair = null;
        try {
            // Loads only this task's file; the returned map is keyed by DataFile, hence the
            // containsKey check below.
            dataPair = RawDataReader.loadLcmsData(Collections.singleton(dataFile), 1, this);
        } catch (Exception e) {
            setState(TaskState.ERROR);
            taskError = new TaskError("Failed to read raw data file!", e, null);
        }

        if (dataPair == null || !dataPair.containsKey(dataFile)) {
            setState(TaskState.ERROR);
            taskError = new TaskError("Failed to read raw data file!", "Failed to read raw data file!", MessageType.ERROR, null);
        }

        try {
            lcmsData = dataPair.get(dataFile);
            scanCollection = lcmsData.getScans();
            // Spectra load on demand as scans are touched and are held with soft storage, which is
            // why extractPeakPoints refetches any spectrum that comes back null.
            scanCollection.isAutoloadSpectra(true);
            scanCollection.setDefaultStorageStrategy(StorageStrategy.SOFT);
            // Level 1 of the MS-level map is the MS1 index; only these scans are searched.
            ms1Index = scanCollection.getMapMsLevel2index().get(1);

            // Progress counters, advanced once per cluster even when that cluster threw.
            totalClusters = orphanClusters.size();
            processedClusters = 0;
            for (IROAOrphanCluster cluster : orphanClusters) {
                // Cancelling returns at once, which skips the memory release and the final state
                // update below.
                if (isCancelled()) {
                    return;
                }
                try {
                    // A failure in one cluster is printed and skipped so the remaining clusters
                    // are still processed.
                    reintegrateCluster(cluster);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                processedClusters++;
            }
        } catch (Exception e) {
            setState(TaskState.ERROR);
            taskError = new TaskError("Discovery reintegration failed!", e, null);
        }

        try {
            // Cleanup, release data from buffer
            if(dataPair!=null) {
                for (Map.Entry<DataFile, LCMSData> e : dataPair.entrySet()) {
                    e.getValue().releaseMemory();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // FINISHED is set only when no error was recorded, so an error leaves the task in ERROR.
        if (taskError == null) {
            statusMessage = dataFile.getFileName() + " - Finished discovery reintegration";
            setState(TaskState.FINISHED);
        }
    }

    /**
     * Builds an extracted-ion chromatogram for one m/z window, keyed by RT. For every usable scan
     * it sums all peak intensities inside mzRange, optionally runs the whole intensity trace
     * through intensityCorrector, and keeps the points whose RT falls in rtRange. When at least
     * two scans are inside rtRange, the nearest usable scans just before and after the window are
     * added as zero-intensity points so the peak closes at both ends.
     */
    private Map<Double, MsPoint> extractPeakPoints(Range mzRange, Range rtRange, Map<Integer, IScan> scanMap) {
        Map<Double, MsPoint> dataPoints = new TreeMap<>();
        double mz = mzRange.getAverage();
        List<Integer> scanCandidates = new ArrayList<>();
        Set<Integer> pickedScans = new TreeSet<>();
        List<Double> scanRts = new ArrayList<>();
        List<Double> fullIntensities = new ArrayList<>();

        Integer leftMarker = null, rightMarker = null;

        for (Map.Entry<Integer, IScan> entry : scanMap.entrySet()) {
            IScan scan = entry.getValue();
            // A spectrum can be absent under soft storage; if fetching fails it stays null and the
            // scan is left out of every list below, keeping the parallel lists aligned.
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

            scanRts.add(scan.getRt());
            scanCandidates.add(entry.getKey());
            if (rtRange.contains(scan.getRt())) {
                pickedScans.add(entry.getKey());
            }

            double totalIns = 0;
            // The result is used as an inclusive first/last index pair of peaks inside the window;
            // null means nothing matched and the scan contributes 0.
            int idx[] = scan.getSpectrum().findMzIdxs(mzRange.getMin(), mzRange.getMax());
            if (idx != null) {
                for (int k = idx[0]; k <= idx[1]; k++) {
                    totalIns += scan.getSpectrum().getIntensities()[k];
                }
            }
            // Scans outside rtRange are recorded too, so the corrector sees the full search
            // window.
            fullIntensities.add(totalIns);
        }

        int[] npick = scanCandidates.stream().mapToInt(i -> i).toArray();
        int[] pickIdx = pickedScans.stream().mapToInt(i -> i).toArray();

        double[] rts = scanRts.stream().mapToDouble(i -> i).toArray();
        double[] ins = fullIntensities.stream().mapToDouble(i -> i).toArray();

        // The uncorrected copy is used when no corrector is set; the corrector receives every scan
        // in the search window, not only those in rtRange.
        double[] ncIns = Arrays.copyOf(ins, ins.length);
        if (intensityCorrector != null) {
            ncIns = intensityCorrector.correct(rts, ins);
        }

        for (int i = 0; i < rts.length; i++) {
            if (rtRange.contains(rts[i])) {
                // The stored m/z is the window centre, not an observed peak m/z; the third
                // argument is the scan number.
                MsPoint msp = new MsPoint(mz, ncIns[i], npick[i]);
                dataPoints.put(rts[i], msp);
            }
        }

        // Markers need at least two scans inside rtRange; pickIdx is ascending because pickedScans
        // is a TreeSet.
        if (pickIdx.length > 1) {

            int start = pickIdx[0];
            int end = pickIdx[pickIdx.length - 1];

            // To zero, left marker
            for (int i = 0; i < npick.length; i++) {
                // There is no break, so the last scan number below start wins; that is the nearest
                // one only because scanMap is iterated in ascending key order.
                if (npick[i] < start) {
                    leftMarker = npick[i];
                }
            }

            // To zero, right marker
            for (int i = 0; i < npick.length; i++) {
                // Breaks at the first scan above end, the nearest following one. Example: usable
                // scans 10, 12, 14, 16 and 18, with 12 to 16 in the RT range, give left marker 10
                // and right marker 18.
                if (npick[i] > end) {
                    rightMarker = npick[i];
                    break;
                }
            }
        }

        if (leftMarker != null) {
            MsPoint msp = new MsPoint(mz, 0, leftMarker);
            // Placed at the marker scan's own RT, which lies outside rtRange, so it cannot
            // overwrite a real point.
            dataPoints.put((scanMap.get(leftMarker).getRt()), msp);
        }

        if (rightMarker != null) {
            MsPoint msp = new MsPoint(mz, 0, rightMarker);
            dataPoints.put((scanMap.get(rightMarker).getRt()), msp);
        }

        return dataPoints;
    }

    /**
     * Walks the cluster's isotopes in pattern order, extracting each over the cluster RT range
     * into one chromatogram. It returns with a warning when the first isotope is empty, or when
     * the second is empty or off-ratio (requireSecondIsotope is set). For later isotopes, a ratio
     * failure or an empty trace only stops the walk and keeps the isotopes already added. The
     * points then become C12 or C13 points by pattern class, and the feature is kept only if its
     * base peak exceeds minBasePeakIntensity.
     */
    private void reintegrateCluster(IROAOrphanCluster cluster) {
        IROAFeature f = new IROAFeature(dataFile, cluster.getRtRange());
        f.setCharge(cluster.getCharge());

        ExtractedIROAPeakChromatogram chromatogram = new ExtractedIROAPeakChromatogram(f);
        Range elutionRange = cluster.getRtRange();

        double sp = elutionRange.getSize();
        // Widens the elution range by its own width on each side; for 5.0 to 5.4 min the search
        // covers 4.6 to 5.8 min, giving the corrector and the zero markers context around the
        // peak.
        Range searchRange = new Range(elutionRange.getMin() - sp, elutionRange.getMax() + sp);
        // Keeps only MS1 scans of the task polarity inside the search window. Collectors.toMap
        // builds an unordered map, so it is re-sorted by scan number right after, which the marker
        // search in extractPeakPoints relies on.
        Map<Integer, IScan> allScans = ms1Index.getNum2scan().entrySet().stream()
                .filter((scan) -> scan.getValue().getPolarity().equals(this.scanPolarity))
                .filter((scan) -> searchRange.contains(scan.getValue().getRt()))
                .collect(Collectors.toMap(scan -> scan.getKey(), scan -> scan.getValue()));

        allScans = new TreeMap<>(allScans);

        MsPoint[] obsPattern = cluster.getIsotopicPattern();
        // C13 orphans use the reversed pattern, so index 0 and the ratio checks follow that
        // reversed order.
        if (cluster.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
            obsPattern = cluster.getReverseIsotopicPattern();
        }

        Range[] ranges = buildIsotopeRanges(obsPattern);
        double maxInts[] = new double[ranges.length];
        double sumInts[] = new double[ranges.length];

        for (int i = 0; i < ranges.length; i++) {
            Range currentRange = ranges[i];
            Map<Double, MsPoint> dataPoints = extractPeakPoints(currentRange, elutionRange, allScans);
            double sumInt = dataPoints.values().stream().mapToDouble(m -> m.getIntensity()).sum();
            sumInts[i] = sumInt;

            // max() needs a non-empty stream, hence the sumInt guard.
            maxInts[i] = 0;
            if (sumInt > 0) {
                maxInts[i] = dataPoints.values().stream().mapToDouble(m -> m.getIntensity()).max().getAsDouble();
            }

            if (i == 0 && sumInt == 0) {
                addWarning(cluster, "Could not find monoisotopic peak at " + ClusterFinderConfiguration.getMzFormat().format(obsPattern[0].getMz()));
                return;
            }

            if (i == 1 && sumInt == 0 && requireSecondIsotope) {
                addWarning(cluster, "Could not find second isotope peak at " + ClusterFinderConfiguration.getMzFormat().format(obsPattern[1].getMz()));
                return;
            }

            if (i > 0) {
                // Relative deviation of the observed isotope ratio from the expected pattern ratio
                double rp = obsPattern[i].getIntensity() / obsPattern[i - 1].getIntensity();
                // Compares apex intensities, not sums. Example: expected 100 then 50 gives rp 0.5;
                // observed apexes 1000 and 700 give rp2 0.7 and diff 0.4, which fails a 0.2 limit.
                // The previous apex is always positive here, because an empty earlier isotope has
                // already returned or ended the loop.
                double rp2 = maxInts[i] / maxInts[i - 1];
                double diff = Math.abs(rp - rp2) / rp;

                if (diff > maxRatioError) {
                    if (i == 1 && requireSecondIsotope) {
                        addWarning(cluster, "Error in IROA peak ratio between "
                                + ClusterFinderConfiguration.getMzFormat().format(obsPattern[i - 1].getMz())
                                + " and " + ClusterFinderConfiguration.getMzFormat().format(obsPattern[i].getMz())
                                + " above set limit of " + ClusterFinderConfiguration.getPpmFormat().format(maxRatioError));
                        return;
                    } else {
                        // Isotopes after the second are optional: extending the pattern stops, but
                        // the points already added are kept.
                        break;
                    }
                }
            }

            // An empty isotope ends the walk even when the ratio check let it through.
            if (sumInt == 0) {
                break;
            }

            // Adds each accepted isotope's points, zero markers included, with their RT.
            dataPoints.entrySet().stream().forEach((peakMap) -> {
                MsPoint msp = peakMap.getValue();
                chromatogram.addMsPoint(msp, peakMap.getKey());
            });
        }

        // The pattern class decides whether the points become the C12 or the C13 trace; any other
        // class adds neither.
        if (cluster.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) {
            for (Map.Entry<MsPoint, Double> xic : chromatogram.getPointRtMap().entrySet()) {
                f.addC12MsPoint(xic.getKey(), xic.getValue());
            }
        }

        if (cluster.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
            for (Map.Entry<MsPoint, Double> xic : chromatogram.getPointRtMap().entrySet()) {
                f.addC13MsPoint(xic.getKey(), xic.getValue());
            }
        }

        f.finalizePeak();
        // Features at or below minBasePeakIntensity are dropped without a warning.
        if (f.getBasePeak().getIntensity() > minBasePeakIntensity) {
            reintegratedFeatures.put(cluster, f);
        }
    }

    /**
     * One ppm window per pattern m/z, in pattern order, so ranges[i] pairs with obsPattern[i].
     */
    private Range[] buildIsotopeRanges(MsPoint[] obsPattern) {
        Range[] ranges = new Range[obsPattern.length];
        for (int i = 0; i < obsPattern.length; i++) {
            ranges[i] = SpectrumUtils.ppmRange(obsPattern[i].getMz(), ppmTolerance);
        }
        return ranges;
    }

    @Override
    public Task duplicate() {
        // The copy shares the same cluster collection, but its results and warnings start empty.
        return new OrphanPeakReintegrator(this.dataFile, this.parameterSet, orphanClusters);
    }

    /**
     * Returns the live map, not a copy; it fills only as run() proceeds.
     */
    public Map<IROAOrphanCluster, Collection<String>> getClusterWarnings() {
        return clusterWarnings;
    }

    public Map<IROAOrphanCluster, IROAFeature> getReintegratedFeatures() {
        return reintegratedFeatures;
    }


}
