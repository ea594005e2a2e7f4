package com.solleren.clusterfinder.data.raw;

import com.solleren.clusterfinder.data.ChromatogramDefinition;
import com.solleren.clusterfinder.data.DataFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * The chromatograms extracted for one feature (identified by its unique id) from every data file,
 * together with the definition they were extracted with.
 */
public class MsFeatureChromatogramBundle {

    private final String featureId;
    private final ChromatogramDefinition definition;
    private final Map<DataFile, Collection<ExtractedIonData>> chromatograms;

    public MsFeatureChromatogramBundle(String featureId, ChromatogramDefinition definition) {
        this.featureId = featureId;
        this.definition = definition;
        // Sorted by DataFile's ordering, so files that compare equal share one entry.
        this.chromatograms = new TreeMap<>();
    }

    /**
     * Adds to the chromatograms already held for the file.
     */
    public void addChromatogramsForDataFile(DataFile dataFile, Collection<ExtractedIonData> ions) {
        // Repeated calls for one file append and never replace. The ions are copied into the list;
        // the collection passed in is not kept.
        chromatograms.computeIfAbsent(dataFile, df -> new ArrayList<>()).addAll(ions);
    }
}
