/*
 * Holds one row per candidate adduct with four columns: an editable Active flag, the
 * ChemicalModification itself, its charge and its oligomeric state. The columns are declared
 * through ColumnInfo entries in the same order that the row arrays fill them.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class AdductTableModel extends ColumnTableModel {
	private static final long serialVersionUID = -6360960013712613327L;
	/**
	 * These names are also the keys that AdductTable uses to look up column indexes and set column
	 * widths.
	 */
	public static final String ENABLED_COLUMN   = "Active";
	public static final String CHEM_MOD_COLUMN  = "Name";
	public static final String CHARGE_COLUMN  = "Charge";
	public static final String OLIGOMER_COLUMN  = "Oligomer";
	
	public AdductTableModel() {
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ENABLED_COLUMN, Boolean.class, true),
				new ColumnInfo(CHEM_MOD_COLUMN, ChemicalModification.class, false),
				new ColumnInfo(CHARGE_COLUMN, Integer.class, false),
				new ColumnInfo(OLIGOMER_COLUMN, Integer.class, false)
		};
	}

	public void setTableModelFromAdductList(Collection<ChemicalModification> complete, 
			Collection<ChemicalModification> selected) {
		// All rows are cleared first, so a reload replaces the rows rather than adding to them.
		// Active is true only where the selected collection's contains reports the adduct.
		setRowCount(0);
		for (ChemicalModification chemMod : complete) {
			super.addRow(new Object[]{
					selected.contains(chemMod),
					chemMod,
					chemMod.getCharge(),
					chemMod.getOligomericState()
			});
		}
	}
}
