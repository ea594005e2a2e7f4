/*
 * Shows a table for a reference and a subject library feature, and reports which patterns the user
 * has marked active. setFeaturePair hands both features to the table model, and
 * getActivePatternIds reads back the Pattern ID of each row whose Active cell is checked.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.ArrayList;
import java.util.Collection;

public class PatternSelectionTable extends BaseTable {
	private static final long serialVersionUID = -2583795549044027184L;

	// model
	private PatternSelectionTableModel model = new PatternSelectionTableModel();

	public PatternSelectionTable() {
		super();

		// set model
		this.setModel(this.model);

		// remove reordering
		this.getTableHeader().setReorderingAllowed(false);
		this.columnModel.getColumnByName("Base peak M/Z").setCellRenderer(this.mzRenderer);
		
		// initialize column adjuster
		this.tca = new ColumnAdjuster(this);
		this.tca.adjustColumns();
	}

	public void setFeaturePair(LibraryMsFeature refFeature, LibraryMsFeature subjFeature) {
		this.model.setFeaturePair(refFeature, subjFeature);
	}
	
	public Collection<String> getActivePatternIds() {
		Collection<String> patternIds = new ArrayList<String>();
		
		int activeIndex = this.getColumnIndex("Active");
		int idIndex  = this.getColumnIndex("Pattern ID");
		
		for (int i=0; i<this.model.getRowCount(); ++i) {
			// Each Active cell must hold a non-null Boolean, because unboxing null in this check
			// would throw.
			if ((Boolean) this.model.getValueAt(i, activeIndex))
				patternIds.add((String) this.model.getValueAt(i, idIndex));
		}
		
		return patternIds;
	}
}
