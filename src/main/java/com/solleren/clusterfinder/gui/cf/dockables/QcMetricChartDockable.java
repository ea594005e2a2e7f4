/*
 * Plots one QC metric of a selected library feature across data files as a time series keyed by
 * each file's injection time, with a mean line and lines at one standard deviation either side.
 * The constructor builds the metric selector and the chart, and the range-axis label comes from
 * the initially selected metric. showFeature stores the feature and the per-file data, then
 * rebuilds the series and statistics. When the selector changes, itemStateChanged reads the new
 * metric, updates the axis and calls showFeature again with the stored values, so these fields
 * carry state between calls.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.plot.ClusterChartPanel;
import com.solleren.clusterfinder.gui.chartdata.LabeledTimeSeries;
import com.solleren.clusterfinder.gui.plot.tooltip.ChartTooltipGenerator;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * View of selectable QC metrics for a given LTRS ID
 *
 */
public class QcMetricChartDockable extends DefaultSingleCDockable implements ItemListener {

	private static final Icon chartIcon = SwingComponents.loadSizedIcon("correlation", 16); 
	private ClusterChartPanel chartPanel;
	private DataTypeSelectorPanel metricSelector;
	/**
	 * Must be set before initChart runs, because initChart reads it for the axis label; afterwards
	 * only itemStateChanged changes it.
	 */
	private QcDataType metricType; // rt, mz, etc.
	/**
	 * Last feature and data map passed to showFeature, kept so a metric change can redraw without
	 * the caller.
	 */
	private LibraryMsFeature feature;
	private Map<DataFile, LTRSQCDataObject> dataByFile;
	private ChartTooltipGenerator tooltipGenerator;
	/**
	 * Accumulates the values plotted in the current redraw; clearChart empties it, so statistics
	 * never mix features or metrics.
	 */
	private DescriptiveStatistics descStats;
	
	/**
	 * Create the panel.
	 */
	
	public QcMetricChartDockable(String name) {			
		super(name, chartIcon, name, null, Permissions.MIN_MAX_STACK);			
		setCloseable(false);		
		setLayout(new BorderLayout(0, 0));

		// This dockable is the selector's ItemListener, so choosing a metric calls
		// itemStateChanged.
		metricSelector = new DataTypeSelectorPanel(this);
		add(metricSelector, BorderLayout.NORTH);

		// Set initial metric type:
		metricType = metricSelector.getSelectedMetric();
		
		chartPanel = new ClusterChartPanel();
		initChart();
		
		add(chartPanel, BorderLayout.CENTER);
	}
	
	 /**
     * Initialize the chart axes, legend and statistics.
     */
	private void initChart() {
		
		XYPlot plot = (XYPlot)chartPanel.getChart().getPlot();
		DateAxis da = new DateAxis("Timestamp");
		// Injection times are shown as month/day hour:minute.
		da.setDateFormatOverride(new SimpleDateFormat("MM/dd HH:mm"));
		plot.setDomainAxis(da);
	    plot.getRangeAxis().setLabel(metricType.getName());
	    chartPanel.setLegendPosition(RectangleEdge.BOTTOM, true);
	    chartPanel.applyChartDefaults();
		
		tooltipGenerator = new ChartTooltipGenerator();
		descStats = new DescriptiveStatistics();
	}

	public XYPlot getPlot() {
		return chartPanel.getXYPlot();
	}
	
	 /**
     * Clear dynamically created chart elements (i.e., not the axes)
     */
	public void clearChart() {
		
		chartPanel.clearDatasets();
		chartPanel.clearMarkers();
				
		descStats.clear();
	}
	
	public JFreeChart getChart() {
		return chartPanel.getChart();		
	}
	
	public void showFeature(LibraryMsFeature feature, Map<DataFile, LTRSQCDataObject> dataByFile) {
		
		this.feature = feature;
		this.dataByFile = dataByFile;
		
		// Clearing happens before the null check, so a null feature or map leaves an empty chart
		// instead of the previous plot.
		clearChart();
		
		XYPlot plot = chartPanel.getXYPlot();
		// Nothing to show without a feature and its data
		if(feature == null || dataByFile == null) return;

		TimeSeriesCollection timeData = new TimeSeriesCollection();
		LabeledTimeSeries series = new LabeledTimeSeries(metricType.getName()+ " for " +
				feature.getName() + " (" + feature.getPrimaryAdduct().getName() + ")");
		
		for(Map.Entry<DataFile, LTRSQCDataObject> entry : dataByFile.entrySet()) {
			
			// Skip files where there's no data for this feature
			if(entry.getValue() == null) continue;
			// Metrics the lookup does not handle come back as 0 and, like NaN values, fail the
			// positive test below, so they are left out of both the series and the statistics.
			double val = getMetricValue(entry.getValue());
			// Skip values that are not positive
			if(!(val > 0)) continue;
			// Injection time is the x value, and the file name becomes the point's label.
			series.addWithLabel(entry.getKey().getInjectionTime(), val,
					entry.getKey().getFileName());
			descStats.addValue(val);
		}
		// Reuses the plot's existing renderer, drawing points without connecting lines and with
		// tooltips from the shared generator.
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
		renderer.setDefaultShapesVisible(true);
		renderer.setDefaultLinesVisible(false);
		renderer.setDefaultToolTipGenerator(tooltipGenerator);
		
		plot.setDataset(0, timeData);
		plot.setRenderer(0, renderer);
				
		renderer.setSeriesPaint(0, Color.BLUE);
		// The series is added after the collection is already on the plot; the collection notifies
		// the plot of the change, so the points still appear.
		timeData.addSeries(series);		
		
		plot.setDataset(0, timeData);
		plot.setRenderer(0, renderer);
				
		// If we change the lower bound, we have to enforce that it remains non-negative.
		double ey = (descStats.getMax()-descStats.getMin())/10d;
		// ey is 0 when all values are equal
		if(ey == 0) ey = 1;
		// Worked example: values 10, 20 and 30 give ey = 2 and a range of 8 to 32; a single value
		// 5 gives ey = 1 and a range of 4 to 6; values 1 and 21 give ey = 2 and a lower bound of
		// -1, which is clamped to 0.
		double lower = descStats.getMin()-ey;
		// Raw-area axes always start at zero, whatever the spread of the values.
		if(lower  < 0 || metricType.equals(QcDataType.C12_AREA) || metricType.equals(QcDataType.C13_AREA)) lower = 0;
		plot.getRangeAxis().setRange(new Range(lower, descStats.getMax()+ey));
		// Mean in blue, and mean plus or minus one standard deviation in red, are drawn across the
		// plot; with a single value the deviation is 0, so all three lines coincide.
		ValueMarker mean = new ValueMarker(descStats.getMean());
		mean.setPaint(Color.BLUE);
		plot.addRangeMarker(mean, Layer.FOREGROUND);
		ValueMarker posOneStd = new ValueMarker(descStats.getMean() + descStats.getStandardDeviation());
		posOneStd.setPaint(Color.RED);
		plot.addRangeMarker(posOneStd, Layer.FOREGROUND);
		ValueMarker negOneStd = new ValueMarker(descStats.getMean() - descStats.getStandardDeviation());
		negOneStd.setPaint(Color.RED);
		plot.addRangeMarker(negOneStd, Layer.FOREGROUND);

	}
	
	/**
	 * Maps the current metric to the matching getter; types the selector does not offer fall to
	 * the default and yield 0, which showFeature drops.
	 */
	private double getMetricValue(LTRSQCDataObject ltrs) {
		
		double val = 0;
		switch(metricType) {
		case RT:
			val = ltrs.getRt(); break;
		case C12_MONOISOTOPIC_MZ: 
			val = ltrs.getC12monoisotopicMz(); break;
		case C13_MONOISOTOPIC_MZ: 
			val = ltrs.getC13monoisotopicMz(); break;
		case C12_PLUS_ONE_RATIO:
			val = ltrs.getC12plusOneRatio(); break;
		case C13_MINUS_ONE_RATIO:
			val = ltrs.getC13minusOneRatio(); break;
		case C12_AREA:
			val = ltrs.getC12area(); break;
		case C13_AREA:
			val = ltrs.getC13area(); break;
		case C13_C12_AREA_RATIO:
			val = ltrs.getC13C12AreaRatio(); break;
		default: break;
		}
		return val;
	}
	
	/**
	 * A combo selection change delivers a deselect event and a select event; each one reaches here
	 * and redraws with the selector's current value.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt) {
		// Reloads the current chart since "feature" and "dataByFile" are set
		this.metricType = metricSelector.getSelectedMetric();
		// The axis is updated before the redraw so the new label and number format apply to it.
		updateRangeAxis();
		showFeature(this.feature, this.dataByFile);
	}

	/**
	 * Update the range axis label and number format to
	 * match the current QC metric.
	 */
	private void updateRangeAxis() {
		// Only the range axis is reformatted; the date domain axis set in initChart is left
		// unchanged.
		XYPlot plot = (XYPlot)chartPanel.getChart().getPlot();		
		NumberAxis na = (NumberAxis)plot.getRangeAxis();
		na.setLabel(metricType.getName());
		// Set the range axis format to match whatever data
		// we're trying to see.
		switch(metricType) {
		// Each metric gets the configuration's format for its kind: retention time, m/z, ratio or
		// intensity.
		case RT:
			na.setNumberFormatOverride(ClusterFinderConfiguration.getRtFormat());
			break;
		case C12_MONOISOTOPIC_MZ:
			na.setNumberFormatOverride(ClusterFinderConfiguration.getMzFormat());
			break;
		case C13_MONOISOTOPIC_MZ:
			na.setNumberFormatOverride(ClusterFinderConfiguration.getMzFormat());
			break;
		case C12_PLUS_ONE_RATIO:
			na.setNumberFormatOverride(ClusterFinderConfiguration.ratioFormat);
			break;
		case C13_MINUS_ONE_RATIO:
			na.setNumberFormatOverride(ClusterFinderConfiguration.ratioFormat);
			break;
		case C12_AREA:
			na.setNumberFormatOverride(ClusterFinderConfiguration.getIntensityFormat());
			break;
		case C13_AREA:
			na.setNumberFormatOverride(ClusterFinderConfiguration.getIntensityFormat());
			break;
		case C13_C12_AREA_RATIO:
			na.setNumberFormatOverride(ClusterFinderConfiguration.ratioFormat);
			break;
		default:
			break;
		}
	}
	
}
