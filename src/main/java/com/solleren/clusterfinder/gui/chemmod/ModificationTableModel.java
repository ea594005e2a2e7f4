/*
 * Table model that lists chemical modifications as rows of ten columns, built from their getters
 * by setModifications. The column definitions in the constructor and the row arrays in
 * setModifications must stay in the same order. Each array position fills the column at that
 * index.
 */
package com.solleren.clusterfinder.gui.chemmod;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

/**
 * One row per chemical modification. The "Name" column holds the ChemicalModification itself, and
 * only the "Active" column can be edited; ModificationTable writes that edit to the registry.
 */
public class ModificationTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 4739115960254617431L;

	public static final String ACTIVE_COLUMN = "Active";
	public static final String NAME_COLUMN = "Name";
	public static final String DESCRIPTION_COLUMN = "Description";
	public static final String TYPE_COLUMN = "Type";
	public static final String CHARGE_COLUMN = "Charge";
	public static final String NMER_COLUMN = "N-mer";
	public static final String ADDED_GROUP_COLUMN = "Added group";
	public static final String REMOVED_GROUP_COLUMN = "Removed group";
	public static final String MASS_CORRECTION_COLUMN = "Mass correction";
	public static final String ABS_MASS_CORRECTION_COLUMN = "Mass correction abs.";

	public ModificationTableModel() {
		super();
		// Only ACTIVE_COLUMN is editable. The Name column's class is ChemicalModification, so any
		// renderer or code reading that column gets the whole object.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ACTIVE_COLUMN, Boolean.class, true),
				new ColumnInfo(NAME_COLUMN, ChemicalModification.class, false),
				new ColumnInfo(DESCRIPTION_COLUMN, String.class, false),
				new ColumnInfo(TYPE_COLUMN, ModificationType.class, false),
				new ColumnInfo(CHARGE_COLUMN, Integer.class, false),
				new ColumnInfo(NMER_COLUMN, Integer.class, false),
				new ColumnInfo(ADDED_GROUP_COLUMN, String.class, false),
				new ColumnInfo(REMOVED_GROUP_COLUMN, String.class, false),
				new ColumnInfo(MASS_CORRECTION_COLUMN, Double.class, false),
				new ColumnInfo(ABS_MASS_CORRECTION_COLUMN, Double.class, false),
		};
	}

	/**
	 * Replaces every row with the given modifications, in the collection's order.
	 */
	public void setModifications(Collection<ChemicalModification> modifications) {
		// Rows are dropped before the null check, so a null collection leaves an empty table.
		setRowCount(0);
		if (modifications == null)
			return;

		for (ChemicalModification mod : modifications) {
			// The cells hold what the getters return at this moment. A later change to a
			// modification, such as its enabled flag, shows only after setModifications runs
			// again.
			super.addRow(new Object[] {
					mod.isEnabled(),
					mod,
					mod.getDescription(),
					mod.getModificationType(),
					mod.getCharge(),
					mod.getOligomericState(),
					mod.getAddedGroup(),
					mod.getRemovedGroup(),
					mod.getMassCorrection(),
					mod.getAbsoluteMassCorrection(),
			});
		}
	}
}
