package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solleren.clusterfinder.main.ControlLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A sample of the experiment: its id and name, its design cell (one level per factor), the data
 * files acquired from it per assay method and, for MS-MLS projects, the library compounds it
 * holds. Samples are ordered by id. Design cells are keyed by factor, and factors compare by
 * name, so a cell is found with any factor object of the same name.
 */
public class ExperimentalSample implements Serializable, Comparable<ExperimentalSample> {

    private static final long serialVersionUID = -1211497919009766339L;

    private String sampleId;
    private String sampleName;
    private boolean enabled;
    private TreeMap<ExperimentDesignFactor, ExperimentDesignLevel> designCell;
    /**
     * Jackson reads each method's file set back as a TreeSet, so files stay sorted and unique by
     * name after loading.
     */
    @JsonDeserialize(contentAs = TreeSet.class)
    private TreeMap<AssayMethod, Set<DataFile>> dataFilesMap;
    private List<MLSCompoundIdentity> mlsTargetList;

    /**
     * Used by deserialization.
     */
    protected ExperimentalSample() {
        // Also run by the public constructor through this().
        designCell = new TreeMap<>();
        dataFilesMap = new TreeMap<>();
        mlsTargetList = new ArrayList<>();
    }

    public ExperimentalSample(String sampleId, String sampleName) {
        this();
        this.sampleId = sampleId;
        this.sampleName = sampleName;
        this.enabled = true;
    }

    public String getSampleId() {
        return sampleId;
    }

    public String getName() {
        return sampleName;
    }

    public void setName(String sampleName) {
        this.sampleName = sampleName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Factor to level; a sample has at most one level per factor.
     */
    public Map<ExperimentDesignFactor, ExperimentDesignLevel> getDesignCell() {
        return designCell;
    }

    /**
     * Assigns the level for its factor, replacing the level the sample had for that factor. A
     * null level (a blank design cell) or a level without a factor assigns nothing.
     */
    public void addDesignLevel(ExperimentDesignLevel level) {
        if (level == null || level.getParentFactor() == null) {
            return;
        }
        // A TreeMap put on a same-named factor replaces the level but keeps the key object already
        // in the map.
        designCell.put(level.getParentFactor(), level);
    }

    /**
     * The sample's level for the factor, or null.
     */
    public ExperimentDesignLevel getLevel(ExperimentDesignFactor factor) {
        return designCell.get(factor);
    }

    /**
     * The sample's level for the sample type (sample / control) factor, or null.
     */
    public ExperimentDesignLevel getControlLevel() {
        // Found by factor name, so any factor object named like the sample type factor matches.
        return designCell.get(ControlLevel.getControlTypeFactor());
    }

    /**
     * The files acquired with the method; an empty set when there are none.
     */
    public Set<DataFile> getDataFilesForMethod(AssayMethod method) {
        Set<DataFile> files = dataFilesMap.get(method);
        // The empty set is new and not stored; adding to it does not change the sample.
        return files == null ? new TreeSet<>() : files;
    }

    public DataFile[] getDataFileArrayForMethod(AssayMethod method) {
        return getDataFilesForMethod(method).toArray(new DataFile[0]);
    }

    public Map<AssayMethod, Set<DataFile>> getDataFilesMap() {
        return dataFilesMap;
    }

    /**
     * Files are filed under their assay method and point back at this sample.
     */
    public void addDataFile(DataFile dataFile) {
        // Keyed by assay method in a TreeMap; a file with a null method throws
        // NullPointerException.
        dataFilesMap.computeIfAbsent(dataFile.getAssayMethod(), m -> new TreeSet<>()).add(dataFile);
        dataFile.setParentSample(this);
    }

    public void removeDataFile(DataFile dataFile) {
        // Removed from every method's set; sets left empty stay in the map.
        for (Set<DataFile> files : dataFilesMap.values()) {
            files.remove(dataFile);
        }
    }

    public void removeAssay(AssayMethod method) {
        dataFilesMap.remove(method);
    }

    /**
     * The live list of library compounds in the sample.
     */
    public List<MLSCompoundIdentity> getMlsTargetList() {
        return mlsTargetList;
    }

    public void setMlsTargetList(Collection<MLSCompoundIdentity> targets) {
        mlsTargetList.clear();
        // Goes through addMlsTargets, so non-MLS identities and duplicates in the argument are
        // still filtered.
        addMlsTargets(targets);
    }

    public void addMlsTarget(CompoundIdentity identity) {
        // Identities that are not MLSCompoundIdentity are ignored without error, and duplicates
        // found by a linear equals scan are skipped.
        if (identity instanceof MLSCompoundIdentity && !mlsTargetList.contains(identity)) {
            mlsTargetList.add((MLSCompoundIdentity) identity);
        }
    }

    public void removeMlsTarget(CompoundIdentity identity) {
        mlsTargetList.remove(identity);
    }

    public void addMlsTargets(Collection<MLSCompoundIdentity> targets) {
        targets.forEach(this::addMlsTarget);
    }

    public void removeMlsTargets(Collection<MLSCompoundIdentity> targets) {
        targets.forEach(this::removeMlsTarget);
    }

    @Override
    public int compareTo(ExperimentalSample o) {
        // A null id throws; samples with the same id count as one in the design's TreeSet.
        return sampleId.compareTo(o.getSampleId());
    }

    @Override
    public String toString() {
        return sampleName;
    }
}
