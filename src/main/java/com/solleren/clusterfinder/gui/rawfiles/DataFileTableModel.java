/*
 * Holds one DataFile per row in a single column, adding files one at a time or in bulk.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class DataFileTableModel extends ColumnTableModel {
	private static final long serialVersionUID = 6924445033163742253L;
	
	public static final String DATA_FILE_COLUMN = "Data file";
	
	

	public DataFileTableModel() {

		columnArray = new ColumnInfo[] {
			new ColumnInfo(DATA_FILE_COLUMN, DataFile.class, false),
		};
	}
	
	
	public void addDataFile(DataFile file) {
		super.addRow(new Object[] {file});
	}




	/**
	 * With clear true, all existing rows are removed first. With false, the files are appended
	 * after the current rows, so a file already listed can appear twice.
	 */
	public void loadDataFiles(Collection<DataFile> files, boolean clear) {
		
		if (clear) {
			setRowCount(0);
		}
		
		for (DataFile file : files) {
			super.addRow(new Object[] {file});
		}
	}
	

	


}
