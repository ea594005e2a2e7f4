package com.solleren.clusterfinder.gui.chartdata;

import java.util.ArrayList;
import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;

/**
 * Time series that keeps a text label for each item, indexed the same way as the items, which the
 * series keeps in time order.
 */
public class LabeledTimeSeries extends TimeSeries {

	private static final long serialVersionUID = -6516578883875846474L;

	private ArrayList<String> labels;

	public LabeledTimeSeries(Comparable name) {
		super(name);
		labels = new ArrayList<>();
	}

	public void addWithLabel(Date date, Number value, String label) {
		add(new Second(date), value, true);
		labels.add(getIndex(new Second(date)), label);
	}

	@Override
	public void delete(RegularTimePeriod period) {
		// The index has to be read before deleting, because afterwards the period can no longer be
		// found.
		int index = getIndex(period);
		super.delete(period);
		if (index >= 0) {
			labels.remove(index);
		}
	}

	public String getLabel(int i) {
		return labels.get(i);
	}

}
