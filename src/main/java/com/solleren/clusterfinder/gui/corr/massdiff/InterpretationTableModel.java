package com.solleren.clusterfinder.gui.corr.massdiff;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Table model for interpreting the mass differences within a cluster: one row per feature, in
 * ascending m/z order, against a reference feature (the cluster's primary feature, or the feature
 * whose form the user chose). A row shows the m/z difference to the reference, the form currently
 * assigned to the feature (for the reference row, the form chosen for it when one is given) and
 * the modification suggested by the last annotation. Accept starts checked exactly for the rows
 * that carry a suggestion; accepting makes the suggestion the feature's form.
 */
public class InterpretationTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 2994104405358263418L;

	public static final String ACCEPT_COLUMN = "Accept";
	public static final String NAME_COLUMN = "Name";
	public static final String RT_COLUMN = "RT";
	public static final String MZ_COLUMN = "M/Z";
	public static final String DELTA_MZ_COLUMN = "\u0394 M/Z";
	public static final String FORM_COLUMN = "Form";
	public static final String SUGGESTED_COLUMN = "Suggested";

	public InterpretationTableModel() {
		super();
		// Only Accept is editable; row arrays follow this order.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ACCEPT_COLUMN, Boolean.class, true),
				new ColumnInfo(NAME_COLUMN, LCMSFeature.class, false),
				new ColumnInfo(RT_COLUMN, Double.class, false),
				new ColumnInfo(MZ_COLUMN, Double.class, false),
				new ColumnInfo(DELTA_MZ_COLUMN, Double.class, false),
				new ColumnInfo(FORM_COLUMN, ChemicalModification.class, false),
				new ColumnInfo(SUGGESTED_COLUMN, ChemicalModification.class, false)
		};
	}

	/**
	 * Replaces the rows with the given features. Without a reference the m/z differences stay
	 * empty; a null referenceForm leaves the reference row with the feature's own form.
	 */
	public void setFeatures(Collection<LCMSFeature> features, LCMSFeature reference, ChemicalModification referenceForm) {
		// Old rows are dropped first, so calling this twice does not double the table.
		setRowCount(0);
		List<LCMSFeature> sorted = features.stream()
				.sorted(Comparator.comparingDouble(LCMSFeature::getMonoisotopicMz))
				.collect(Collectors.toList());
		for (LCMSFeature feature : sorted) {
			// For example, 301.14 against a reference of 285.15 gives 15.99; the reference row
			// gets 0, and with no reference every row gets null.
			Double deltaMz = reference == null ? null : feature.getMonoisotopicMz() - reference.getMonoisotopicMz();
			ChemicalModification form = feature.getDefaultChemicalModification();
			// The chosen form replaces only the reference's own row.
			if (feature.equals(reference) && referenceForm != null) {
				form = referenceForm;
			}
			ChemicalModification suggested = feature.getSuggestedModification();
			// Accept is checked exactly when there is a suggestion.
			super.addRow(new Object[] {
					suggested != null,
					feature,
					feature.getRt(),
					feature.getMonoisotopicMz(),
					deltaMz,
					form,
					suggested
			});
		}
	}

	/**
	 * The model row of the feature, or -1 when it is not listed.
	 */
	public int getFeatureRow(Object feature) {
		int nameColumn = getColumnIndex(NAME_COLUMN);
		for (int row = 0; row < getRowCount(); row++) {
			// Linear scan; the first row holding an equal feature is returned.
			if (getValueAt(row, nameColumn).equals(feature)) {
				return row;
			}
		}
		return -1;
	}
}
