package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;

/**
 * A spectrum averaged over the scans of one data file within a retention time range, at one MS
 * level and polarity. The points are held by the contained MassSpectrum.
 */
public class AverageMassSpectrum {

    private final DataFile dataFile;
    private final int msLevel;
    private final Range rtRange;
    private final Polarity polarity;
    private final MassSpectrum masSpectrum;

    public AverageMassSpectrum(DataFile dataFile, int msLevel, Range rtRange, Polarity polarity) {
        this.dataFile = dataFile;
        this.msLevel = msLevel;
        this.rtRange = rtRange;
        this.polarity = polarity;
        // Starts empty. Callers put the averaged points into it through getMasSpectrum.
        this.masSpectrum = new MassSpectrum();
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    public MassSpectrum getMasSpectrum() {
        return masSpectrum;
    }

    /**
     * A label such as "MS1 avg 10.20 ~ 10.80 (Positive) [file.mzML]".
     */
    @Override
    public String toString() {
        // Needs a non-null RT range and data file.
        return "MS" + msLevel + " avg " + rtRange.getFormattedString(ClusterFinderConfiguration.getRtFormat())
                + " (" + polarity + ") [" + dataFile.getFileName() + "]";
    }
}
