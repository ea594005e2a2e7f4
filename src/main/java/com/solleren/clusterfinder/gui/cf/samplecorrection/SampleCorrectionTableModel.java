/*
 * Turns a collection of feature bins into table rows of sample, data file and correction
 * coefficient, one row per distinct data file. loadBins clears the rows, collects every feature's
 * coefficient into a map keyed by data file, then adds the entries in map order.
 */
package com.solleren.clusterfinder.gui.cf.samplecorrection;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class SampleCorrectionTableModel extends ColumnTableModel {

    private static final long serialVersionUID = -1567896355396191940L;

    public final static String SAMPLE_COLUMN = "Sample";
    public final static String DATA_FILE_COLUMN = "Data file";
    public final static String CORRECTION_COLUMN = "Correction coeff.";

    public SampleCorrectionTableModel() {
        columnArray = new ColumnInfo[]{
            new ColumnInfo(SAMPLE_COLUMN, ExperimentalSample.class, false),
            new ColumnInfo(DATA_FILE_COLUMN, DataFile.class, false),
            new ColumnInfo(CORRECTION_COLUMN, Double.class, false)
        };
    }

    public void loadBins(Collection<IROAFeatureBin> bins) {

        // Earlier rows are dropped first, so loading an empty collection leaves an empty table.
        setRowCount(0); // clear table
        Map<DataFile, Double> correctionMap = buildCorrectionMap(bins);
        
        for (Map.Entry<DataFile, Double> entry : correctionMap.entrySet()) {
            DataFile dataFile = entry.getKey();
            
            // Values follow the order of columnArray: sample, data file, coefficient.
            Object[] rowData = new Object[]{
                dataFile.getParentSample(),
                dataFile,
                entry.getValue()};
            
            super.addRow(rowData);
        }
    }
    
    /**
     * Collects the correction coefficients from all features in all bins. The coefficients are stored in a {@link TreeMap}.
     */
    private Map<DataFile, Double> buildCorrectionMap(Collection<IROAFeatureBin> bins) {
        // A TreeMap keeps rows in DataFile's natural order and needs DataFile to be Comparable,
        // otherwise put throws ClassCastException.
        Map<DataFile, Double> correctionMap = new TreeMap();
        
        bins.stream()
            .flatMap(bin -> bin.getFeatures().stream())
            .forEach(feature -> {
                DataFile file = feature.getDataFile();
                // A later feature from the same file replaces the earlier value: coefficients 0.9
                // then 1.1 for one file leave a single row showing 1.1.
                correctionMap.put(file, feature.getSampleCorrectionCoefficient());
            });
        
        return correctionMap;
    }

}
