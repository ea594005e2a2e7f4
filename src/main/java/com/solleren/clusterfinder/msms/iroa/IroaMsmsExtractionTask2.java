/*
 * For one data file, loads the whole raw run and searches, for each IROA feature, the MS2 scans
 * within the retention-time span of the feature's representative and flanking scans. The loaded
 * run in lcmsData is shared by every helper and released once the search ends. run calls
 * loadRawData, then attachTandemSpectra, which asks collectTandemSpectra for each feature.
 * collectTandemSpectra prefers a single MS2 scan whose isolation window holds both the C12 and C13
 * monoisotopic peaks, and falls back to createTandemSpectrum for each candidate scan. The spectra
 * found are attached to the feature's spectrum and also grouped as a composite.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SpectrumIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.DataSourceFactory;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.xmlbased.AbstractXMLBasedDataSource;
import umich.ms.util.DoubleRange;

public class IroaMsmsExtractionTask2 extends BaseTask {
    private DataFile df;
    private Collection<IROAFeature> iroaFeatures;
    /**
     * mzTolerance, read according to massErrorType, is used to match the feature m/z against MS1
     * peaks in createTandemSpectrum.
     */
    private double mzTolerance;
    private MassErrorType massErrorType;
    private double rtWindow;
    /**
     * Half width of the isolation window built around the precursor target when a scan reports no
     * usable range.
     */
    private double mzHalfWindow;
    private LCMSData lcmsData;

    private Polarity polarity;
    /**
     * Any assay polarity other than Negative maps to POSITIVE; MS2 candidates are filtered on this
     * value.
     */
    private umich.ms.datatypes.scan.props.Polarity ionPolarity;

    public IroaMsmsExtractionTask2(DataFile df, Collection<IROAFeature> iroaFeatures, double mzTolerance, MassErrorType
            massErrorType, double rtWindow, double mzHalfWindow) {
        this.df = df;
        this.iroaFeatures = iroaFeatures;
        this.mzTolerance = mzTolerance;
        this.massErrorType = massErrorType;
        this.rtWindow = rtWindow;
        this.mzHalfWindow = mzHalfWindow;
        this.polarity = df.getAssayMethod().getPolarity();
        this.ionPolarity = umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        if (polarity.equals(Polarity.Negative)) {
            this.ionPolarity = umich.ms.datatypes.scan.props.Polarity.NEGATIVE;
        }
    }

    @Override
    public void run() {
        statusText = "Extracting MSMS for IROA features in " + df.getFileName();
        totalSteps = iroaFeatures.size();
        completedSteps = 0;
        setState(TaskState.PROCESSING);
        boolean failed = false;
        try {
            loadRawData();
        } catch(Throwable t) {
            failed = true;
            setState(TaskState.ERROR);
            t.printStackTrace();
        }
        try {
            attachTandemSpectra();
        } catch(Exception e) {
            failed = true;
            setState(TaskState.ERROR);
            e.printStackTrace();
        }
        // Memory is released after both steps, whatever their outcome.
        if (lcmsData != null) {
            lcmsData.releaseMemory();
        }
        // FINISHED is set only when neither step threw, data was loaded and the task was not
        // cancelled; otherwise ERROR or the cancelled state stays.
        if (!failed && lcmsData != null && !isCancelled()) {
            setState(TaskState.FINISHED);
        }
    }

    protected void attachTandemSpectra() {
        if(isCancelled()) {
            lcmsData.releaseMemory();
            return;
        }
        statusText = "Looking up MSMS data in " + df.getFileName();
        totalSteps = iroaFeatures.size();
        completedSteps = 0;
        for (IROAFeature f : iroaFeatures) {
            if(isCancelled()) {
                lcmsData.releaseMemory();
                return;
            }
            Collection<TandemMassSpectrum> spectra = collectTandemSpectra(f);
            // Features with no matching spectra are left unchanged; the others get each spectrum
            // added, plus a composite built from all of them.
            if (!spectra.isEmpty()) {
                spectra.stream()
                        .forEach(s -> f.getSpectrum().addTandemMs(s));
                f.setCompositeTandemMs(new CompositeTandemMs(spectra));
            }
            completedSteps++;
        }
    }

    private void loadRawData() throws FileParsingException {
        AbstractXMLBasedDataSource ds = DataSourceFactory.createDataSource(Paths.get(ClusterFinderCore
                .getCurrentProject().getProjectDirectory().getAbsolutePath(), df.getLocalPath()));
        // If no data source can be created, the state becomes ERROR and lcmsData stays null, which
        // keeps run from reaching FINISHED.
        if(ds == null) {
            setState(TaskState.ERROR);
            return;
        }
        lcmsData = new LCMSData(ds);
        lcmsData.load(LCMSDataSubset.WHOLE_RUN, this);
    }

    protected Collection<TandemMassSpectrum> collectTandemSpectra(IROAFeature f) {
        Collection<TandemMassSpectrum> ms2s = new ArrayList<>();
        if(isCancelled()) {
            lcmsData.releaseMemory();
            return ms2s;
        }
        if(lcmsData == null || lcmsData.getScans() == null) {
            return ms2s;
        }
        // Both the C12 and C13 monoisotopic peaks are required; the search compares window
        // positions against both m/z values.
        if(f.getC12monoisotopicPeak() == null || f.getC13monoisotopicPeak() == null) {
            return ms2s;
        }

        double mz1 = f.getC12monoisotopicPeak().getMz();
        double mz2 = f.getC13monoisotopicPeak().getMz();

        List<Integer> scanNumbers = f.getScanWithFlanks(f.getRepresentativeScanNumber());

        double minRt = Double.MAX_VALUE;
        double maxRt = Double.MIN_VALUE;

        // Scans missing from the retention map are ignored. Example: flanks at RT 4.10, 4.15 and
        // 4.20 give a span of 4.10 to 4.20.
        for(int sn : scanNumbers) {
            Double rt = f.getScanRetentionMap().get(sn);
            if(rt != null) {
                if(rt < minRt) minRt = rt;
                if(rt > maxRt) maxRt = rt;
            }
        }

        // If no flanking scan had a retention time, the sentinels are unchanged and no search is
        // done.
        if(minRt == Double.MAX_VALUE || maxRt == Double.MIN_VALUE) {
            return ms2s;
        }

        // The returned map is keyed by MS level, so key 2 selects the MS2 scans in the span.
        TreeMap<Integer, NavigableMap<Integer, IScan>> scanMap = lcmsData.getScans().getScansByRtSpan(minRt, maxRt);
        if(scanMap == null || scanMap.get(2) == null) {
            return ms2s;
        }

        List<IScan> candidates = scanMap.get(2).values().stream()
                .filter(s -> s.getPolarity().equals(ionPolarity))
                .collect(Collectors.toList());
        if(candidates.isEmpty()) {
            return ms2s;
        }

        // Pick the MS2 scan whose isolation window holds both isotopic peaks and is centred closest on them
        IScan bestScan = null;
        double bestDist = Double.MAX_VALUE;

        // Example: mz1 300.10 and mz2 315.15 give a centre of 307.625. Window 295 to 320 (centre
        // 307.5, distance 0.125) beats window 300 to 325 (distance 4.875). Strict less-than keeps
        // the first scan on ties.
        for(IScan s : candidates) {
            if(s.getPrecursor() == null) continue;

            DoubleRange isolation = s.getPrecursor().getMzRange();
            if(isolation == null || isolation.length() == 0) {
                Double target = s.getPrecursor().getMzTarget();
                if(target == null || !(target > 0)) continue;
                // When the scan reports no range, or a zero-length one, a window is built as
                // target ± mzHalfWindow; a scan with no positive target is skipped.
                isolation = new DoubleRange(target - mzHalfWindow, target + mzHalfWindow);
            }

            if(isolation.contains(mz1) && isolation.contains(mz2)) {
                double isolationCenter = (isolation.getLo() + isolation.getHi()) / 2;
                double featureCenter = (mz1 + mz2) / 2;
                double dist = Math.abs(featureCenter - isolationCenter);
                if(dist < bestDist) {
                    bestDist = dist;
                    bestScan = s;
                }
            }
        }

        // When no window holds both peaks, every candidate is tried for the C12 m/z alone, so
        // several spectra may be returned.
        if(bestScan == null) {
            for(IScan s : candidates) {
              TandemMassSpectrum  ms2 = createTandemSpectrum(s, mz1);
                if(ms2 != null) {
                    ms2s.add(ms2);
                }
            }
            return ms2s;
        }

        // The peak data is fetched lazily; a parse failure is printed and then shows up as an
        // empty peak list below.
        if(bestScan.getSpectrum() == null) {
            try {
                bestScan.fetchSpectrum();
            } catch (FileParsingException e1) {
                e1.printStackTrace();
            }
        }

        Collection<MsPoint> data = RawDataReader.getPeaks(bestScan, 0.0);
        if(data.isEmpty()) {
            return ms2s;
        }

        // Two spectra share the same peak collection and scan numbers, one with the C12 and one
        // with the C13 m/z as parent, each with a fixed parent intensity of 999.0 and marked
        // DIA-sourced.
        TandemMassSpectrum msms1 = new TandemMassSpectrum(2, new MsPoint(mz1, 999.0));
        msms1.setSpectrum(data);
        msms1.setParentScanNumber(bestScan.getPrecursor().getParentScanNum());
        msms1.setScanNumber(bestScan.getNum());
        msms1.setDiaSourced(true);
        ms2s.add(msms1);

        TandemMassSpectrum msms2 = new TandemMassSpectrum(2, new MsPoint(mz2, 999.0));
        msms2.setSpectrum(data);
        msms2.setParentScanNumber(bestScan.getPrecursor().getParentScanNum());
        msms2.setScanNumber(bestScan.getNum());
        msms2.setDiaSourced(true);
        ms2s.add(msms2);

        return ms2s;
    }

    /**
     * Returns null on cancellation, a missing spectrum or precursor, a window that does not
     * contain mz, a missing parent MS1 scan, or no MS1 peak within tolerance.
     */
    protected TandemMassSpectrum createTandemSpectrum(IScan s, double mz) {
        if (isCancelled()) {
            lcmsData.releaseMemory();
            return null;
        }
        if (s.getSpectrum() == null) {
            try {
                s.fetchSpectrum();

            } catch (FileParsingException e1) {
                e1.printStackTrace();
            }
        }
        if (s.getSpectrum() == null) {
            return null;
        }
        if (s.getPrecursor() == null) {
            return null;
        }

        DoubleRange isolation = s.getPrecursor().getMzRange();
        if (isolation == null || isolation.length() == 0) {
            Double target = s.getPrecursor().getMzTarget();
            if (target == null || !(target > 0)) return null;
            isolation = new DoubleRange(target - mzHalfWindow, target + mzHalfWindow);
        }

        if (!isolation.contains(mz)) {
            return null;
        }

        Integer parentScanNum = s.getPrecursor().getParentScanNum();
        // The parent MS1 scan supplies the actual precursor peak that becomes the spectrum's
        // parent.
        IScan ms1Scan = parentScanNum == null ? null : lcmsData.getScans().getScanByNum(parentScanNum);
        if (ms1Scan == null) {
            return null;
        }
        if (ms1Scan.getSpectrum() == null) {
            try {
                ms1Scan.fetchSpectrum();
            } catch (FileParsingException e2) {
                e2.printStackTrace();
            }
        }
        if (ms1Scan.getSpectrum() == null) {
            return null;
        }

        Range tolerance = SpectrumUtils.toleranceRange(mz, mzTolerance, massErrorType);
        // The search is limited to MS1 peaks inside the isolation window, with both index bounds
        // inclusive, as the loop uses less-than-or-equal.
        int[] rangeIndices = ms1Scan.getSpectrum().findMzIdxs(isolation.getLo(), isolation.getHi());
        if (rangeIndices == null) {
            return null;
        }

        int bestIdx = -1;
        // Starting at 0 means a zero-intensity peak is never chosen.
        double bestIntensity = 0;
        double[] mzs = ms1Scan.getSpectrum().getMZs();
        double[] intensities = ms1Scan.getSpectrum().getIntensities();


        for (int idx = rangeIndices[0]; idx <= rangeIndices[1]; idx++) {
            // Example: if the tolerance range is 300.097 to 300.103, peaks at 300.098 (50000) and
            // 300.102 (80000) both match, and 300.102 is chosen as the more intense.
            if (tolerance.contains(mzs[idx])) {
                if (intensities[idx] > bestIntensity) {
                    bestIntensity = intensities[idx];
                    bestIdx = idx;
                }
            }
        }

        if (bestIdx == -1) {
            return null;
        }

        double bestMz = mzs[bestIdx];

        TandemMassSpectrum tanSpectrum = TandemMassSpectrum.create();
        Collection<MsPoint> spectrum = RawDataReader.getPeaks(s, 0.0);
        tanSpectrum.getSpectrum().addAll(spectrum);
        tanSpectrum.setScanNumber(s.getNum());
        // Uses the isolation window determined above, including the target-based window when the
        // scan reports no range.
        tanSpectrum.setIsolationWindow(new Range(isolation));
        tanSpectrum.setSpectrumIdentity(new SpectrumIdentity());
        // The parent takes the measured MS1 m/z and intensity, not the target mz passed in.
        tanSpectrum.setParent(new MsPoint(bestMz, ms1Scan.getSpectrum().getIntensities()[bestIdx]));
        return tanSpectrum;
    }

    @Override
    public Task copy() {
        // The copy is built from the same inputs; loaded data and polarity are set again by the
        // new instance.
        return new IroaMsmsExtractionTask2(df, iroaFeatures, mzTolerance, massErrorType, rtWindow, mzHalfWindow);
    }
}
