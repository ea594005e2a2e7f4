/*
 * Defines the three columns of the sample import table: a Boolean import flag, the data file and
 * its ExperimentalSample. The model is refilled either from bare files or from a file-to-sample
 * map.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class SampleImportTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 2584996504864678015L;
	


	public static final String IMPORT_COLUMN = "Import";
	public static final String DATA_FILE_COLUMN = "Data file";
	public static final String SAMPLE_ID_COLUMN = "Sample ID (Name)";

	

	public SampleImportTableModel() {

		columnArray = new ColumnInfo[] {
				new ColumnInfo(IMPORT_COLUMN, Boolean.class, true),
				new ColumnInfo(DATA_FILE_COLUMN, File.class, false),
				new ColumnInfo(SAMPLE_ID_COLUMN, ExperimentalSample.class, true)
		};
	}
	
	

	/**
	 * Reads files in model row order, ignoring any sorting applied in the view.
	 */
	public File[] getFiles() {
		ArrayList<File> files = new ArrayList<>();
		for (int r=0; r<getRowCount(); r++) {
			files.add((File)getValueAt(r, 1));
		}
		
		return files.toArray(new File[files.size()]);
	}


	public void loadFiles(File[] files) {		

		setRowCount(0);
		for (File f : files) {
			// Every row starts ticked with no sample, which the user fills in later.
			super.addRow(new Object[] {true, f, null});
		}
	}

	public void loadSampleMap(Map<File, ExperimentalSample> filemap) {
		// Rows follow the map's iteration order, which is file order for the TreeMap that
		// SampleImportTable builds.
		setRowCount(0);
		
		for (Map.Entry<File, ExperimentalSample> item : filemap.entrySet()) {
			super.addRow(new Object[] {true, item.getKey(), item.getValue()});
		}

	}
}
