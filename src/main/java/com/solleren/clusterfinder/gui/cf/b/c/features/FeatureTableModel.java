/*
 * Fills a nineteen-column table, twelve LTRS columns followed by seven IS columns, with one row
 * per LTRS bin. setBins first pairs each LTRS bin with the IS bin that refers back to it. It then
 * reads the current project to count the active assay's data files for the LTRS and IS control
 * levels. Those counts are the denominators of each bin's share found. Rows with no matching IS
 * bin leave every IS cell null.
 */
package com.solleren.clusterfinder.gui.cf.b.c.features;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.utils.Range;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Model for table with IROA bins
 * 
 *
 */
public class FeatureTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -1567896355396191940L;

	/**
	 * These names are also the column identifiers that FeatureTable uses to find columns for
	 * renderers and comparators.
	 */
	public static final String LTRS_BIN_COLUMN = "LTRS Bin";
	public static final String ID_COLUMN = "ID";
	public static final String LTRS_C12_MZ_COLUMN = "LTRS C12 M/Z";
	public static final String LTRS_C13_MZ_COLUMN = "LTRS C13 M/Z";
	public static final String NUM_CARBONS_COLUMN = "#C";
	public static final String CHARGE_COLUMN = "Charge";
	public static final String LTRS_RT_COLUMN = "LTRS RT";
	public static final String LTRS_RT_RANGE_COLUMN = "LTRS RT Range";
	public static final String LTRS_C12_AREA_COLUMN = "LTRS C12 Area Mean";
	public static final String LTRS_C13_AREA_COLUMN = "LTRS C13 Area Mean";
	public static final String LTRS_SHARE_FOUND_COLUMN = "LTRS Share Found";
	public static final String LTRS_SCORE_COLUMN = "LTRS Score";

	public static final String IS_BIN_COLUMN = "IS Bin";
	public static final String IS_C13_MZ_COLUMN = "IS C13 M/Z";
	public static final String IS_RT_COLUMN = "IS RT";
	public static final String IS_RT_RANGE_COLUMN = "IS RT Range";
	public static final String IS_C13_AREA_COLUMN = "IS C13 Area Mean";
	public static final String IS_SHARE_FOUND_COLUMN = "IS Share Found";
	public static final String IS_SCORE_COLUMN = "IS Score";

	public FeatureTableModel() {
		// This order must match the order of values in the row array built in setBins.
		columnArray = new ColumnInfo[] { new ColumnInfo(LTRS_BIN_COLUMN, IROAFeatureBin.class, false),
				new ColumnInfo(ID_COLUMN, MsFeatureIdentity.class, false),
				new ColumnInfo(LTRS_C12_MZ_COLUMN, Double.class, false),
				new ColumnInfo(LTRS_C13_MZ_COLUMN, Double.class, false),
				new ColumnInfo(NUM_CARBONS_COLUMN, Integer.class, false),
				new ColumnInfo(CHARGE_COLUMN, Integer.class, false),
				new ColumnInfo(LTRS_RT_COLUMN, Double.class, false),
				new ColumnInfo(LTRS_RT_RANGE_COLUMN, Range.class, false),
				new ColumnInfo(LTRS_C12_AREA_COLUMN, Double.class, false),
				new ColumnInfo(LTRS_C13_AREA_COLUMN, Double.class, false),
				new ColumnInfo(LTRS_SHARE_FOUND_COLUMN, Double.class, false),
				new ColumnInfo(LTRS_SCORE_COLUMN, Double.class, false),

				new ColumnInfo(IS_BIN_COLUMN, IROAFeatureBin.class, false),
				new ColumnInfo(IS_C13_MZ_COLUMN, Double.class, false),
				new ColumnInfo(IS_RT_COLUMN, Double.class, false),
				new ColumnInfo(IS_RT_RANGE_COLUMN, Range.class, false),
				new ColumnInfo(IS_C13_AREA_COLUMN, Double.class, false),
				new ColumnInfo(IS_SHARE_FOUND_COLUMN, Double.class, false),
				new ColumnInfo(IS_SCORE_COLUMN, Double.class, false) };
	}

	/**
	 * Set bins to the table
	 * 
	 * @param ltrsBins
	 * @param isBins
	 */
	public void setBins(final Collection<IROAFeatureBin> ltrsBins, final Collection<IROAFeatureBin> isBins) {
		// Clearing first makes repeated calls replace the rows instead of adding to them.
		setRowCount(0);

		// The pairs are kept in a HashMap keyed by LTRS bin, so rows follow the map's iteration
		// order, not the input order, and equal LTRS bins collapse into a single row.
		Map<IROAFeatureBin, IROAFeatureBin> binPairs = pairBins(ltrsBins, isBins);

		ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
		AssayMethod activeAssay = project.getActiveAssay();

		// Samples are matched by comparing control level names, and only data files of the active
		// assay are counted. For example, four LTRS samples with two files each give 8.
		long nLtrsDataFiles = project.getExperimentDesign().getSamples().stream()
				.filter(s -> s.getControlLevel().getName().equals(ControlLevel.LTRS.getName()))
				.flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).count();
		long nIsDataFiles = project.getExperimentDesign().getSamples().stream()
				.filter(s -> s.getControlLevel().getName().equals(ControlLevel.IS.getName()))
				.flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).count();

		for (Map.Entry<IROAFeatureBin, IROAFeatureBin> binPair : binPairs.entrySet()) {
			IROAFeatureBin ltrsBin = binPair.getKey();
			IROAFeatureBin isBin = binPair.getValue();

			// Example: 6 features over 8 LTRS files gives 0.75. With no LTRS files, this double
			// division gives Infinity, or NaN if the bin has no features either; it does not
			// throw.
			double sharesFound = (double) ltrsBin.getFeatures().size() / (double) nLtrsDataFiles;

			// These stay null when no IS bin matched, which leaves the IS half of the row empty.
			Double isC13Mz = null;
			Double isRtMin = null;
			Range isRange = null;
			Double isC13Area = null;
			Double isSharesFound = null;
			Double isScore = null;
			if (isBin != null) {
				isC13Mz = isBin.getC13MonoisotopicMz();
				isRtMin = isBin.getRetentionTime();
				isRange = isBin.getRtRange();
				isC13Area = isBin.getMedianC13Area();
				// The IS share uses the IS file count in the same way, for example 3 features over
				// 4 files gives 0.75.
				isSharesFound = (double) isBin.getFeatures().size() / (double) nIsDataFiles;
				isScore = isBin.getQualityScore();
			}

			// The LTRS C12 M/Z column takes the bin's monoisotopic m/z, and the ID column takes
			// the bin's primary identity.
			super.addRow(new Object[] { ltrsBin, ltrsBin.getPrimaryIdentity(), ltrsBin.getMonoisotopicMz(),
					ltrsBin.getC13MonoisotopicMz(), ltrsBin.getNumberOfCarbons(), ltrsBin.getCharge(),
					ltrsBin.getRetentionTime(), ltrsBin.getRtRange(), ltrsBin.getMedianC12Area(),
					ltrsBin.getMedianC13Area(), sharesFound, ltrsBin.getQualityScore(),

					isBin, isC13Mz, isRtMin, isRange, isC13Area, isSharesFound, isScore });
		}
	}

	/**
	 * For each LTRS bin, scans every IS bin for the first one whose LTRS bin identifier equals the
	 * LTRS bin's own identifier. If none matches, the LTRS bin is mapped to null. If several
	 * match, only the first in the collection's iteration order is kept. The cost grows with the
	 * product of the two collection sizes.
	 */
	private Map<IROAFeatureBin, IROAFeatureBin> pairBins(Collection<IROAFeatureBin> ltrsBins,
			Collection<IROAFeatureBin> isBins) {

		Map<IROAFeatureBin, IROAFeatureBin> result = new HashMap<>();

		for (IROAFeatureBin curr : ltrsBins) {
			String id = curr.getBinIdentifier();
			IROAFeatureBin isBin = isBins.stream().filter(b -> b.getLtrsBinIdentifier().equals(id)).findFirst()
					.orElse(null);
			result.put(curr, isBin);
		}

		return result;
	}

}
