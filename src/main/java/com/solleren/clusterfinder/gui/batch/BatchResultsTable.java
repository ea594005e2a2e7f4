/*
 * Swing table that shows a BatchResultsModel and forwards row edits to it. The constructor wires a
 * renderer to each column by name, then attaches a filter header and a column width adjuster.
 * getSelectedDataFiles reads the data file column of every selected row. loadProject is the only
 * forwarding method that re-runs the width adjustment after the rows change.
 */
package com.solleren.clusterfinder.gui.batch;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.renderer.FileSizeRenderer;
import com.solleren.clusterfinder.gui.renderer.StatusRenderer;
import com.solleren.clusterfinder.task.TaskState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;

public class BatchResultsTable extends BaseTable
{
	private static final long serialVersionUID = 7801564864234730585L;

	/**
	 * Built during field initialisation, so it exists before the constructor body calls setModel.
	 */
	private BatchResultsModel model = new BatchResultsModel();
	
	public BatchResultsTable()
	{
		super();
		
		setModel(model);

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// Renderers are fetched by model column index, which matches the view column at
		// construction time because no columns have been moved yet.
		getColumnModel().getColumn(model.getColumnIndex(BatchResultsModel.DATA_FILE_COLUMN)).setCellRenderer(new DataFileRenderer());
		getColumnModel().getColumn(model.getColumnIndex(BatchResultsModel.STATUS_COLUMN)).setCellRenderer(new StatusRenderer());
		getColumnModel().getColumn(model.getColumnIndex(BatchResultsModel.RESULT_COLUMN)).setCellRenderer(new FileSizeRenderer());

        // thf and tca are not declared here, so they come from BaseTable; the header is created
        // after the model and renderers are set.
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);

        tca = new ColumnAdjuster(this);
        // Widths are sized once for the empty table; only loadProject sizes them again.
        tca.adjustColumns();
	}	

    public void addDataFile(DataFile dataFile)
	{
		model.addDataFile(dataFile);
	}

	public void setDataFiles(Collection<DataFile> dataFiles, boolean clearAll) 
	{
		model.setDataFiles(dataFiles, clearAll);
	}
	
	public Collection<DataFile> getSelectedDataFiles()
	{
		Collection<DataFile> selectedDataFiles = new ArrayList<DataFile>();

		int d = getColumnIndex(BatchResultsModel.DATA_FILE_COLUMN);

		// Selected rows are view indexes and are read through the table's own getValueAt. The
		// collection therefore follows the displayed, filtered order rather than model order.
		int[] selectedRows = getSelectedRows();

		for (int row : selectedRows)
			selectedDataFiles.add((DataFile) getValueAt(row, d));
		
		return selectedDataFiles;
	}

	public void updateDataFileStatus(DataFile dataFile, TaskState taskState, File resultFile) 
	{
		model.updateDataFileStatus(dataFile, taskState, resultFile);
	}
	
	public void loadProject(CFBatchProject project) 
	{
		model.loadProject(project);
		
		// Project loading replaces every row, so column widths are recomputed here, unlike after
		// addDataFile or setDataFiles.
		tca.adjustColumns();
	}
}
