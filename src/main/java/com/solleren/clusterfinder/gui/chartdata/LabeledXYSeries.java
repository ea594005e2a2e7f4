package com.solleren.clusterfinder.gui.chartdata;

import java.util.ArrayList;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * XY series that keeps a label for each item, with labels indexed the same way as the items.
 */
public class LabeledXYSeries extends XYSeries {

	private static final long serialVersionUID = 7844451060631859409L;

	private ArrayList<String> labels;

	public LabeledXYSeries(Comparable name) {
		super(name);
		labels = new ArrayList<>();

	}

	public void addWithLabel(Number x, Number y, String label) {
		// The sorting series puts the item after every item whose x is not larger; its label goes
		// to the same index.
		int index = (int) getItems().stream().filter(item -> ((XYDataItem) item).getXValue() <= x.doubleValue()).count();
		add(x, y, true);
		labels.add(index, label);
	}

	public String getLabel(int i) {
		return labels.get(i);
	}

	@Override
	public XYDataItem remove(int index) {
		XYDataItem item = super.remove(index);
		// Removing the label at the same index keeps labels and items aligned after a removal.
		labels.remove(index);
		return item;
	}

}
