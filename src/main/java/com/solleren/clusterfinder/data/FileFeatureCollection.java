/*
 * Holds the LC-MS features found in one data file, kept in insertion order, with duplicates
 * dropped according to the features' equality.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

public class FileFeatureCollection implements Serializable {

    private static final long serialVersionUID = -1271532992346253342L;

    private DataFile datafile;
    private Collection<LCMSFeature> features;

    protected FileFeatureCollection() {

    }

    public FileFeatureCollection(DataFile datafile) {
        this.datafile = datafile;
        features = new LinkedHashSet<>();
    }

    public Collection<LCMSFeature> getFeatures() {
        return features;
    }

    @Override
    public String toString() {
        // This needs datafile to be set, as the public constructor does; for example, it prints
        // "sample (3 features)".
        return datafile.getFileName() + " (" + features.size() + " features)";
    }

    public void addFeature(LCMSFeature feature) {
        this.features.add(feature);
    }

}
