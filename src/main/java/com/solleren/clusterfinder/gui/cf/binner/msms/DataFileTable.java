/*
 * A checkbox table of data files for picking which files an analysis should use. The constructor
 * installs a DataFileTableModel and sets up its columns. setDataFiles refills the model, and
 * getSelectedDataFiles reads back the rows whose Enabled box is ticked.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.Collection;
import java.util.TreeSet;

public class DataFileTable extends BaseTable {
	
	private static final long serialVersionUID = -1392921552229899560L;
	private DataFileTableModel model;
	
	public DataFileTable(){
		model = new DataFileTableModel();
		setModel(model);
		getTableHeader().setReorderingAllowed(false);
		// The literal "Data file" must stay equal to DataFileTableModel.DATA_FILE_COLUMN, or the
		// column lookup fails.
		columnModel.getColumnById("Data file").setCellRenderer(new DataFileRenderer());
		columnModel.getColumnById(DataFileTableModel.ENABLED_COLUMN).setPreferredWidth(80);
		columnModel.getColumnById(DataFileTableModel.ENABLED_COLUMN).setMaxWidth(80);
		addTablePopupMenu(new CopyTableDataPopupMenu(this));
		tca = new ColumnAdjuster(this);
        tca.adjustColumns();
	}
	
	public void setDataFiles(Collection<DataFile>dataFiles){
		model.setDataFiles(dataFiles);
		// Column widths are refitted after each refill, because the new file names can be wider or
		// narrower than the old ones.
		tca.adjustColumns();
	}
	
	public Collection<DataFile>getSelectedDataFiles(){
		// TreeSet with no comparator needs DataFile to be Comparable. It returns the files in that
		// order and merges rows that compare equal.
		Collection<DataFile>selectedDataFiles = new TreeSet<DataFile>();
		int enabledIdx = model.getColumnIndex(DataFileTableModel.ENABLED_COLUMN);
		int dataFileIdx = model.getColumnIndex(DataFileTableModel.DATA_FILE_COLUMN);
		for(int i = 0; i < model.getRowCount(); i++){
			// The Enabled cell holds a Boolean, which is unboxed here; a null cell would throw.
			if((boolean)model.getValueAt(i, enabledIdx))
				selectedDataFiles.add((DataFile)model.getValueAt(i, dataFileIdx));
		}
		return selectedDataFiles;
	}
}
