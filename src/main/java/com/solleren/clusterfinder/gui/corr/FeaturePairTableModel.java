package com.solleren.clusterfinder.gui.corr;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationDataObject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One row per pair of features of a cluster that come from the same data file (correlations exist
 * only within a file). Feature #1 is the one with the lower m/z; the row holds the pair's
 * correlation, its m/z and RT differences and the first modification annotated for the pair.
 */
public class FeaturePairTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -1986224403551268834L;

	public static final String FEATURE_ONE_COLUMN = "Feature #1";
	public static final String FEATURE_TWO_COLUMN = "Feature #2";
	public static final String DATA_FILE_COLUMN = "Data file";
	public static final String CORRELATION_COLUMN = "Correlation";
	public static final String DELTA_MZ_COLUMN = "Delta M/Z";
	public static final String DELTA_RT_COLUMN = "Delta RT";
	public static final String ANNOTATION_COLUMN = "Annotation";

	public FeaturePairTableModel() {
		super();
		// The order of the columns must match the order of the values built in createRow.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(FEATURE_ONE_COLUMN, LCMSFeature.class, false),
				new ColumnInfo(FEATURE_TWO_COLUMN, LCMSFeature.class, false),
				new ColumnInfo(DATA_FILE_COLUMN, DataFile.class, false),
				new ColumnInfo(CORRELATION_COLUMN, Double.class, false),
				new ColumnInfo(DELTA_MZ_COLUMN, Double.class, false),
				new ColumnInfo(DELTA_RT_COLUMN, Double.class, false),
				new ColumnInfo(ANNOTATION_COLUMN, ChemicalModification.class, false),
		};
	}

	/**
	 * All pairs of the cluster's features.
	 */
	public void setCluster(MsFeatureCluster cluster) {
		setFeatures(cluster.getFeatures(), cluster);
	}

	/**
	 * All pairs of the cluster's features from the data file.
	 */
	public void setClusterFromFile(MsFeatureCluster cluster, DataFile dataFile) {
		// Only features whose data file equals the given one are kept. dataFile itself must not be
		// null.
		setFeatures(cluster.getFeatures().stream()
				.filter(f -> dataFile.equals(f.getDataFile()))
				.collect(Collectors.toList()), cluster);
	}

	/**
	 * Replaces the rows with the pairs of the given features; the correlations and annotations are
	 * taken from the parent cluster.
	 */
	public void setFeatures(Collection<? extends LCMSFeature> features, MsFeatureCluster parentCluster) {
		// Old rows are cleared first, so an empty feature collection leaves an empty table.
		setRowCount(0);
		// Grouping by file means pairs never span files. Collectors.groupingBy throws
		// NullPointerException for a feature whose data file is null.
		Map<DataFile, List<LCMSFeature>> byFile = features.stream()
				.collect(Collectors.groupingBy(LCMSFeature::getDataFile));

		List<Object[]> rows = new ArrayList<>();
		for (Map.Entry<DataFile, List<LCMSFeature>> entry : byFile.entrySet()) {
			// The sort fixes which feature of a pair is #1, and with it the sign of both delta
			// columns.
			List<LCMSFeature> fileFeatures = entry.getValue().stream()
					.sorted(new MsFeatureComparator(SortProperty.MZ))
					.collect(Collectors.toList());
			// Each unordered pair is listed once. n features in a file give n(n-1)/2 rows, for
			// example 4 give 6; a file with one feature adds none.
			for (int i = 0; i < fileFeatures.size(); i++) {
				for (int j = i + 1; j < fileFeatures.size(); j++)
					rows.add(createRow(fileFeatures.get(i), fileFeatures.get(j), entry.getKey(), parentCluster));
			}
		}
		if (!rows.isEmpty())
			addRows(rows);
	}

	private static Object[] createRow(LCMSFeature one, LCMSFeature two, DataFile dataFile, MsFeatureCluster cluster) {
		// With no correlation stored for the pair, the Correlation cell stays null.
		CorrelationDataObject correlation = cluster.getClusterCorrelationMatrix().getCorrelationForFeatures(one, two);
		return new Object[] {
				one,
				two,
				dataFile,
				correlation == null ? null : correlation.getCorrelation(),
				two.getMonoisotopicMz() - one.getMonoisotopicMz(),
				two.getRt() - one.getRt(),
				annotation(cluster, one, two),
		};
	}

	/**
	 * Modification blocks are stored for an ordered pair, so both orders are looked up.
	 */
	private static ChemicalModification annotation(MsFeatureCluster cluster, LCMSFeature one, LCMSFeature two) {
		// When several modifications are stored, only the first in the set's iteration order is
		// shown.
		Set<ChemicalModification> modifications = cluster.getModificationsForFeaturePair(one, two);
		if (modifications.isEmpty())
			modifications = cluster.getModificationsForFeaturePair(two, one);
		return modifications.isEmpty() ? null : modifications.iterator().next();
	}
}
