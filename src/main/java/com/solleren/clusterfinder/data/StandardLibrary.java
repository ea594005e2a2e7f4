/*
 * A named dataset of compounds kept in a TreeSet ordered by MLSCompoundIdentityComparator. Helpers
 * list the distinct plate ids and group one plate's compounds by row. Sorting, equality and
 * hashing all go by dataset name alone.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MLSCompoundIdentityComparator;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class StandardLibrary implements Serializable, Comparable<StandardLibrary> {

    private static final long serialVersionUID = 1621693843691226853L;
    private int datasetId;
    private String datasetName;
    private Collection<MLSCompoundIdentity> libraryCompounds;

    /**
     * This constructor leaves libraryCompounds null, so getPlates and getPlateMap throw
     * NullPointerException until setLibraryCompounds is called.
     */
    protected StandardLibrary() {
    }

    public StandardLibrary(int datasetId, String datasetName) {
        this.datasetId = datasetId;
        this.datasetName = datasetName;
        // The comparator decides both the order and what counts as a duplicate; compounds it rates
        // equal are kept only once.
        libraryCompounds = new TreeSet<>(new MLSCompoundIdentityComparator());
    }

    /**
     * Plate ids come back in the order the collection is iterated, with each one appearing once.
     * For the default TreeSet that is comparator order.
     */
    public Collection<Integer> getPlates() {
        return libraryCompounds
                .stream()
                .map(idn -> idn.getPlateId())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * For example, if plate 2 holds compounds in rows "A", "A" and "B", the result is A mapped to
     * two compounds and B to one. A plate with no compounds gives an empty map.
     */
    public Map<String, List<MLSCompoundIdentity>> getPlateMap(int plateId) {
        return libraryCompounds
                .stream()
                .filter(idn -> idn.getPlateId() == plateId)
                .collect(Collectors.groupingBy(MLSCompoundIdentity::getRow));
    }

    public int getDatasetId() {
        return datasetId;
    }

    public String getDatasetName() {
        return datasetName;
    }

    @Override
    public String toString() {
        return datasetName;
    }

    @Override
    public int compareTo(StandardLibrary another) {
        // The comparison ignores case, but equals does not. So "abc" and "ABC" compare as 0 yet
        // are not equal.
        return getDatasetName().compareToIgnoreCase(another.getDatasetName());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Only datasetName is compared, so the id and the compounds play no part. Subclasses are
        // accepted.
        if (StandardLibrary.class.isAssignableFrom(obj.getClass())) {
            StandardLibrary target = (StandardLibrary) obj;

            if (datasetName == null) {
                if (target.getDatasetName() != null) {
                    return false;
                }
            } else {
                if (!datasetName.equals(target.getDatasetName())) {
                    return false;
                }
            }

            if (obj == this) {
                return true;
            }

        } else {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Depends only on the name, which keeps it consistent with equals.
        hash = 53 * hash + (this.datasetName != null ? this.datasetName.hashCode() : 0);
        return hash;
    }

    public Collection<MLSCompoundIdentity> getLibraryCompounds() {
        return libraryCompounds;
    }

    /**
     * The given collection replaces the TreeSet as is, so order and duplicate handling then depend
     * on that collection.
     */
    public void setLibraryCompounds(Collection<MLSCompoundIdentity> libraryCompounds) {
        this.libraryCompounds = libraryCompounds;
    }

}
