/*
 * Table model behind the batch results view, with one row per data file and columns for its task
 * status and result file. Rows come from three sources: single files, a collection (optionally
 * replacing existing rows), or a project's input-to-output file map. The map source always
 * replaces all rows. updateDataFileStatus later finds a row by data file equality and fills in its
 * status and result cells. Columns are looked up by the names declared in the constructor, so that
 * array alone fixes their positions.
 */
package com.solleren.clusterfinder.gui.batch;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.task.TaskState;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class BatchResultsModel extends ColumnTableModel
{
	public static final String DATA_FILE_COLUMN = "Data file";
	public static final String STATUS_COLUMN = "Status";
	public static final String RESULT_COLUMN = "Result";
	
	private static final long serialVersionUID = 6924445033163742253L;
	
	public BatchResultsModel()
	{
        columnArray =
	         new ColumnInfo[]
	         {
            		new ColumnInfo(DATA_FILE_COLUMN, DataFile.class, false),
            		new ColumnInfo(STATUS_COLUMN, TaskState.class, false),
            		new ColumnInfo(RESULT_COLUMN, File.class, false)
       	     };
	}
	
	public void addDataFile(DataFile dataFile)
	{
		// Only the data file cell is supplied here, whereas setDataFiles passes explicit nulls for
		// status and result.
		super.addRow(new Object[] {dataFile});
	}
	
	public void setDataFiles(Collection<DataFile> dataFiles, boolean clearAll) 
	{
		// With clearAll false the files are appended, so a file already listed gets a second row.
		if (clearAll)
			setRowCount(0);
			
		for (DataFile dataFile : dataFiles)
		{
			super.addRow(new Object[] {dataFile, null, null});
		}
	}	
	
	/**
	 * Runs a linear scan over all rows; if no row holds an equal data file, nothing changes.
	 */
	public void updateDataFileStatus(DataFile dataFile, TaskState taskState, File resultFile)
	{
		int d = getColumnIndex(DATA_FILE_COLUMN);
		
		for (int i = 0; i < getRowCount(); i++)
		{
			// equals is called on the argument, so dataFile must not be null.
			if (dataFile.equals(getValueAt(i, d)))
			{
				setValueAt(taskState, i, getColumnIndex(STATUS_COLUMN));
				setValueAt(resultFile, i, getColumnIndex(RESULT_COLUMN));

				// Only the first matching row is updated; a duplicate row added by setDataFiles
				// keeps its old status.
				break;
			}
		}
	}	
	
	public void loadProject(CFBatchProject project)
	{
		// Loading a project always discards existing rows. Rows start with no status but with the
		// mapped result file, so previously produced outputs stay visible.
		setRowCount(0);
		
		for (Map.Entry<DataFile, File> entry : project.getInputOutputFilemap().entrySet())
		{
			super.addRow(new Object[] {entry.getKey(), null, entry.getValue()});
		}
	}	
}
