/*
 * Stores correlation results in a sparse three-dimensional grid indexed by first identity, second
 * identity and data file. The identity and file arrays are attached as dimension labels, so cells
 * are found by label rather than by index. putCorrelation writes each result into both symmetric
 * cells, and the lookup, distance and sorting methods read the same label positions back.
 * replaceIdentity swaps a label in place, so stored cells become reachable under the new identity.
 * Several queries scan every stored value instead of using the grid.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.utils.MapSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.ujmp.core.Matrix;
import org.ujmp.core.calculation.Calculation;
import org.ujmp.core.objectmatrix.impl.DefaultSparseObjectMatrix;

public class CorrelationMatrix extends DefaultSparseObjectMatrix {

    private static final long serialVersionUID = 7818329618803485444L;

    private DataFile[] files;


    private MsFeatureIdentity[] identities;

    public CorrelationMatrix(DataFile[] files, MsFeatureIdentity[] identities) {
        // Dimension sizes: one row and one column per identity, and one slice per file.
        super(identities.length, identities.length, files.length);

        this.files = files;
        this.identities = identities;

        // Dimension 1 gets the transposed label array. Lookups below take the dimension 0 and file
        // indices from the second element of the returned position, and the dimension 1 index from
        // the first.
        setMetaDataDimensionMatrix(0, Matrix.Factory.linkToArray((Object[]) identities));
        setMetaDataDimensionMatrix(1, Matrix.Factory.linkToArray((Object[]) identities).transpose(Calculation.Ret.NEW));
        setMetaDataDimensionMatrix(2, Matrix.Factory.linkToArray((Object[]) files));

    }

    public void putCorrelation(CorrelationDataObject o) {
        long[] l0 = this.getPositionForLabel(2, o.getDataFile());

        long[] l1 = this.getPositionForLabel(0, o.getFeatureOne().getPrimaryIdentity());
        long[] l2 = this.getPositionForLabel(1, o.getFeatureTwo().getPrimaryIdentity());

        // Writing both (one, two) and (two, one) keeps each file slice symmetric, so lookups
        // succeed whichever feature is given first.
        this.setAsObject(o, l1[1], l2[0], l0[1]);
        this.setAsObject(o, l2[0], l1[1], l0[1]);
    }

    public CorrelationDataObject getCorrelation(MsFeatureIdentity identity1, MsFeatureIdentity identity2, DataFile file){
        long[] fileposition = this.getPositionForLabel(2, file);

        long[] identity1Position = this.getPositionForLabel(0, identity1);
        long[] identity2Position = this.getPositionForLabel(1, identity2);

        return (CorrelationDataObject) this.getAsObject(identity1Position[1], identity2Position[0], fileposition[1]);
    }

    /**
     * Returns null when the two features come from different files, because each slice holds only
     * one file's correlations.
     */
    public CorrelationDataObject getCorrelationForFeatures(LCMSFeature f1, LCMSFeature f2) {
        if (!f1.getDataFile().equals(f2.getDataFile())) {
            return null;
        }

        long[] fileposition = this.getPositionForLabel(2, f1.getDataFile());

        long[] identity1Position = this.getPositionForLabel(0, f1.getPrimaryIdentity());
        long[] identity2Position = this.getPositionForLabel(1, f2.getPrimaryIdentity());

        return (CorrelationDataObject) this.getAsObject(identity1Position[1], identity2Position[0], fileposition[1]);

    }

    public DataFile[] getFiles() {
        return files;
    }

    public MsFeatureIdentity[] getIdentities() {
        return identities;
    }

    
    /**
     * neutralMass returns the stored array itself, in its current order. Every other property
     * sorts by base peak m/z ascending, using only identities that appear in some stored
     * correlation. When an identity appears in several correlations, the last m/z put into the map
     * for it wins.
     */
    public MsFeatureIdentity[] getSortedIdentities(SortProperty p) {
        if (p.equals(SortProperty.neutralMass)) {
            return identities;
        }
        
        HashMap<MsFeatureIdentity,Double> sortMap = new HashMap<MsFeatureIdentity,Double>();
        
        values.values().stream().filter(o -> o != null).forEach(o -> {
            CorrelationDataObject correlation = (CorrelationDataObject) o;
            sortMap.put(correlation.getFeatureOne().getPrimaryIdentity(), correlation.getFeatureOne().getBasePeakMz());
            sortMap.put(correlation.getFeatureTwo().getPrimaryIdentity(), correlation.getFeatureTwo().getBasePeakMz());
        });
        
        Map<MsFeatureIdentity, Double> sortedMap = MapSorter.sortByValue(sortMap,SortDirection.ASC);
        // Relies on the map returned by MapSorter iterating in ascending value order.
        return sortedMap.keySet().toArray(new MsFeatureIdentity[sortedMap.size()]);
    }

    /**
     * Rows and columns follow the identities array. Distance is 1 minus correlation, so 0.8 gives
     * 0.2 and -1 gives 2. Pairs with no stored object get 1, the same as a correlation of zero.
     */
    public double[][] getDistanceMatrix(DataFile file) {
        double[][] orderedMatrix = new double[identities.length][identities.length];

        long[] fileposition = this.getPositionForLabel(2, file);
        for (int i = 0; i < identities.length; i++) {
            long[] identity1Position = this.getPositionForLabel(0, identities[i]);
            for (int j = 0; j < identities.length; j++) {
                long[] identity2Position = this.getPositionForLabel(1, identities[j]);
                CorrelationDataObject cdo = (CorrelationDataObject) this.getAsObject(identity1Position[1], identity2Position[0], fileposition[1]);

                if (cdo == null) {
                    orderedMatrix[i][j] = 1;

                } else {
                    orderedMatrix[i][j] = 1 - cdo.getCorrelation();

                }
            }
        }
        return orderedMatrix;
    }

    /**
     * Scans every stored correlation and its parent bins, returning the first bin whose primary
     * identity matches, or null if none does. With several matches, the result follows the sparse
     * store's iteration order.
     */
    public IROAFeatureBin getBinForIdentity(MsFeatureIdentity identity) {

        return this.values.values().stream().filter(CorrelationDataObject.class::isInstance).map(CorrelationDataObject.class::cast)
                .flatMap(o -> o.getParentBins().stream()).filter(b -> b.getPrimaryIdentity().equals(identity)).findFirst().orElse(null);
    }

    /**
     * Replaces every entry equal to oldIdentity and relabels both identity dimensions so they stay
     * in step. Stored correlation objects and file labels are left untouched, and lookups by
     * oldIdentity no longer find a position.
     */
    public void replaceIdentity(Object oldIdentity, Object newIdentity) {
        List<MsFeatureIdentity> identityList = new ArrayList<MsFeatureIdentity>();
        
        for (MsFeatureIdentity identity:identities) {
            if (identity.equals(oldIdentity)) {
                identityList.add((MsFeatureIdentity) newIdentity);
            } else {
                identityList.add(identity);
            }
        }
        identities = identityList.toArray(new MsFeatureIdentity[identityList.size()]);
        
        setMetaDataDimensionMatrix(0, Matrix.Factory.linkToArray((Object[]) identities));
        setMetaDataDimensionMatrix(1, Matrix.Factory.linkToArray((Object[]) identities).transpose(Calculation.Ret.NEW));
    }
    
    /**
     * True when at least one stored correlation carries a formula, a mass difference or a
     * modification pair.
     */
    public boolean hasAnnotations() {
        
        if (!values.values().stream().filter(CorrelationDataObject.class::isInstance).map(CorrelationDataObject.class::cast)
                .filter(c -> {
                    return !c.getFormulas().isEmpty() || !c.getMassDifferences().isEmpty() || !c.getModificationPairs().isEmpty();

                }).collect(Collectors.toList()).isEmpty()) {
            return true;
        }
        return false;
    }

}
