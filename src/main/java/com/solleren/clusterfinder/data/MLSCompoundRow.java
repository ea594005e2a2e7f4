/*
 * Groups the library compounds of one plate row within a dataset. Two rows are equal when dataset
 * name, plate id and row match, and hashCode uses plate id and row only. The compounds are kept in
 * a sorted set, and setLibraryCompounds replaces its contents.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeSet;

/**
 * For describing a set of library compounds, for a particular MLS Batch,
 * for a single plate and row
 *
 */
public class MLSCompoundRow implements Serializable {

    private static final long serialVersionUID = 7078819941124930062L;
    
    private int mlsPlatesetId;
    private String datasetName;
    private int plateId;
    private String row;
    
    private Collection<MLSCompoundIdentity> libraryCompounds;
    
    /**
     * Leaves every field unset, including the compound set.
     */
    protected MLSCompoundRow() {
        
    }

    public MLSCompoundRow(int mlsPlatesetId, String datasetName, int plateId, String row) {
        this.mlsPlatesetId = mlsPlatesetId;
        this.datasetName = datasetName;
        this.plateId = plateId;
        this.row = row;
        
        // A TreeSet with no comparator needs the compounds to be mutually comparable, and it keeps
        // one of any two that compare as equal.
        libraryCompounds = new TreeSet<>();
    }
    
    public String getDatasetName() {
        return datasetName;
    }

    @Override
    public String toString() {
        return datasetName;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        
        if (object == null) {
            return false;
        }
        
        if (!MLSCompoundRow.class.isAssignableFrom(object.getClass())) {
            return false;
        }

        MLSCompoundRow rowObject = ((MLSCompoundRow) object);

        if (this.datasetName == null ? 
                rowObject.getDatasetName() != null : !this.datasetName.equals(rowObject.getDatasetName())) {
            return false;
        }
        
        // row must not be null on this object; a null row on the other object just gives false.
        if (!this.row.equals(rowObject.getRow())) {
            return false;
        }
        
        if (this.plateId != rowObject.getPlateId()) return false;
        
        
        return true;
    }
    
    /**
     * This hash leaves out mlsPlatesetId, as equals does, so two rows that are equal but come
     * from different platesets hash alike.
     */
    @Override
    public int hashCode() {
        // Example: plate 3 and row "A" (hash 65) give 3 + 65 + 195 = 263; rows that differ only in
        // dataset name hash alike.
        int hash = plateId * row.hashCode();
        
        return plateId 
                + row.hashCode() + hash;
    }

    public Collection<MLSCompoundIdentity> getLibraryCompounds() {
        return libraryCompounds;
    }
    
    public void setLibraryCompounds(Collection<MLSCompoundIdentity> compounds) {
        // The caller's collection is copied into the existing set, not kept, so later changes to
        // it do not reach this row.
        this.libraryCompounds.clear();
        this.libraryCompounds.addAll(compounds);
    }

    public int getMlsPlatesetId() {
        return mlsPlatesetId;
    }

    public int getPlateId() {
        return plateId;
    }

    public String getRow() {
        return row;
    }

}
