/*
 * Records what happened when one library feature was searched in one data file. It holds two
 * flags, for whether the C12 and C13 shoulders were found, and two lists of error messages, one
 * for the search stage and one for the reintegration stage. The caller builds it with the feature
 * and file, then sets the flags and adds errors as the work goes on.
 */
package com.solleren.clusterfinder.data;

import java.util.ArrayList;
import java.util.Collection;

public class SearchLogObject {

    private IROALibraryFeature libFeature;
    private DataFile dataFile;
    /**
     * Both flags stay false until their setters are called.
     */
    private boolean c12ShoulderFound;
    private boolean c13ShoulderFound;

    /**
     * Both lists start empty, and the getters return the live lists, so anything added through a
     * getter lands in the same list as the add methods use.
     */
    private Collection<String> searchErrors;
    private Collection<String> reintegrationErrors;

    public SearchLogObject(IROALibraryFeature libFeature, DataFile dataFile) {
        this.libFeature = libFeature;
        this.dataFile = dataFile;
        searchErrors = new ArrayList<>();
        reintegrationErrors = new ArrayList<>();
    }

    public boolean isC12ShoulderFound() {
        return c12ShoulderFound;
    }

    public void setC12ShoulderFound(boolean c12ShoulderFound) {
        this.c12ShoulderFound = c12ShoulderFound;
    }

    public boolean isC13ShoulderFound() {
        return c13ShoulderFound;
    }

    public void setC13ShoulderFound(boolean c13ShoulderFound) {
        this.c13ShoulderFound = c13ShoulderFound;
    }

    public IROALibraryFeature getLibFeature() {
        return libFeature;
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    public Collection<String> getSearchErrors() {
        return searchErrors;
    }

    public void addSearchError(String err){
        searchErrors.add(err);
    }

    public Collection<String> getReintegrationErrors() {
        return reintegrationErrors;
    }

    public void addReintegrationError(String err) {
        reintegrationErrors.add(err);
    }
}
