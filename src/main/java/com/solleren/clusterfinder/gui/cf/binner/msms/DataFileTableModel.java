/*
 * A two-column table model: an editable-looking Enabled flag followed by the DataFile itself.
 * Every file passed to setDataFiles starts ticked. The array order fixes the column indices, which
 * DataFileTable looks up by name.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class DataFileTableModel extends ColumnTableModel{

	private static final long serialVersionUID = 57685108856224532L;
	public static final String ENABLED_COLUMN = "Enabled";
	public static final String DATA_FILE_COLUMN = "Data file";
	
	public DataFileTableModel(){
		columnArray = new ColumnInfo[] {
			new ColumnInfo(ENABLED_COLUMN, Boolean.class, true),
			new ColumnInfo(DATA_FILE_COLUMN, DataFile.class, false),
		};
	}
	/**
	 * Fills the table with the data files, all enabled
	 * @param dataFiles	List of data files
	 */
	public void setDataFiles(Collection<DataFile>dataFiles){
		// Existing rows are cleared first, so a null or empty collection leaves an empty table
		// rather than the old contents.
		setRowCount(0);
		if(dataFiles == null || dataFiles.isEmpty()) return;
		for(DataFile df : dataFiles){
			Object rowData[] = new Object[] {
				true,
				df,
			};
			super.addRow(rowData);
		}
	}
		
}
