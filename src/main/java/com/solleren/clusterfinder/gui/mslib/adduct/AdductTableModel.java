/*
 * Row model behind the adduct table, with Active, Name, Charge and N-mer columns. Of these, only
 * Active is marked editable. setData adds one row per supplied adduct, ticked when the feature's
 * library spectrum already lists that adduct. It then appends one ticked row per pattern string of
 * that spectrum. Editing is turned off completely when the feature has no primary identity or that
 * identity has no formula, and pattern rows are never editable.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class AdductTableModel extends ColumnTableModel {
	private static final long serialVersionUID = 2612508048142942518L;

	public static final String ACTIVE_COLUMN = "Active";
	public static final String NAME_COLUMN = "Name";
    public static final String CHARGE_COLUMN = "Charge";
	public static final String NMER_COLUMN = "N-mer";
	
	private boolean editingLocked;
	private LibraryMsFeature feature;
	
	public AdductTableModel() {
		this.columnArray = new ColumnInfo[] {
				new ColumnInfo(ACTIVE_COLUMN, Boolean.class, true),
				new ColumnInfo(NAME_COLUMN, Object.class, false),
                new ColumnInfo(CHARGE_COLUMN, Integer.class, false),
				new ColumnInfo(NMER_COLUMN, Integer.class, false)
		};
	}
	
	/**
	 * Populates the table with the given adducts, followed by the patterns of the feature's library spectrum.
	 */
	public void setData(Collection<ChemicalModification> adducts, LibraryMsFeature libraryFeature) {
		// Rows are cleared before the null check. A null feature therefore leaves an empty table
		// while keeping the previously stored feature and lock state.
		this.setRowCount(0); // clear data
		if (libraryFeature == null) return;
		
		this.feature = libraryFeature;
		this.editingLocked = false;
		
		
		// The table is locked when there is no primary identity or its compound formula is
		// missing. For example, an identity whose formula is null gives a read-only table.
		if (libraryFeature.getPrimaryIdentity() == null) {
			editingLocked = true;
		} else if (libraryFeature.getPrimaryIdentity().getCompoundIdentity().getFormula() == null) {
			editingLocked = true;
		}
		
		for (ChemicalModification adduct : adducts) {
			boolean activeState = false;
			
			if (libraryFeature.getLibrarySpectrum() != null) {
				Collection<ChemicalModification> features = libraryFeature.getLibrarySpectrum().getAdducts();
				// Membership uses ChemicalModification equality, so an adduct is ticked when an
				// equal object is in the spectrum's adduct collection.
				if (features.contains(adduct)) {
					activeState = true;
				}
			}
			
			super.addRow(new Object[] {
					activeState,
					adduct,
                    adduct.getCharge(),
					adduct.getOligomericState() 
			});
		}
		
		MassSpectrum ms = libraryFeature.getLibrarySpectrum();
		if (ms != null) {
			for (String pattern : ms.getPatterns()) {
				// Pattern rows keep the raw String in Name, with charge 0 and N-mer 1, and always
				// start ticked. isPatternRow tells them apart by that String type.
				super.addRow(new Object[] {
						true,
						pattern,
                        0,
						1
				});
			}
		}
	}
	
	public boolean isPatternRow(int row) {
		return getValueAt(row, getColumnIndex(AdductTableModel.NAME_COLUMN)) instanceof String;
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		if (!editingLocked && !isPatternRow(row)) {
			return super.isCellEditable(row, column);
		}
		
		return false;
	}
}
