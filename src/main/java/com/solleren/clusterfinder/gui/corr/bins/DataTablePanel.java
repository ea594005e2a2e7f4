/*
 * Shows value bins in a table. setData clears the model, sorts the bins and adds one row per bin
 * with its median, mean, min, max, standard deviation and value count, then resizes the columns to
 * fit.
 */
package com.solleren.clusterfinder.gui.corr.bins;

import com.solleren.clusterfinder.data.DoubleValueBin;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Table of value bins (for example the mass differences found in the clusters), one row per bin
 * with the statistics of the values it collected, ordered by median.
 */
public class DataTablePanel extends BaseTable {

	private static final long serialVersionUID = -3408862941517373012L;

	public static final String MEDIAN_COLUMN = "Median";
	public static final String MEAN_COLUMN = "Mean";
	public static final String MIN_COLUMN = "Min";
	public static final String MAX_COLUMN = "Max";
	public static final String SD_COLUMN = "SD";
	public static final String COUNT_COLUMN = "Count";

	private ColumnTableModel model;

	public DataTablePanel() {
		super();
		model = new BinTableModel();
		setModel(model);
		// The five value columns use the inherited mzRenderer, and the count column keeps the
		// default renderer.
		for (String column : new String[] { MEDIAN_COLUMN, MEAN_COLUMN, MIN_COLUMN, MAX_COLUMN, SD_COLUMN })
			columnModel.getColumnByName(column).setCellRenderer(mzRenderer);
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	/**
	 * Replaces the rows with the bins.
	 */
	public void setData(Collection<DoubleValueBin> data) {
		// Cleared first, so each call replaces the previous bins instead of adding to them.
		model.setRowCount(0);
		// Sorted by median; bins with equal medians both stay.
		for (DoubleValueBin bin : data.stream().sorted().collect(Collectors.toList())) {
			DescriptiveStatistics stats = bin.getStatistics();
			// The median is the 50th percentile: values 1, 2, 3 and 10 give median 2.5, mean 4 and
			// SD about 4.08. A bin with no values gives NaN statistics and a count of 0.
			model.addRow(new Object[] { stats.getPercentile(50), stats.getMean(), stats.getMin(), stats.getMax(),
					stats.getStandardDeviation(), (int) stats.getN() });
		}
		tca.adjustColumns();
	}

	private static class BinTableModel extends ColumnTableModel {

		private static final long serialVersionUID = 1L;

		BinTableModel() {
			// The column order must match the row arrays built in setData.
			columnArray = new ColumnInfo[] {
					new ColumnInfo(MEDIAN_COLUMN, Double.class, false),
					new ColumnInfo(MEAN_COLUMN, Double.class, false),
					new ColumnInfo(MIN_COLUMN, Double.class, false),
					new ColumnInfo(MAX_COLUMN, Double.class, false),
					new ColumnInfo(SD_COLUMN, Double.class, false),
					new ColumnInfo(COUNT_COLUMN, Integer.class, false),
			};
		}
	}
}
