/*
 * Builds one averaged spectrum per data file by reading the points inside a retention time range,
 * mass tolerance and polarity, as a progress-reporting background task. run converts the polarity
 * to the reader library's enum, loads LC-MS data for all files into a shared map, then calls
 * extractSpectrum per file, which looks its data up there. Non-empty spectra go to both the task's
 * result list and the file's user spectra.
 */
package com.solleren.clusterfinder.extraction.chromatogram;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import umich.ms.datatypes.LCMSData;

/**
 * Extracts a user defined average spectrum over a retention time range from each data file.
 */
public class SpectrumExtractor extends BaseTask {

    private Collection<DataFile> files;
    private Range rtRange;
    private Double massTolerance;
    private MassErrorType massErrorType;
    private Polarity polarity;
    private Collection<AverageMassSpectrum> spectra;
    /**
     * Filled in run before any extraction; extractSpectrum expects an entry for every file.
     */
    private Map<DataFile, LCMSData> lcmsDataByFile;

    public SpectrumExtractor(Collection<DataFile> files, Range rtRange, Double
            massTolerance, MassErrorType massErrorType, Polarity polarity) {
        this.files = files;
        this.rtRange = rtRange;
        this.massTolerance = massTolerance;
        this.massErrorType = massErrorType;
        this.polarity = polarity;
        this.spectra = new ArrayList<>();
        this.statusText = "Extracting spectra";
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);
        totalItems = files.size();
        processedItems = 0;
        // Any polarity other than Negative reads as positive.
        umich.ms.datatypes.scan.props.Polarity polarity = umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        if (this.polarity.equals(Polarity.Negative)) {
            polarity = umich.ms.datatypes.scan.props.Polarity.NEGATIVE;
        }
        try {
            // All files are loaded before the loop, so extractSpectrum only looks data up.
            lcmsDataByFile = RawDataReader.loadLcmsData(files, 1, this);
            for (DataFile file : files) {
                extractSpectrum(file, rtRange, massTolerance, massErrorType, polarity);
                // Counts a file only after its extraction returns, so progress stops at the
                // failing file.
                processedItems++;
            }
        } catch (Throwable t) {
            setStatus(TaskState.ERROR);
            taskError = new TaskError("Spectrum extraction failed!", t, null);
            return;
        }
        setStatus(TaskState.FINISHED);
    }

    private void extractSpectrum(DataFile file, Range rtRange, Double massTolerance, MassErrorType massErrorType,
            umich.ms.datatypes.scan.props.Polarity polarity) {
        statusText = "Extracting average spectrum from " + file.getFileName();
        // Stores the application's polarity, while reading below uses the converted library value.
        AverageMassSpectrum spectrum = new AverageMassSpectrum(file, 1, rtRange, this.polarity);
        LCMSData data = lcmsDataByFile.get(file);
        Collection spectrumDataPonints = RawDataReader.readPoints(data, rtRange, massTolerance, massErrorType, polarity, 0.0);
        // A file with no points in range adds nothing to either collection.
        if (!spectrumDataPonints.isEmpty()) {
            spectrum.getMasSpectrum().addDataPoints(spectrumDataPonints);
            spectra.add(spectrum);
            file.getUserSpectra().add(spectrum);
        }
        // Runs for each file whether or not points were found.
        data.releaseMemory();
    }

    @Override
    public Task copy() {
        // Same settings, but the copy starts with an empty result list.
        return new SpectrumExtractor(files, rtRange, massTolerance, massErrorType, polarity);
    }

    public Collection<AverageMassSpectrum> getSpectra() {
        // Returns the live list the task appends to.
        return this.spectra;
    }

}
