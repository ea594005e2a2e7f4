package com.solleren.clusterfinder.gui.cf.binner.msms.library;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

/**
 * Table model of the entries of a library an IROA MSMS pattern can be added to: one row per
 * entry with its identity, retention, monoisotopic mass, and whether it already holds a mass
 * spectrum and an IROA MSMS fragment pattern.
 */
public class PatternTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -4410437626563432390L;

	public static final String ENTRY_NAME_COLUMN = "Entry name";
	public static final String ID_COLUMN = "ID";
	public static final String RT_COLUMN = "RT";
	public static final String MONOISOTOPIC_MASS_COLUMN = "Monoisotopic mass";
	public static final String HAS_MS_COLUMN = "Has MS";
	public static final String HAS_MSMS_COLUMN = "Has MS-MS";

	public PatternTableModel() {
		super();
		// Row arrays built in setTableData follow this order.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ENTRY_NAME_COLUMN, MsFeature.class, false),
				new ColumnInfo(ID_COLUMN, MsFeatureIdentity.class, false),
				new ColumnInfo(RT_COLUMN, Double.class, false),
				new ColumnInfo(MONOISOTOPIC_MASS_COLUMN, Double.class, false),
				new ColumnInfo(HAS_MS_COLUMN, Boolean.class, false),
				new ColumnInfo(HAS_MSMS_COLUMN, Boolean.class, false)
		};
	}

	/**
	 * Replaces the rows with one row per entry, in the order given.
	 */
	public void setTableData(Collection<LibraryMsFeature> features) {
		// Clears the old rows first; an empty collection leaves an empty table.
		setRowCount(0);
		for (LibraryMsFeature feature : features) {
			// Values follow the column order. The entry column holds the feature itself, so a
			// selected row leads back to it. Has MS-MS is false for a null or empty fragment list.
			super.addRow(new Object[] {
					feature,
					feature.getPrimaryIdentity(),
					feature.getRt(),
					feature.getMonoisotopicMz(),
					feature.getSpectrum() != null,
					feature.getIroaFragments() != null && !feature.getIroaFragments().isEmpty()
			});
		}
	}
}
