package com.solleren.clusterfinder.gui.plot.renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Labels each item with the value of the list nearest to its x value, e.g. the reference fragment
 * m/z a measured peak was matched to. With an empty list no labels are drawn.
 */
public class ValueListLabelGenerator implements XYItemLabelGenerator {

	private final List<Double> values;

	public ValueListLabelGenerator(Collection<Double> values) {
		// The list is copied, so later changes to the caller's collection leave the labels alone.
		// Null gives an empty list, and then there are no labels.
		this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	@Override
	public String generateLabel(XYDataset dataset, int series, int item) {
		double x = dataset.getXValue(series, item);
		Double nearest = null;
		for (Double value : values) {
			// Null entries are skipped. The strict < keeps the first of equally near values. With
			// x = 150.15 and values 150.1 and 150.3, the label is 150.1.
			if (value != null && (nearest == null || Math.abs(value - x) < Math.abs(nearest - x))) {
				nearest = value;
			}
		}
		return nearest == null ? null : SimpleLabelGenerator.mzFormat().format(nearest);
	}
}
