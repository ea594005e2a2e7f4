package com.solleren.clusterfinder.gui.chartdata;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.gui.plot.ClusterSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.AbstractXYZDataset;
import org.ujmp.core.Matrix;

/**
 * Heatmap data of one feature cluster in one data file: the chromatogram correlation of every
 * pair of the cluster's features in that file, as computed by
 * MsFeatureCluster.calculateChromatogramCorrelationMatrix. One series; item (x, y, z) is the cell
 * of column feature x and row feature y with the correlation z. Rows are the features in
 * ascending m/z order, columns in descending order. With the ACTIVE_FEATURES selection only the
 * features enabled in the cluster are kept, and x and y count the kept features.
 */
public class ClusterDataset extends AbstractXYZDataset {

	/**
	 * Rows are the features in ascending m/z order and columns in descending order, so the
	 * diagonal of equal features runs from top left to bottom right.
	 */
	private static final long serialVersionUID = 1974629110262451392L;

	private final String name;
	private final LCMSFeature[] rowFeatures;
	private final LCMSFeature[] columnFeatures;
	private final double[][] correlations;
	private final Map<LCMSFeature, Boolean> enabled;
	private ClusterSelection selection = ClusterSelection.ALL_FEATURES;
	private int[] rows;
	private int[] columns;

	public ClusterDataset(MsFeatureCluster cluster, DataFile dataFile) {
		this(cluster.toString() + " [" + dataFile.getFileName() + "]",
				cluster.calculateChromatogramCorrelationMatrix(dataFile), cluster.getFeatureMap());
	}

	/**
	 * The values are copied into an array, so later reads never touch the matrix. Every visible
	 * item maps back to a cell through rows and columns.
	 */
	ClusterDataset(String name, Matrix matrix, Map<LCMSFeature, Boolean> enabled) {
		this.name = name;
		this.enabled = enabled;
		int rowCount = (int) matrix.getRowCount();
		int columnCount = (int) matrix.getColumnCount();
		// Row features are read at (0, row) of the row metadata and column features at (column, 0)
		// of the column metadata. The two are indexed the other way round from each other.
		Matrix rowMeta = matrix.getMetaDataDimensionMatrix(0);
		Matrix columnMeta = matrix.getMetaDataDimensionMatrix(1);
		rowFeatures = new LCMSFeature[rowCount];
		columnFeatures = new LCMSFeature[columnCount];
		correlations = new double[rowCount][columnCount];
		for (int row = 0; row < rowCount; row++) {
			rowFeatures[row] = (LCMSFeature) rowMeta.getAsObject(0, row);
			for (int column = 0; column < columnCount; column++) {
				correlations[row][column] = matrix.getAsDouble(row, column);
			}
		}
		for (int column = 0; column < columnCount; column++) {
			columnFeatures[column] = (LCMSFeature) columnMeta.getAsObject(column, 0);
		}
		// This builds rows and columns. Without it both stay null and getItemCount throws.
		setSelection(ClusterSelection.ALL_FEATURES);
	}

	public ClusterSelection getSelection() {
		return selection;
	}

	public void setSelection(ClusterSelection selection) {
		this.selection = selection;
		rows = visible(rowFeatures);
		columns = visible(columnFeatures);
		// Listeners such as a plot of this dataset are told to redraw with the new item count.
		fireDatasetChanged();
	}

	/**
	 * Returns ascending indices into features. Under ACTIVE_FEATURES, a feature that is missing
	 * from the enabled map or maps to false is left out.
	 */
	private int[] visible(LCMSFeature[] features) {
		List<Integer> kept = new ArrayList<>();
		for (int i = 0; i < features.length; i++) {
			if (selection == ClusterSelection.ALL_FEATURES || Boolean.TRUE.equals(enabled.get(features[i]))) {
				kept.add(i);
			}
		}
		return kept.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The features along y, bottom to top. */
	public List<LCMSFeature> getRowFeatures() {
		List<LCMSFeature> features = new ArrayList<>();
		for (int row : rows) {
			features.add(rowFeatures[row]);
		}
		return features;
	}

	/** The features along x, left to right. */
	public List<LCMSFeature> getColumnFeatures() {
		List<LCMSFeature> features = new ArrayList<>();
		for (int column : columns) {
			features.add(columnFeatures[column]);
		}
		return features;
	}

	/** The correlation of two features shown in the dataset, NaN when either is not shown. */
	public double getCorrelation(LCMSFeature rowFeature, LCMSFeature columnFeature) {
		// Linear search by equals over the shown rows and columns. A feature that is hidden by the
		// selection gives NaN even though its cell exists.
		for (int row : rows) {
			if (rowFeatures[row].equals(rowFeature)) {
				for (int column : columns) {
					if (columnFeatures[column].equals(columnFeature)) {
						return correlations[row][column];
					}
				}
			}
		}
		return Double.NaN;
	}

	@Override
	public int getSeriesCount() {
		return 1;
	}

	@Override
	public Comparable<?> getSeriesKey(int series) {
		return name;
	}

	@Override
	public int getItemCount(int series) {
		// Zero when nothing is kept, so getX, getY and getZ, which divide by columns.length, are
		// not reached.
		return rows.length * columns.length;
	}

	@Override
	public Number getX(int series, int item) {
		// Items run row by row, item = y * columns + x. With 3 kept columns, item 7 is x = 1, y =
		// 2.
		return item % columns.length;
	}

	@Override
	public Number getY(int series, int item) {
		return item / columns.length;
	}

	@Override
	public Number getZ(int series, int item) {
		// rows[y] and columns[x] map kept positions back to the full correlation array.
		return correlations[rows[item / columns.length]][columns[item % columns.length]];
	}
}
