/*
 * For one data file, loads the MS2 scans with their spectra and builds one tandem spectrum per
 * bin. Each bin's spectrum comes from scans near the bin's retention time whose isolation window
 * spans both its 12C and 13C monoisotopic m/z. The results are stored in spectraByBin, keyed by
 * bin identifier, and read through getSpectraByBin after run. run ends in FINISHED even when
 * loading or extraction threw, so a caller sees an empty or partial map rather than an error
 * state.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.main.DataSourceFactory;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.fileio.exceptions.FileParsingException;

public class MsmsExtractionTask extends BaseTask {
    private DataFile dataFile;

    private Collection<IROAFeatureBin> bins;
    private double mzTolerance;
    private MassErrorType errorType;
    private double rtTolerance;

    private LCMSData lcmsData;

    /**
     * A TreeMap keyed by bin identifier, so a later bin with the same identifier replaces the
     * earlier one.
     */
    private Map<String, TandemMassSpectrum> spectraByBin;

    public MsmsExtractionTask(DataFile dataFile, Collection<IROAFeatureBin> bins,
                              double mzTolerance, MassErrorType errorType, double rtTolerance) {
        this.dataFile = dataFile;
        this.bins = bins;

        this.mzTolerance = mzTolerance;
        this.errorType = errorType;
        this.rtTolerance = rtTolerance;

        spectraByBin = new TreeMap<>();
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        try {
            loadLcmsData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            extractBinMsms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The loaded scan data is released whether or not extraction succeeded.
        if (lcmsData != null) {
            lcmsData.releaseMemory();
        }
        setState(TaskState.FINISHED);
    }

    private void loadLcmsData() throws FileParsingException {
        lcmsData = DataSourceFactory.createLcmsData(dataFile);
        lcmsData.load(LCMSDataSubset.MS2_WITH_SPECTRA, this);
    }

    private void extractBinMsms() {
        statusMessage = "Extracting MSMS for individual bins ...";
        totalSteps = bins.size();
        completedSteps = 0;

        for (IROAFeatureBin bin : bins) {
            if (isCancelled()) {
                // Memory is released right away on cancel; run checks for null and releases it
                // again afterwards.
                lcmsData.releaseMemory();
                return;
            }

            // The window is the retention time plus or minus a third of the bin's RT range size.
            // For example, RT 5.0 with range 4.7 to 5.3 (size 0.6) searches 4.8 to 5.2.
            NavigableMap<Integer, IScan> ms2scans =
                    (NavigableMap)lcmsData.getScans().getScansByRtSpanAtMsLevel(bin.getRetentionTime() -
                            bin.getRtRange().getSize() / 3.0, bin.getRetentionTime() +
                            bin.getRtRange().getSize() / 3.0, 2);
            if (ms2scans.isEmpty()) {
                completedSteps++;
                continue;
            }

            List<IScan> scanList = new ArrayList<>();
            for (IScan scan : ms2scans.values()) {
                // Scans without precursor or isolation window information cannot be checked, so
                // they are skipped.
                if (scan.getPrecursor() == null || scan.getPrecursor().getMzRange() == null) {
                    continue;
                }

                // isolation window must cover both the 12C and the 13C monoisotopic peak
                if (scan.getPrecursor().getMzRange().getLo().doubleValue() < bin.getMonoisotopicMz() &&
                        scan.getPrecursor().getMzRange().getHi().doubleValue() > bin.getC13MonoisotopicMz()) {
                    scanList.add(scan);
                }
            }

            if (scanList.isEmpty()) {
                completedSteps++;
                continue;
            }

            // Peaks are kept only below one m/z unit past the 13C monoisotopic peak. For example,
            // a 13C peak at 306.1 keeps peaks under 307.1.
            TandemMassSpectrum msms = buildBinSpectrum(scanList, bin.getC13MonoisotopicMz() + 1.0);

            if (msms != null) {
                // The spectrum's parent is the base peak of the bin's representative feature.
                msms.setParent(bin.getRepresentativeFeature().getBasePeak());
                spectraByBin.put(bin.getBinIdentifier(), msms);
            }

            completedSteps++;
        }
    }

    private TandemMassSpectrum buildBinSpectrum(List<IScan> scans, double maxMz) {
        Collection<MsPoint> dataPoints = new ArrayList<>();

        for (IScan scan : scans) {
            List<MsPoint> peaks = RawDataReader.getPeaks(scan, 0.0);
            peaks = peaks.stream().filter(p -> p.getMz() < maxMz).collect(Collectors.toList());

            if (peaks.isEmpty()) {
                continue;
            }

            dataPoints.addAll(peaks);
        }

        if (dataPoints.isEmpty()) {
            return null;
        }

        // Points pooled from all selected scans are merged by bucket averaging, with buckets
        // defined by mzTolerance in errorType units.
        MsPoint[] spectrum = SpectrumUtils.bucketAveragePoints(dataPoints, mzTolerance, errorType)
                .toArray(new MsPoint[0]);
        SpectrumUtils.hasBromineLikePattern(spectrum, 1e5);

        return new TandemMassSpectrum(2, null, Arrays.asList(spectrum));
    }

    @Override
    public Task copy() {
        return new MsmsExtractionTask(dataFile, bins, mzTolerance, errorType, rtTolerance);
    }

    /**
     * Returns the live map, which is filled only after run has processed the bins.
     */
    public Map<String, TandemMassSpectrum> getSpectraByBin() {
        return spectraByBin;
    }
}
