/*
 * Holds a snapshot of database contents as one serializable object: compound libraries, IROA
 * libraries, assay methods, a map from each library to its assays, and chemical modifications. The
 * constructor creates every collection empty, and there are no setters, so callers fill and read
 * the contents through the live references the getters return.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseDumpBundle implements Serializable {

    private static final long serialVersionUID = 1653982142736936233L;
    private Collection<CompoundLibrary> compoundLibraries;
    private Collection<IROACompoundLibrary> IROALibraries;
    private Collection<AssayMethod> assays;
    private Map<CompoundLibrary, Collection<AssayMethod>> libraryAssayMap;
    private Collection<ChemicalModification> aducts;

    public DatabaseDumpBundle() {
        compoundLibraries = new ArrayList<>();
        IROALibraries = new ArrayList<>();
        assays = new ArrayList<>();
        // A TreeMap with no comparator orders keys by their natural ordering, so every
        // CompoundLibrary put here must be comparable with the others.
        libraryAssayMap = new TreeMap<>();
        aducts = new ArrayList<>();
    }

    public Collection<CompoundLibrary> getCompoundLibraries() {
        return compoundLibraries;
    }

    public Collection<IROACompoundLibrary> getIROALibraries() {
        return IROALibraries;
    }

    public Collection<AssayMethod> getAssays() {
        return assays;
    }

    public Map<CompoundLibrary, Collection<AssayMethod>> getLibraryAssayMap() {
        return libraryAssayMap;
    }

    public Collection<ChemicalModification> getAducts() {
        return aducts;
    }

}
