/*
 * Table model with two fixed columns, Bin and ID, followed by one Double column per data file seen
 * in the loaded bins. loadBins clears everything, rebuilds the columns, and fills one row per bin
 * by looking up the bin's feature in every file. getColumnClass relies on this layout to type the
 * columns by position.
 */
package com.solleren.clusterfinder.gui.cf.panels.truquant;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;

public class TruQuantTableModel extends  DefaultTableModel {
	private static final long serialVersionUID = -1567896355396191940L;
	
	public static final String BIN_COLUMN = "Bin";
	public static final String ID_COLUMN = "ID";
	
	private boolean[][] editableCells ;
	private int stdColumnCount;
	private Collection<String> stdColumnNames;

	
	public TruQuantTableModel() {
		addColumn(BIN_COLUMN);
		addColumn(ID_COLUMN);	
	}

	public void loadBins(Collection<IROAFeatureBin> bins, IroaNumericDataType dataType) {
		reset();
		
		stdColumnNames = new ArrayList<>();
		addColumn(BIN_COLUMN);
		stdColumnNames.add(BIN_COLUMN);
		addColumn(ID_COLUMN);
		stdColumnNames.add(ID_COLUMN);

		// Each distinct data file across all bins becomes a column, in the files' natural sort
		// order; e.g. bins covering files A,B and B,C give the columns Bin, ID, A, B, C.
		List<DataFile> orderedDataFiles = bins.stream()
				  .flatMap(b -> b.getDistinctDataFiles().stream())
				  .distinct().sorted().collect(Collectors.toList());
		
		for(int i = 0; i < orderedDataFiles.size(); i++) {
			// The DataFile itself is the column identifier, so the header shows its string form.
			addColumn(orderedDataFiles.get(i));
		}
		
		int i = 0;
		for(IROAFeatureBin bin: bins) {
			int k = 0;
			Object[] row = new Object[orderedDataFiles.size() + stdColumnNames.size()];
			row[k++] = bin;
			row[k++] = bin.getPrimaryIdentity();
			for(DataFile df : orderedDataFiles) {
				// A bin with no feature in a file gets null in that cell.
				row[k++] = getMeasure(bin, df, dataType);
			}
			super.addRow(row);
		}
	}
	
	
	private Double getMeasure(IROAFeatureBin bin, DataFile df, IroaNumericDataType dataType) {
		IROAFeature feature = bin.getFeatureForDataFile(df);
		if(feature == null)
			return null;

		return feature.getQuantitativeMeasure(dataType, ClusterFinderConfiguration.getPeakIntensityMeasure());
	}


	public void reset() {
		setRowCount(0);
		setColumnCount(0);
	}
	

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if(columnIndex == 0) 
			return IROAFeatureBin.class;
		else if(columnIndex == 1)
			return MsFeatureIdentity.class;
		else 
			return Double.class;
	}


	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
	
	/**
	 * Linear search that returns the first column with that name, or -1 if none matches.
	 */
	public int getColumnIndex(String columnName) {
        for(int i = 0; i < getColumnCount(); i++) {
            if(getColumnName(i).equals(columnName)) {
                return i;
            }
        }
        return -1;
    }


	public int getStdColumnCount() {
		return stdColumnCount;
	}


	/**
	 * Null until loadBins has run at least once.
	 */
	public Collection<String> getStdColumnNames() {
		return stdColumnNames;
	}

	
}
