/*
 * Single-selection Swing table that lists a project's assay methods through a MethodTableModel.
 * setProject refills the model and then refits the column widths. getSelectedMethod reads the
 * AssayMethod object stored in the assay column of the selected row.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import javax.swing.ListSelectionModel;

/**
 * Table that lists the assay methods of a project
 */
public class MethodTable extends BaseTable {
	
	
	private static final long serialVersionUID = -3232039944841480790L;
	private MethodTableModel model;

	public MethodTable() {
		super();
		model = new MethodTableModel();
		setModel(model);
        // The column adjuster is run once on the empty table and again after every project change
        // so the widths match the contents.
        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
	}
	
	
	public void setProject(ClusterFinderProject project) {
		model.setProject(project);
		tca.adjustColumns();
	}
	
	
	public AssayMethod getSelectedMethod() {
		// Returns null when no row is selected.
		if (this.getSelectedRow() == -1)
			return null;
		// Finds the assay column by its name instead of assuming it is the first column.
		int columnIndex = this.getColumnIndex(MethodTableModel.ASSAY_COLUMN);
		AssayMethod method=(AssayMethod) this.getValueAt(this.getSelectedRow(), columnIndex);
		return method;
	}

}
