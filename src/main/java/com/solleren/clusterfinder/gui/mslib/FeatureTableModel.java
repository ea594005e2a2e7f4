package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Read-only model of library features, one row per feature. The "Entry name" column holds the
 * LibraryMsFeature itself; the other columns are taken from it when the row is written.
 */
public class FeatureTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -6371250736513911925L;

	public static final String ACTIVE_COLUMN = "Active";
	public static final String QC_COLUMN = "QC";
	public static final String ID_COLUMN = "ID";
	public static final String ENTRY_NAME_COLUMN = "Entry name";
	public static final String COMPOUND_NAME_COLUMN = "Compound name";
	public static final String FORMULA_COLUMN = "Formula";
	public static final String NEUTRAL_MASS_COLUMN = "Neutral mass";
	public static final String RT_COLUMN = "RT";
	public static final String ADDUCTS_COLUMN = "Adducts";
	public static final String MSMS_COLUMN = "MS/MS";
	public static final String CONFIDENCE_COLUMN = "ID confidence";

	public FeatureTableModel() {
		super();
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ACTIVE_COLUMN, Boolean.class, false),
				new ColumnInfo(QC_COLUMN, Boolean.class, false),
				new ColumnInfo(ID_COLUMN, MsFeatureIdentity.class, false),
				new ColumnInfo(ENTRY_NAME_COLUMN, LibraryMsFeature.class, false),
				new ColumnInfo(COMPOUND_NAME_COLUMN, String.class, false),
				new ColumnInfo(FORMULA_COLUMN, String.class, false),
				new ColumnInfo(NEUTRAL_MASS_COLUMN, Double.class, false),
				new ColumnInfo(RT_COLUMN, Double.class, false),
				new ColumnInfo(ADDUCTS_COLUMN, String.class, false),
				new ColumnInfo(MSMS_COLUMN, Integer.class, false),
				new ColumnInfo(CONFIDENCE_COLUMN, CompoundIdentificationConfidence.class, false),
		};
	}

	/**
	 * Replaces all rows with the given features, in the collection's order.
	 */
	public void setFeatures(Collection<LibraryMsFeature> features) {
		setRowCount(0);
		if (features == null)
			return;

		for (LibraryMsFeature feature : features)
			super.addRow(createRow(feature));
	}

	public void addFeature(LibraryMsFeature feature) {
		super.addRow(createRow(feature));
	}

	/**
	 * Model row of the feature, -1 if the table does not hold it.
	 */
	public int findRow(LibraryMsFeature feature) {
		int column = getColumnIndex(ENTRY_NAME_COLUMN);
		for (int i = 0; i < getRowCount(); i++) {
			if (feature.equals(getValueAt(i, column)))
				return i;
		}
		return -1;
	}

	/**
	 * Writes the feature's current values into its row; a feature the table does not hold is
	 * ignored.
	 */
	public void updateFeature(LibraryMsFeature feature) {
		int row = findRow(feature);
		if (row < 0)
			return;

		Object[] values = createRow(feature);
		for (int column = 0; column < values.length; column++)
			super.setValueAt(values[column], row, column);
	}

	public void updateRow(LibraryMsFeature feature) {
		updateFeature(feature);
	}

	private Object[] createRow(LibraryMsFeature feature) {
		MsFeatureIdentity identity = feature.getPrimaryIdentity();
		CompoundIdentity compound = identity == null ? null : identity.getCompoundIdentity();

		String adducts = "";
		int tandemCount = 0;
		MassSpectrum spectrum = feature.getLibrarySpectrum();
		if (spectrum != null) {
			adducts = spectrum.getAdducts().stream()
					.map(ChemicalModification::getName)
					.sorted()
					.collect(Collectors.joining(", "));
			tandemCount = spectrum.getTandemSpectra().size();
		}

		return new Object[] {
				feature.isActive(),
				identity != null && identity.isQcStandard(),
				identity,
				feature,
				compound == null ? "" : compound.getName(),
				compound == null ? "" : compound.getFormula(),
				// Without an identity the mass is read from the first peak of the spectrum's primary
				// adduct, which a spectrum without peaks for that adduct does not have.
				identity != null || spectrum == null || spectrum.getMsForAdduct(spectrum.getPrimaryAdduct()).length > 0 ? feature.getNeutralMass() : 0d,
				feature.getRt(),
				adducts,
				tandemCount,
				identity == null ? null : identity.getConfidenceLevel(),
		};
	}
}
