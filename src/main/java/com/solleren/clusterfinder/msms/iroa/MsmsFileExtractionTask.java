/*
 * Turns each MS2 scan of one raw data file that has a precursor m/z and at least one peak into an
 * MS feature that holds the scan's tandem spectrum. run opens the file through DataSourceFactory
 * and loads the level-2 scans with their spectra. It then walks those scans in ascending scan
 * number and hands each one to createFeature, which returns null for any scan it skips. The
 * features collect in the list that getFeatures returns, so that list is complete only once the
 * task is FINISHED.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.raw.MSMSExtractionParameterSet;
import com.solleren.clusterfinder.main.DataSourceFactory;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NavigableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scancollection.ScanIndex;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.util.DoubleRange;

/**
 * Reads the MS2 scans of one data file and makes one MS feature per scan that has a precursor:
 * the feature sits at the scan's retention time and carries the scan's tandem spectrum with the
 * precursor ion as parent.
 */
public class MsmsFileExtractionTask extends BaseTask {

    private static final Logger LOG = LoggerFactory.getLogger(MsmsFileExtractionTask.class);

    private final DataFile dataFile;
    private final MSMSExtractionParameterSet parameterSet;
    private final Collection<MsFeature> features;

    public MsmsFileExtractionTask(DataFile dataFile, MSMSExtractionParameterSet parameterSet) {
        this.dataFile = dataFile;
        this.parameterSet = parameterSet;
        this.features = new ArrayList<>();
        this.description = "Extracting MSMS features from " + dataFile.getFileName();
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        LCMSData data = DataSourceFactory.createLcmsData(dataFile);
        if (data == null) {
            errorMessage = "Raw data file for " + dataFile.getFileName() + " can not be opened";
            setState(TaskState.ERROR);
            return;
        }
        try {
            data.load(LCMSDataSubset.MS2_WITH_SPECTRA, this);
            // A file without MS2 scans has no level-2 entry, so ms2Index is null and the task
            // finishes with no features.
            ScanIndex ms2Index = data.getScans().getMapMsLevel2index().get(2);
            NavigableMap<Integer, IScan> scans = ms2Index == null ? null : ms2Index.getNum2scan();
            if (scans != null) {
                // These counters form the pair that BaseTask.getProgress reads for this task: 40
                // of 200 scans done gives 0.2.
                totalSteps = scans.size();
                processedSteps = 0;
                for (IScan scan : scans.values()) {
                    // cancel() has already set the state to CANCELED, so returning here leaves it
                    // there.
                    if (isCancelled()) {
                        return;
                    }
                    MsFeature feature = createFeature(scan);
                    if (feature != null) {
                        features.add(feature);
                    }
                    processedSteps++;
                }
            }
            setState(TaskState.FINISHED);
        } catch (FileParsingException e) {
            LOG.error("MSMS extraction failed for {}", dataFile.getFileName(), e);
            errorMessage = "MSMS extraction failed for " + dataFile.getFileName() + ": " + e.getMessage();
            exception = e;
            setState(TaskState.ERROR);
        } finally {
            // Runs on every exit after the data was created, including cancellation and parsing
            // errors, so the loaded scans are released each time.
            data.releaseMemory();
        }
    }

    /**
     * @return the feature of the scan, or null when the scan has no precursor or no peaks
     */
    private MsFeature createFeature(IScan scan) throws FileParsingException {
        // A scan without a precursor or without its target m/z has no parent ion and is skipped.
        if (scan.getPrecursor() == null || scan.getPrecursor().getMzTarget() == null) {
            return null;
        }
        // The spectrum may not be in memory yet; fetchSpectrum reads it and may throw
        // FileParsingException, which ends run in ERROR.
        if (scan.getSpectrum() == null) {
            scan.fetchSpectrum();
        }
        ISpectrum spectrum = scan.getSpectrum();
        if (spectrum == null || spectrum.getMZs().length == 0) {
            return null;
        }
        Collection<MsPoint> peaks = new ArrayList<>(spectrum.getMZs().length);
        for (int i = 0; i < spectrum.getMZs().length; i++) {
            // The m/z and intensity arrays are read at the same index, and each peak also keeps
            // the scan number.
            peaks.add(new MsPoint(spectrum.getMZs()[i], spectrum.getIntensities()[i], scan.getNum()));
        }
        double precursorMz = scan.getPrecursor().getMzTarget();
        Double precursorIntensity = scan.getPrecursor().getIntensity();
        Polarity polarity = scan.getPolarity() == null ? null : Polarity.getValueBySign(scan.getPolarity().getSign());

        // A missing precursor intensity is stored as 0 in the parent point, and polarity stays
        // null when the scan reports none.
        TandemMassSpectrum msms = new TandemMassSpectrum(2,
                new MsPoint(precursorMz, precursorIntensity == null ? 0d : precursorIntensity), peaks, polarity);
        msms.setScanNumber(scan.getNum());
        msms.setParentScanNumber(scan.getPrecursor().getParentScanNum());
        DoubleRange isolation = scan.getPrecursor().getMzRange();
        // The isolation window is set only for a range of positive width; a missing or zero-width
        // range leaves it unset.
        if (isolation != null && isolation.length() > 0) {
            msms.setIsolationWindow(new Range(isolation.getLo(), isolation.getHi()));
        }
        MassSpectrum massSpectrum = new MassSpectrum();
        massSpectrum.addTandemMs(msms);

        // The name joins the formatted precursor m/z and retention time with an underscore, so two
        // scans that match after formatting get the same name.
        MsFeature feature = new MsFeature(scan.getRt(), polarity);
        feature.setName(ClusterFinderConfiguration.getMzFormat().format(precursorMz) + "_"
                + ClusterFinderConfiguration.getRtFormat().format(scan.getRt()));
        feature.setObservedSpectrum(massSpectrum);
        return feature;
    }

    @Override
    public Task copy() {
        // A fresh instance starts WAITING with its own empty feature list instead of sharing this
        // one.
        return new MsmsFileExtractionTask(dataFile, parameterSet);
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    /**
     * Returns the live list that run fills, not a copy.
     */
    public Collection<MsFeature> getFeatures() {
        return features;
    }
}
