package com.solleren.clusterfinder.gui.features;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

/**
 * Read-only model of the LTRS reference features, one row per feature. The "Entry name" column
 * holds the LibraryMsFeature itself, the "ID" column its primary identity; the other values are
 * taken from them when the row is written.
 */
public class FeatureTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 3160245312798120934L;

	public static final String ID_COLUMN = "ID";
	public static final String ENTRY_NAME_COLUMN = "Entry name";
	public static final String COMPOUND_NAME_COLUMN = "Compound name";
	public static final String FORMULA_COLUMN = "Formula";
	public static final String ADDUCT_COLUMN = "Adduct";
	public static final String MZ_COLUMN = "M/Z (C12)";
	public static final String RT_COLUMN = "RT";

	public FeatureTableModel() {
		super();
		// Column order must match the array built in createRow, because updateFeature writes the
		// cells by position.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ID_COLUMN, MsFeatureIdentity.class, false),
				new ColumnInfo(ENTRY_NAME_COLUMN, LibraryMsFeature.class, false),
				new ColumnInfo(COMPOUND_NAME_COLUMN, String.class, false),
				new ColumnInfo(FORMULA_COLUMN, String.class, false),
				new ColumnInfo(ADDUCT_COLUMN, String.class, false),
				new ColumnInfo(MZ_COLUMN, Double.class, false),
				new ColumnInfo(RT_COLUMN, Double.class, false),
		};
	}

	/**
	 * Replaces all rows with the features, in the collection's order.
	 */
	public void setFeatures(Collection<LibraryMsFeature> features) {
		// Old rows are cleared first; an empty collection leaves the table empty.
		setRowCount(0);
		for (LibraryMsFeature feature : features)
			super.addRow(createRow(feature));
	}

	public void addFeature(LibraryMsFeature feature) {
		super.addRow(createRow(feature));
	}

	/**
	 * Writes the feature's current values into its row; a feature without a row is ignored.
	 */
	public void updateFeature(LibraryMsFeature feature) {
		int column = getColumnIndex(ENTRY_NAME_COLUMN);
		for (int row = 0; row < getRowCount(); row++) {
			// Rows are matched by equals on the feature in the Entry name column; only the first
			// match is rewritten.
			if (feature.equals(getValueAt(row, column))) {
				Object[] values = createRow(feature);
				// Every cell is rewritten, including the ID and Entry name cells.
				for (int c = 0; c < values.length; c++)
					super.setValueAt(values[c], row, c);
				return;
			}
		}
	}

	private static Object[] createRow(LibraryMsFeature feature) {
		MsFeatureIdentity identity = feature.getPrimaryIdentity();
		// Without a primary identity the ID cell is null and the compound name and formula are
		// empty strings.
		CompoundIdentity compound = identity == null ? null : identity.getCompoundIdentity();
		ChemicalModification adduct = feature.getPrimaryAdduct();
		return new Object[] {
				identity,
				feature,
				compound == null ? "" : compound.getName(),
				compound == null ? "" : compound.getFormula(),
				adduct == null ? "" : adduct.getName(),
				feature.getMonoisotopicMz(),
				feature.getRt(),
		};
	}
}
