package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.data.DataFile;

import umich.ms.datatypes.LCMSData;

/**
 * Hands out the LC-MS data object of a data file from the application's cache. A file not in the
 * cache gets a new data object for its raw file, with nothing loaded yet, which is then cached
 * while a project is open.
 */
public final class LcmsDataProvider {

    private LcmsDataProvider() {
    }

    /**
     * @return the cached or new data object, or null when the raw file can not be opened
     */
    public static LCMSData getLcmsData(DataFile dataFile) {
        LCMSData data = ClusterFinderCore.getLcmsData(dataFile);
        if (data == null) {
            data = DataSourceFactory.createLcmsData(dataFile);
            // A null is never cached, so a raw file that appears later is opened on the next call.
            // Nothing is loaded here; callers load what they need.
            if (data != null) {
                ClusterFinderCore.putLcmsData(dataFile, data);
            }
        }
        return data;
    }
}
