/*
 * Builds the HTML tooltip JFreeChart shows for one plotted item. generateToolTip first picks the x
 * text and an optional per-item label by the kind of dataset, then joins label, series key and "x:
 * y" into lines. Time series collections format x as a date through dateFormat, which reads the
 * configured format on each call; every other dataset formats x with the shared number pattern.
 */
package com.solleren.clusterfinder.gui.plot.tooltip;

import com.solleren.clusterfinder.gui.chartdata.LabeledTimeSeries;
import com.solleren.clusterfinder.gui.chartdata.LabeledXYSeries;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Tooltip for one plotted point: the item's own label when the series keeps labels (for example
 * the data file name), then the series name, then x and y. Time series show x as a date.
 */
public class ChartTooltipGenerator implements XYToolTipGenerator {

	private static final NumberFormat valueFormat = new DecimalFormat("#,##0.###");

	@Override
	public String generateToolTip(XYDataset dataset, int series, int item) {
		String label = null;
		String x;
		// A TimeSeriesCollection reports x as milliseconds since the epoch, hence the cast to long
		// for the Date below.
		if (dataset instanceof TimeSeriesCollection) {
			TimeSeriesCollection collection = (TimeSeriesCollection) dataset;
			if (collection.getSeries(series) instanceof LabeledTimeSeries) {
				label = ((LabeledTimeSeries) collection.getSeries(series)).getLabel(item);
			}
			x = dateFormat().format(new Date((long) dataset.getXValue(series, item)));
		} else {
			if (dataset instanceof XYSeriesCollection
					&& ((XYSeriesCollection) dataset).getSeries(series) instanceof LabeledXYSeries) {
				label = ((LabeledXYSeries) ((XYSeriesCollection) dataset).getSeries(series)).getLabel(item);
			}
			x = valueFormat.format(dataset.getXValue(series, item));
		}
		// The html wrapper lets Swing render the bold label and the br line breaks; with no label,
		// series "TIC", x 1234.5 and y 2000 give the lines "TIC" and "1,234.5: 2,000" (grouping as
		// in an English locale).
		StringBuilder tip = new StringBuilder("<html>");
		if (label != null) {
			tip.append("<b>").append(label).append("</b><br>");
		}
		tip.append(dataset.getSeriesKey(series)).append("<br>");
		tip.append(x).append(": ").append(valueFormat.format(dataset.getYValue(series, item)));
		return tip.append("</html>").toString();
	}

	/**
	 * Falls back to a fixed pattern when the configuration has no date format; a new
	 * SimpleDateFormat is built on every call.
	 */
	private static DateFormat dateFormat() {
		DateFormat format = ClusterFinderConfiguration.getDateTimeFormat();
		return format != null ? format : new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
}
