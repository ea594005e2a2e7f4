package com.solleren.clusterfinder.gui.plot;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;

/**
 * General XY chart of the QC, trend and report views: number axes (callers may swap in a date
 * axis), one line-and-shape renderer that callers reuse for every dataset they set, and an
 * optional legend at the bottom.
 */
public class ClusterChartPanel extends ReportFonts {

	private static final long serialVersionUID = 2836045627519062845L;

	public ClusterChartPanel() {
		this(true);
	}

	/**
	 * Order matters: createChart sets chart, which configurePlot reads; configureAxes needs the
	 * plot; and setLegend only records the flag while chart is still null.
	 */
	public ClusterChartPanel(boolean showLegend) {
		legendVisible = showLegend;
		createChart();
		setupChartPanel();
		configurePlot();
		configureAxes();
		setLegend(RectangleEdge.BOTTOM, showLegend);
		initMouseListeners();
		setMouseWheelEnabled(true);
	}

	@Override
	protected void createChart() {
		// No dataset yet; the renderer draws lines and shapes and is kept for every dataset set
		// later.
		XYPlot xyPlot = new XYPlot(null, new NumberAxis(), new NumberAxis(), new XYLineAndShapeRenderer(true, true));
		// The chart is created with a legend, so setLegend finds one to position.
		chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, xyPlot, true);
		chart.setBackgroundPaint(Color.WHITE);
		setChart(chart);
	}

	@Override
	protected void configurePlot() {
		plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setAxisOffset(axisOffset);
		plot.setDomainGridlinePaint(gridlinePaint);
		plot.setRangeGridlinePaint(gridlinePaint);
		plot.setDomainPannable(true);
		plot.setRangePannable(true);
	}

	@Override
	protected void configureAxes() {
		((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(false);
		if (plot.getDomainAxis() instanceof NumberAxis) {
			((NumberAxis) plot.getDomainAxis()).setAutoRangeIncludesZero(false);
		}
	}

	public XYPlot getXYPlot() {
		return plot;
	}

	public void setLegendPosition(RectangleEdge position, boolean visible) {
		setLegend(position, visible);
	}

	/** Removes every dataset; the renderers stay for the next datasets. */
	public void clearDatasets() {
		for (int i = 0; i < plot.getDatasetCount(); i++) {
			// Each slot is emptied rather than removed; renderers are left in place.
			plot.setDataset(i, null);
		}
		// Callers count datasets from zero again after a clear.
		numberOfDataSets = 0;
	}

	public void clearMarkers() {
		plot.clearDomainMarkers();
		plot.clearRangeMarkers();
	}

	/** Datasets, markers and annotations. */
	@Override
	public synchronized void clearChart() {
		clearDatasets();
		clearMarkers();
		plot.clearAnnotations();
	}

	public void clearData() {
		clearChart();
	}

	/** Shows the given x range, or fits the axis to the data again when the range is null. */
	public void setDomainRange(Range range) {
		setAxisRange(plot.getDomainAxis(), range);
	}

	/** Shows the given y range, or fits the axis to the data again when the range is null. */
	public void setRangeAxisRange(Range range) {
		setAxisRange(plot.getRangeAxis(), range);
	}

	private static void setAxisRange(ValueAxis axis, Range range) {
		// Null, zero, negative or NaN length all mean fit to the data; a range like 5 to 5 would
		// leave no visible span.
		if (range == null || range.getLength() <= 0 || Double.isNaN(range.getLength())) {
			axis.setAutoRange(true);
		} else {
			axis.setRange(range);
		}
	}

	/** Fonts and colours of the on-screen charts: white background, light grid, legend font. */
	public void applyChartDefaults() {
		chart.setBackgroundPaint(Color.WHITE);
		chart.setAntiAlias(true);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(gridlinePaint);
		plot.setRangeGridlinePaint(gridlinePaint);
		if (chart.getLegend() != null) {
			chart.getLegend().setItemFont(LEGEND_ITEM_FONT);
		}
	}

	public void applySettings() {
		applyChartDefaults();
	}
}
