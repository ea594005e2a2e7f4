/*
 * Lists DataFile objects in a single-column, multi-select table backed by DataFileTableModel,
 * draws that column with a DataFileRenderer, and returns the selected files in view row order.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;

public class DataFileTable extends BaseTable {
	
	private static final long serialVersionUID = 7801564864234730585L;
	private DataFileTableModel model;
	private DataFileRenderer fileRenderer;

	public DataFileTable() {
		
		model = new DataFileTableModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		fileRenderer = new DataFileRenderer();
		// The renderer's column is found by name, so it still lands on the right column if the
		// model's column order changes.
		getColumnModel().getColumn(model.getColumnIndex(DataFileTableModel.DATA_FILE_COLUMN)).setCellRenderer(fileRenderer);
		
	}
	

	public void addFile(DataFile file) {
		model.addDataFile(file);
	}
	
	public void addDataFiles(Collection<DataFile> files, boolean clear) {
		model.loadDataFiles(files, clear);
	}
	
	
	public Collection<DataFile> getSelectedDataFiles() {
		Collection<DataFile> files = new ArrayList<DataFile>();
		
		int col = getColumnIndex(DataFileTableModel.DATA_FILE_COLUMN);
		int[] selection = getSelectedRows();
		
		// Selected rows are view indices read through the table's own getValueAt, so a sorted view
		// still returns the file shown in each row; with no selection the result is empty.
		for (int i : selection) {
			files.add((DataFile) getValueAt(i, col));
		}
		
		return files;
	}
}
