/*
 * Reads an MSP text file into records with peak lists, merges the records into library features
 * keyed by bin id or name, and then stores those features and adds them to the library. run drives
 * the steps in a fixed order. readRecords fills two parallel lists, addRecord merges each record
 * into an insertion-ordered feature map, and existing components are deleted (under REPLACE) only
 * after every record has been parsed. Bad records and bad peak lines are skipped and noted in
 * warnings. An exception from file reading or the database ends the task in the error state.
 */
package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.CompoundNameSet;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.LibraryImportRules;
import com.solleren.clusterfinder.data.enums.MSPField;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the records of an MSP library file (the format the library exporter writes) into a
 * compound library and stores them in the database. Records of one compound (the same bin id,
 * or the same name when there is no bin id) become one library feature: a record with a
 * precursor type gives the MS1 pattern of that adduct, any other record an MS/MS spectrum of its
 * precursor. With {@link LibraryImportRules#REPLACE} the library's entries are removed first.
 */
public class LibraryImporter extends BaseTask {

    private static final Logger LOG = LoggerFactory.getLogger(LibraryImporter.class);

    private final File sourceFile;
    private final CompoundLibrary library;
    private final LibraryImportRules importRules;
    private final boolean importTandemSpectra;
    private final boolean importRetentionTimes;
    /**
     * Filled by readRecords, addRecord and number while run works; getWarnings hands out this same
     * list.
     */
    private final Collection<String> warnings;

    /**
     * @param importTandemSpectra  when false, records holding MS/MS spectra are skipped
     * @param importRetentionTimes when false, the retention times of the records are not used
     */
    public LibraryImporter(File sourceFile, CompoundLibrary library, LibraryImportRules importRules,
                           boolean importTandemSpectra, boolean importRetentionTimes) {
        this.sourceFile = sourceFile;
        this.library = library;
        this.importRules = importRules;
        this.importTandemSpectra = importTandemSpectra;
        this.importRetentionTimes = importRetentionTimes;
        this.warnings = new ArrayList<>();
        this.description = "Importing " + sourceFile.getName() + " into " + library.getLibraryName();
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        try {
            List<Map<String, String>> records = new ArrayList<>();
            List<List<MsPoint>> peakLists = new ArrayList<>();
            // Entry i of records and entry i of peakLists belong to the same record, and the loop
            // below relies on that pairing by index.
            readRecords(records, peakLists);

            // Insertion order is file order, so features are saved in the order their first record
            // appears.
            Map<String, LibraryMsFeature> features = new LinkedHashMap<>();
            for (int i = 0; i < records.size(); i++) {
                if (isCanceled()) {
                    return;
                }
                // i + 1 gives the 1-based record number used in warnings, the same numbering
                // readRecords uses.
                addRecord(records.get(i), peakLists.get(i), i + 1, features);
            }

            // Because this comes after parsing, a failure or cancel while reading leaves the
            // library's existing entries untouched, but a cancel during saving leaves the library
            // partly filled.
            if (LibraryImportRules.REPLACE.equals(importRules)) {
                LibraryDao.deleteLibraryComponents(library);
                library.removeFeatures(new ArrayList<>(library.getFeatures()));
            }
            // Progress counts features, not records: three records sharing a bin id make one step.
            totalSteps = features.size();
            processedSteps = 0;
            for (LibraryMsFeature feature : features.values()) {
                if (isCanceled()) {
                    return;
                }
                // The library id is set before saving so the stored feature is tied to this
                // library.
                feature.setLibraryId(library.getLibraryId());
                LibraryDao.saveFeature(feature);
                library.addFeature(feature);
                processedSteps++;
            }
            setState(TaskState.FINISHED);
        } catch (Exception e) {
            LOG.error("Library import from {} failed", sourceFile, e);
            errorMessage = "Library import failed: " + e.getMessage();
            exception = e;
            setState(TaskState.ERROR);
        }
    }

    /**
     * Splits the file into records separated by blank lines: "key: value" lines and, after the
     * peak count line, peak lines of m/z and intensity.
     */
    private void readRecords(List<Map<String, String>> records, List<List<MsPoint>> peakLists) throws IOException {
        Map<String, String> fields = new HashMap<>();
        List<MsPoint> peaks = new ArrayList<>();
        boolean inPeaks = false;
        for (String rawLine : Files.readAllLines(sourceFile.toPath(), StandardCharsets.UTF_8)) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                // A record is kept only if it has at least one field, so leading or repeated blank
                // lines add no empty records.
                if (!fields.isEmpty()) {
                    records.add(fields);
                    peakLists.add(peaks);
                }
                fields = new HashMap<>();
                peaks = new ArrayList<>();
                inPeaks = false;
                continue;
            }
            int colon = line.indexOf(':');
            // A colon at position 0 does not make a field. Keys are lowercased so field() finds
            // them in any case, and a repeated key keeps its last value.
            if (!inPeaks && colon > 0) {
                String key = line.substring(0, colon).trim();
                fields.put(key.toLowerCase(), line.substring(colon + 1).trim());
                // Only the peak count line switches to peak mode; every later line up to the next
                // blank line is read as a peak, even if it contains a colon.
                inPeaks = key.equalsIgnoreCase(MSPField.NUM_PEAKS.getName());
                continue;
            }
            // A line without a colon that comes before the peak count line is dropped without a
            // warning.
            if (inPeaks) {
                // Whitespace, semicolons and commas all separate values, so "123.45 1000" and
                // "123.45;1000" both give m/z 123.45 and intensity 1000; any extra values are
                // ignored.
                String[] values = line.split("[\\s;,]+");
                try {
                    peaks.add(new MsPoint(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
                } catch (RuntimeException e) {
                    warnings.add("Record " + (records.size() + 1) + ": bad peak line \"" + line + "\"");
                }
            }
        }
        // The file need not end with a blank line; the last record is added here.
        if (!fields.isEmpty()) {
            records.add(fields);
            peakLists.add(peaks);
        }
    }

    /**
     * The first record of a key decides the feature's name, retention time and compound; later
     * records with the same key only add spectra to it.
     */
    private void addRecord(Map<String, String> fields, List<MsPoint> peaks, int recordNumber,
                           Map<String, LibraryMsFeature> features) throws Exception {
        String name = field(fields, MSPField.NAME);
        if (name == null || name.isEmpty()) {
            warnings.add("Record " + recordNumber + " has no name and was skipped");
            return;
        }
        if (peaks.isEmpty()) {
            warnings.add("Record " + recordNumber + " (" + name + ") has no peaks and was skipped");
            return;
        }
        String adductName = field(fields, MSPField.ADDUCT);
        // A record without an adduct is an MS/MS record, and such records are skipped without a
        // warning when tandem import is off.
        if (adductName == null && !importTandemSpectra) {
            return;
        }
        // The bin id takes precedence over the name, so differently named records with the same
        // bin id merge under the first record's name.
        String key = field(fields, MSPField.BIN_ID) != null ? field(fields, MSPField.BIN_ID) : name;
        LibraryMsFeature feature = features.get(key);
        if (feature == null) {
            // rt stays 0 when retention times are off, missing or unparsable, and 0 selects the
            // accurate-mass-only confidence below.
            double rt = 0d;
            if (importRetentionTimes && field(fields, MSPField.RETENTION_TIME) != null) {
                rt = number(fields, MSPField.RETENTION_TIME, recordNumber);
            }
            // The InChIKey is read by its lowercased key directly, since all map keys were
            // lowercased in readRecords.
            CompoundIdentity compound = findOrInsertCompound(name, field(fields, MSPField.FORMULA),
                    field(fields, MSPField.SMILES), fields.get("inchikey"));
            feature = new LibraryMsFeature(name, new MassSpectrum(), rt);
            MsFeatureIdentity identity = new MsFeatureIdentity(compound, rt > 0
                    ? CompoundIdentificationConfidence.ACCURATE_MASS_RT : CompoundIdentificationConfidence.ACCURATE_MASS);
            feature.addIdentity(identity);
            feature.setPrimaryIdentity(identity);
            features.put(key, feature);
        }
        if (adductName != null) {
            ChemicalModification adduct = ChemicalModificationCache.getModificationByName(adductName);
            // The feature created above for this key stays in the map even when this record's
            // adduct is unknown.
            if (adduct == null) {
                warnings.add("Record " + recordNumber + " (" + name + "): unknown adduct " + adductName + ", record skipped");
                return;
            }
            feature.getLibrarySpectrum().addSpectrumForAdduct(adduct, peaks);
        } else {
            // A missing precursor m/z gives 0 silently, and an unparsable one gives 0 with a
            // warning; the spectrum is stored as level 2 with a zero-intensity precursor point and
            // the library's polarity.
            double precursorMz = number(fields, MSPField.PRECURSORMZ, recordNumber);
            feature.getLibrarySpectrum().addTandemMs(
                    new TandemMassSpectrum(2, new MsPoint(precursorMz, 0d), peaks, library.getPolarity()));
        }
    }

    /**
     * The COMPOUND_DATA row of a record, found by SMILES, InChIKey or name and formula; without
     * one a new row is stored, so the library component keeps the compound through its CID.
     */
    private static CompoundIdentity findOrInsertCompound(String name, String formula, String smiles,
                                                         String inChiKey) throws Exception {
        // The lookup order is SMILES, then InChIKey, then a name search with the formula ("" when
        // absent); the first hit wins.
        CompoundIdentity compound = smiles == null ? null : CompoundDao.getBySmiles(smiles);
        if (compound == null && inChiKey != null) {
            compound = CompoundDao.getByInChiKey(inChiKey);
        }
        if (compound == null) {
            compound = CompoundDao.search(name, true, false, formula == null ? "" : formula, "", "", null, 0)
                    .stream().findFirst().orElse(null);
        }
        if (compound == null) {
            // A random UUID gives the new compound a unique primary id, which also keys its name
            // set.
            compound = new CompoundIdentity(CompoundDatabase.PUBCHEM, UUID.randomUUID().toString());
            compound.setCommonName(name);
            compound.setFormula(formula);
            compound.setSmiles(smiles);
            compound.setInChiKey(inChiKey);
            CompoundNameSet names = new CompoundNameSet(compound.getPrimaryDatabaseId());
            names.setPrimaryName(name);
            // The object returned by insert replaces the local one and is the value handed back.
            compound = CompoundDao.insert(compound, names, null);
        }
        return compound;
    }

    private static String field(Map<String, String> fields, MSPField field) {
        // Lowercased to match the keys stored by readRecords.
        return fields.get(field.getName().toLowerCase());
    }

    private double number(Map<String, String> fields, MSPField field, int recordNumber) {
        String value = field(fields, field);
        try {
            // For example, a retention time of "12,5" fails to parse, gives 0 and adds a warning.
            return value == null ? 0d : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            warnings.add("Record " + recordNumber + ": bad " + field.getName() + " \"" + value + "\"");
            return 0d;
        }
    }

    @Override
    public Task copy() {
        // The copy has the same settings but starts with an empty warnings list.
        return new LibraryImporter(sourceFile, library, importRules, importTandemSpectra, importRetentionTimes);
    }

    public Collection<String> getWarnings() {
        return warnings;
    }

    public CompoundLibrary getLibrary() {
        return library;
    }
}
