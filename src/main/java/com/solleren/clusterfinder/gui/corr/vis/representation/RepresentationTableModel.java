/*
 * Fills a read-only table with one row per data file of a cluster and one Boolean column per
 * identity from the cluster's correlation matrix. Each cell marks whether that file's identity
 * list contains the identity. Every fill clears all rows and columns first and re-adds the
 * data-file column at index 0, which getColumnClass relies on.
 */
package com.solleren.clusterfinder.gui.corr.vis.representation;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class RepresentationTableModel extends DefaultTableModel {

    private static final long serialVersionUID = -3045548563794518626L;
    public static final String DATA_FILE_COLUMN = "Data file";

    public RepresentationTableModel() {
        super();
        super.addColumn(new String(DATA_FILE_COLUMN));
    }

    /**
     * Rows follow the natural order of DataFile, and identity columns follow the matrix order.
     * Example: identities [A, B] and a file F whose list is [B] give the row [F, false, true].
     */
    public void setCluster(MsFeatureCluster cluster) {
        clearModel();
        // clearModel removed every column, including the one the constructor added, so the
        // data-file column is added again first.
        super.addColumn(new String(DATA_FILE_COLUMN));
        MsFeatureIdentity[] primaryIdentities = cluster.getClusterCorrelationMatrix().getIdentities();
        DataFile[] dataFiles = cluster.getDataFiles().stream().sorted().toArray(size -> new DataFile[size]);
        for (int i = 0; i < primaryIdentities.length; i++) {
            super.addColumn(primaryIdentities[i].getIdentityName());
        }
        Map<DataFile, List<MsFeatureIdentity>> dataFilePrimaryIdentitiesMap = cluster.getIdentityDataFileMap();
        for (int row = 0; row < dataFiles.length; row++) {
            // The array has one slot for the data file plus one per identity, so cell col + 1
            // belongs to identity col.
            Object[] rowObj = new Object[primaryIdentities.length + 1];
            rowObj[0] = dataFiles[row];
            for (int col = 0; col < primaryIdentities.length; col++) {
                rowObj[col + 1] = dataFilePrimaryIdentitiesMap.get(dataFiles[row]).contains(primaryIdentities[col]);
            }
            super.addRow(rowObj);
        }

    }

    public void setClusterSorted(MsFeatureCluster cluster, SortProperty sortByProperty) {
        clearModel();
        super.addColumn(new String(DATA_FILE_COLUMN));
        MsFeatureIdentity[] primaryIdentities = cluster.getClusterCorrelationMatrix().getSortedIdentities(sortByProperty);
        // Unlike setCluster, the data files are not sorted; they appear in the iteration order of
        // the cluster's collection.
        DataFile[] dataFiles = cluster.getDataFiles().stream().toArray(size -> new DataFile[size]);
        for (int i = 0; i < primaryIdentities.length; i++) {
            super.addColumn(primaryIdentities[i].getIdentityName());
        }
        Map<DataFile, List<MsFeatureIdentity>> dataFilePrimaryIdentitiesMap = cluster.getIdentityDataFileMap();
        for (int row = 0; row < dataFiles.length; row++) {
            Object[] rowObj = new Object[primaryIdentities.length + 1];
            rowObj[0] = dataFiles[row];
            for (int col = 0; col < primaryIdentities.length; col++) {
                rowObj[col + 1] = dataFilePrimaryIdentitiesMap.get(dataFiles[row]).contains(primaryIdentities[col]);
            }
            super.addRow(rowObj);
        }

    }

    public void clearModel() {
        // Rows are removed before columns. Afterwards the model has zero rows and zero columns
        // until the next fill.
        super.setRowCount(0);
        super.setColumnCount(0);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Index 0 is the data-file column after every fill, so it reports DataFile while each
        // identity column reports Boolean.
        if (col == 0) {
            return DataFile.class;
        } else {
            return Boolean.class;
        }
    }
}
