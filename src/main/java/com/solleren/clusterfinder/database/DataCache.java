/*
 * Holds the program's reference data in static collections: manufacturers, instruments, assay
 * methods, QC and DDA methods per instrument, compound libraries, feature ratio pairs, extraction
 * methods and MS/MS parameter sets. Each getter treats an empty collection as not yet loaded and
 * fills it from LibraryDao, InstrumentQueries or AssayMethodDao. The find methods scan through
 * their getter, so a lookup triggers that load as well. The reload methods clear a collection and
 * call its getter again. Load errors are printed and leave the collection empty, so the next
 * getter call queries again; a source that truly returns no rows is also queried again on every
 * access.
 */
package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataExtractionMethod;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.data.Manufacturer;
import com.solleren.clusterfinder.data.enums.InjectionType;
import com.solleren.clusterfinder.data.raw.MSMSExtractionParameterSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataCache {

    /**
     * These public fields are shared by all callers, and the getters return these same collection
     * objects, so changes a caller makes to a returned collection show up for every other caller.
     */
    public static Collection<Manufacturer> manufacturers = new TreeSet<>();
    public static Collection<Instrument> instruments = new TreeSet<>();
    public static Collection<AssayMethod> assayMethods = new TreeSet<>();

    /**
     * TreeMap has no comparator here, so keys are ordered and matched by Instrument's natural
     * ordering.
     */
    public static Map<Instrument, Collection<AssayMethod>> qcAssayMethodsByInstrument = new TreeMap<>();
    public static Map<Instrument, Collection<AssayMethod>> ddaAssayMethodsByInstrument = new TreeMap<>();

    /**
     * A HashSet, so pairs are deduplicated by equals and hashCode and have no defined order.
     */
    public static Collection<LibraryFeatureRatioPair> libraryFeatureRatioPairs = new HashSet<>();

    public static Collection<CompoundLibrary> compoundLibraries = new TreeSet<>();


    // Collections are loaded lazily on first access; the reload methods refresh them on demand.
    public static Collection<CompoundLibrary> getCompoundLibraries() {
        // Because the field is public it can be set to null, so it is recreated before use.
        if (compoundLibraries == null)
            compoundLibraries = new TreeSet<>();
        if (compoundLibraries.isEmpty())
            try {
                // addAll into a TreeSet drops any library that compares equal to one already
                // present.
                compoundLibraries.addAll(LibraryDao.getAllLibraries());
            } catch (Exception e) {
                e.printStackTrace();
            }

        return compoundLibraries;
    }

    public static CompoundLibrary findCompoundLibraryById(String id) {
        // A linear scan that returns the first library with an equal id in set order, or null if
        // none matches.
        return getCompoundLibraries().stream().filter(library -> library.getLibraryId().equals(id)).findFirst().orElse(null);
    }

    public static void reloadCompoundLibraries() {
        // Clearing first makes the getter see an empty set and query the database again.
        compoundLibraries.clear();
        getCompoundLibraries();
    }



    public static Collection<LibraryFeatureRatioPair> getLibraryFeatureRatioPairs() {
        if (libraryFeatureRatioPairs == null)
            libraryFeatureRatioPairs = new HashSet<>();
        if (libraryFeatureRatioPairs.isEmpty())
            try {
                libraryFeatureRatioPairs.addAll(LibraryDao.getRatioPairs());
            } catch (Exception e) {
                e.printStackTrace();
            }
        return libraryFeatureRatioPairs;
    }

    public static void reloadLibraryFeatureRatioPairs() {
        libraryFeatureRatioPairs.clear();
        getLibraryFeatureRatioPairs();
    }


    public static Collection<AssayMethod> getAssayMethods() {
        if (assayMethods == null)
            assayMethods = new TreeSet<>();
        if (assayMethods.isEmpty())
            try {
                // Passes false, so disabled methods are cached too, and callers must check
                // isEnabled themselves.
                assayMethods.addAll(AssayMethodDao.loadAssayMethods(false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return assayMethods;
    }

    public static AssayMethod findAssayMethodById(String id) {
        return getAssayMethods().stream().filter(method -> method.getMethodId().equals(id)).findFirst().orElse(null);
    }

    public static void reloadAssayMethods() {
        assayMethods.clear();
        getAssayMethods();
    }


    public static Collection<Manufacturer> getManufacturers() {
        if (manufacturers == null)
            manufacturers = new TreeSet<>();
        if (manufacturers.isEmpty())
            try {
                manufacturers.addAll(InstrumentQueries.loadManufacturers());
            } catch (Exception e) {
                e.printStackTrace();
            }
        return manufacturers;
    }

    public static Manufacturer findManufacturerByName(String name) {
        // Matching is exact and case-sensitive, unlike the extraction-method name lookup.
        return getManufacturers().stream().filter(manufacturer -> manufacturer.getName().equals(name)).findFirst().orElse(null);
    }

    public static Manufacturer findManufacturerById(String id) {
        return getManufacturers().stream().filter(manufacturer -> manufacturer.getId().equals(id)).findFirst().orElse(null);
    }

    public static void reloadManufacturers() {
        manufacturers.clear();
        getManufacturers();
    }


    public static Collection<Instrument> getInstruments() {
        if (instruments == null)
            instruments = new TreeSet<>();

        if (instruments.isEmpty())
            try {
                instruments.addAll(InstrumentQueries.loadInstruments());
            } catch (Exception e) {
                e.printStackTrace();
            }

        return instruments;
    }

    public static Instrument findInstrumentById(String id) {
        return getInstruments().stream().filter(instrument -> instrument.getInstrumentId().equals(id)).findFirst().orElse(null);
    }

    public static void reloadInstruments() {
        instruments.clear();
        getInstruments();
    }


    public static Map<Instrument, Collection<AssayMethod>> getQcAssayMethodsByInstrument() {
        if (qcAssayMethodsByInstrument == null)
            qcAssayMethodsByInstrument = new TreeMap<>();

        if (qcAssayMethodsByInstrument.isEmpty())
            try {
                // Only QC-type methods are loaded here; the DDA map below is filled the same way
                // with InjectionType.DDA.
                qcAssayMethodsByInstrument.putAll(InstrumentQueries.loadInstrumentMethodMap(InjectionType.QC));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

        return qcAssayMethodsByInstrument;
    }

    public static void reloadQcAssayMethods() {
        qcAssayMethodsByInstrument.clear();
        getQcAssayMethodsByInstrument();
    }


    public static Map<Instrument, Collection<AssayMethod>> getDdaAssayMethodsByInstrument() {
        if (ddaAssayMethodsByInstrument == null)
            ddaAssayMethodsByInstrument = new TreeMap<>();

        if (ddaAssayMethodsByInstrument.isEmpty())
            try {
                ddaAssayMethodsByInstrument.putAll(InstrumentQueries.loadInstrumentMethodMap(InjectionType.DDA));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

        return ddaAssayMethodsByInstrument;
    }

    public static void reloadDdaAssayMethods() {
        ddaAssayMethodsByInstrument.clear();
        getDdaAssayMethodsByInstrument();
    }


    /**
     * Private, unlike the other caches, so it can only be reached through its getter and reload
     * methods.
     */
    private static Collection<DataExtractionMethod> extractionMethods = new TreeSet<>();

    public static Collection<DataExtractionMethod> getDataExtractionMethods() {
        if (extractionMethods == null)
            extractionMethods = new TreeSet<>();

        if (extractionMethods.isEmpty())
            try {
                extractionMethods.addAll(AssayMethodDao.loadDataExtractionMethods());
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

        return extractionMethods;
    }

    public static DataExtractionMethod findDataExtractionMethodById(String id) {
        return getDataExtractionMethods().stream().filter(method -> method.getMethodId().equals(id)).findFirst().orElse(null);
    }

    public static DataExtractionMethod findDataExtractionMethodByName(String name) {
        // The name comparison ignores case, so for example "msms" and "MSMS" match the same
        // method.
        return getDataExtractionMethods().stream().filter(method -> method.getMethodName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static DataExtractionMethod findDataExtractionMethodByMd5(String md5) {
        // Methods without an md5 are filtered out first so getMd5().equals cannot throw; passing
        // null as md5 then matches nothing and returns null.
        return getDataExtractionMethods().stream()
                .filter(method -> Objects.nonNull(method.getMd5()))
                .filter(method -> method.getMd5().equals(md5))
                .findFirst().orElse(null);
    }

    public static void reloadDataExtractionMethods() {
        extractionMethods.clear();
        getDataExtractionMethods();
    }


    private static Collection<MSMSExtractionParameterSet> msmsParameterSets = new HashSet<>();

    public static Collection<MSMSExtractionParameterSet> getMsmsParameterSets() {
        if (msmsParameterSets == null)
            msmsParameterSets = new HashSet<>();

        if (msmsParameterSets.isEmpty())
            try {
                // Uses the no-argument overload, which borrows and releases its own connection.
                msmsParameterSets.addAll(AssayMethodDao.loadMsmsParameterSets());
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

        return msmsParameterSets;
    }

    public static MSMSExtractionParameterSet findMsmsParameterSetById(String id) {
        // Returns the first set with an equal id, or null; HashSet order is unspecified, so with
        // duplicate ids any one of them may come back.
        return getMsmsParameterSets().stream().filter(parameterSet -> parameterSet.getId().equals(id)).findFirst().orElse(null);
    }



    /**
     * Each step clears one cache and refills it; the getters catch their own load errors, so a
     * failing source does not stop the reloads that follow it.
     */
    public static void reloadAll() {
        reloadManufacturers();
        reloadInstruments();
        reloadAssayMethods();
        reloadDataExtractionMethods();
        reloadQcAssayMethods();
        reloadDdaAssayMethods();
        reloadCompoundLibraries();
        reloadLibraryFeatureRatioPairs();
    }
}
