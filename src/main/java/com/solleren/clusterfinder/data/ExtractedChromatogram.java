package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.raw.ExtractedIonData;

import java.util.Collection;

/**
 * Ion chromatograms a user extracted from one data file; kept with the file (see
 * DataFile.getChromatograms()).
 */
public class ExtractedChromatogram {

    private final DataFile dataFile;
    private final Collection<ExtractedIonData> traces;

    public ExtractedChromatogram(DataFile dataFile, Collection<ExtractedIonData> traces) {
        this.dataFile = dataFile;
        // The collection is stored as given, so changes the caller makes to it later show through
        // getTraces().
        this.traces = traces;
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    public Collection<ExtractedIonData> getTraces() {
        return traces;
    }

    @Override
    public String toString() {
        return "XIC " + dataFile.getFileName();
    }
}
