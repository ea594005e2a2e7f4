package com.solleren.clusterfinder.gui.plot.renderer;

import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Labels each item with its x value (the m/z of a spectrum peak) in the configured m/z format.
 */
public class SimpleLabelGenerator implements XYItemLabelGenerator {

	public static NumberFormat mzFormat() {
		NumberFormat format = ClusterFinderConfiguration.getMzFormat();
		// The fallback applies when no m/z format is configured: four decimals, so 524.26512 shows
		// as "524.2651".
		return format != null ? format : new DecimalFormat("0.0000");
	}

	@Override
	public String generateLabel(XYDataset dataset, int series, int item) {
		double x = dataset.getXValue(series, item);
		// A null label means no label is drawn for an item without an x value.
		return Double.isNaN(x) ? null : mzFormat().format(x);
	}
}
