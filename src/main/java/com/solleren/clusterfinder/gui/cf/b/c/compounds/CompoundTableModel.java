/*
 * Turns IROA bins into table rows, one row for each identification of each bin, across nine fixed
 * columns. setBins clears the model and walks the bins. It sorts each bin's identifications by
 * quality and passes each one to buildRow. buildRow fills every column from the bin and the
 * identity, computing the m/z error in ppm and the retention time error, and joining the
 * confidence level into one string.
 */
package com.solleren.clusterfinder.gui.cf.b.c.compounds;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.Collection;

/**
 * Model for table with Identity bins
 * 
 *
 */
public class CompoundTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -1567896355396191940L;

	/**
	 * Column names also serve as identifiers: CompoundTable looks up columns and renderers by
	 * these strings.
	 */
	public static final String BIN_COLUMN = "Bin";
	public static final String ID_COLUMN = "ID";
	public static final String FORMULA_COLUMN = "Formula";
	public static final String NAME_COLUMN = "Name";
	public static final String LEVEL_COLUMN = "Level";
	public static final String MZ_ERROR_COLUMN = "M/Z error, ppm (abs)";
	public static final String RT_ERROR_COLUMN = "RT error, min";
	public static final String METHOD_COLUMN = "Method";
	public static final String ID_SOURCE_COLUMN = "ID source";

	/**
	 * Sorts best quality first, so within a bin's rows the highest quality identification comes
	 * first.
	 */
	private final static MsFeatureIdentityComparator QUALITY_COMPARATOR = new MsFeatureIdentityComparator(
			SortProperty.Quality, SortDirection.DESC);

	public CompoundTableModel() {
		// The order of these entries must match the order of values in the array that buildRow
		// returns. Note that Method comes before Level here.
		columnArray = new ColumnInfo[] { new ColumnInfo(BIN_COLUMN, IROAFeatureBin.class, false),
				new ColumnInfo(CompoundTableModel.ID_COLUMN, MsFeatureIdentity.class, false),
				new ColumnInfo(CompoundTableModel.FORMULA_COLUMN, String.class, false),
				new ColumnInfo(CompoundTableModel.NAME_COLUMN, String.class, false),
				new ColumnInfo(MZ_ERROR_COLUMN, Double.class, false),
				new ColumnInfo(RT_ERROR_COLUMN, Double.class, false),
				new ColumnInfo(METHOD_COLUMN, String.class, false),
				new ColumnInfo(LEVEL_COLUMN, String.class, false),
				new ColumnInfo(ID_SOURCE_COLUMN, String.class, false),

		};
	}

	/**
	 * Set bins to the table
	 * 
	 * @param bins
	 */
	public void setBins(final Collection<IROAFeatureBin> bins) {
		// Clearing first makes each call replace the table's contents rather than append to them.
		setRowCount(0);

		for (IROAFeatureBin bin : bins) {
			// Bins with no identifications give no rows. A bin with three identifications gives
			// three consecutive rows that each repeat the bin.
			if (bin.getIdentifications().isEmpty()) {
				continue;
			}

			bin.getIdentifications().stream().sorted(QUALITY_COMPARATOR).forEach(id -> {
				super.addRow(buildRow(bin, id));
			});
		}
	}

	/**
	 * Build data row for one compound
	 * 
	 * @param bin
	 * @param identity
	 * @return
	 */
	private Object[] buildRow(IROAFeatureBin bin, MsFeatureIdentity identity) {
		// The RT error stays null, which leaves an empty cell, unless the expected retention is
		// positive. It is signed: a bin at 5.2 with 5.0 expected gives 0.2.
		Double rtErrorMin = null;
		if (identity.getExpectedRetention() > 0) {
			rtErrorMin = bin.getRetentionTime() - identity.getExpectedRetention();
		}

		// A level of 2 with level id X is shown as "2 - (X)".
		String confLevel = identity.getConfidenceLevel().getLevel() + " - ("
				+ identity.getConfidenceLevel().getLevelId() + ")";

		return new Object[] { bin, identity, identity.getCompoundIdentity().getFormula(),
				identity.getIdentityName(), calcMzErrorPpm(bin, identity), rtErrorMin,
				bin.getAssayMethod().getMethodName(), confLevel, identity.getIdSource().getName() };
	}

	/**
	 * Calculates M/Z error in ppm, absolute values
	 * 
	 * @param bin
	 * @param identity
	 * @return
	 */
	private double calcMzErrorPpm(IROAFeatureBin bin, MsFeatureIdentity identity) {
		// The expected m/z is derived from the compound's exact mass and the identity's primary
		// adduct.
		double expectedMz = SpectrumUtils.toMz(identity.getCompoundIdentity().getExactMass(),
				identity.getPrimaryAdduct());
		// Example: an observed 200.0010 against an expected 200.0000 gives 0.001 / 200 × 1e6 = 5
		// ppm. Math.abs then drops the sign, so errors above and below the expected value look the
		// same.
		double ppm = (bin.getMonoisotopicMz() - expectedMz) / expectedMz * 1E06;
		return Math.abs(ppm);
	}

}
