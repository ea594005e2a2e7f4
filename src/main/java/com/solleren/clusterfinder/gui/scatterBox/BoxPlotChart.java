/*
 * Wraps one JFreeChart CategoryPlot that keeps its axes and gets a new dataset and renderer on
 * every redraw. setFeatures stores a copy of the features along with the subset, scale and
 * grouping, then redraws at once. The single setters only store a value, so a redrawChart call is
 * needed before the change shows. redrawChart builds a FeatureBoxPlotDataset. In bar chart mode it
 * turns each box into its mean through meansOf. refreshChart only refits the value axis, and this
 * class only stores and returns the summaries.
 */
package com.solleren.clusterfinder.gui.scatterBox;

import com.solleren.clusterfinder.data.DataFileStatisticalSummary;
import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.enums.DataScale;
import com.solleren.clusterfinder.data.enums.FileSortingOrder;
import com.solleren.clusterfinder.data.enums.PlotDataGrouping;
import com.solleren.clusterfinder.data.enums.PlotDataType;
import com.solleren.clusterfinder.gui.chartdata.FeatureBoxPlotDataset;
import com.solleren.clusterfinder.gui.plot.PlotModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;

/**
 * Chart of feature values over the samples of a design subset: box plots per feature or per
 * sample group, or a bar chart of the group means. The values and
 * their grouping are those of FeatureBoxPlotDataset; the chart type, sorting order, subset, scale
 * and grouping are kept so that refreshChart and redrawChart can draw them again.
 */
public class BoxPlotChart extends ChartPanel {

	private static final long serialVersionUID = -6018216372848081925L;

	/**
	 * Created once in the constructor; redrawChart replaces only its dataset and renderer.
	 */
	private final CategoryPlot plot;
	private final PlotDataType dataType;
	private ChartType chartType;
	private FileSortingOrder sortingOrder = FileSortingOrder.SAMPLE_NAME;
	private Collection<MsFeature> features = new ArrayList<>();
	private Collection<DataFileStatisticalSummary> summaries = new ArrayList<>();
	private ExperimentDesignSubset subset;
	private DataScale scale;
	private PlotDataGrouping grouping;

	public BoxPlotChart(ChartType chartType, PlotDataType dataType) {
		// The panel starts with no chart and off-screen buffering on; the chart is attached by
		// setChart at the end of the constructor.
		super(null, true);
		this.chartType = chartType;
		this.dataType = dataType;
		CategoryAxis categoryAxis = new CategoryAxis();
		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		// No dataset and no renderer yet; both are set by redrawChart.
		plot = new CategoryPlot(null, categoryAxis, new NumberAxis("Area"), null);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint(Color.WHITE);
		setChart(chart);
	}

	public PlotDataType getDataType() {
		return dataType;
	}

	public void setChartType(ChartType chartType) {
		this.chartType = chartType;
	}

	public void setSortingOrder(FileSortingOrder sortingOrder) {
		this.sortingOrder = sortingOrder;
	}

	public void setDesignSubset(ExperimentDesignSubset subset) {
		this.subset = subset;
	}

	public void setScale(DataScale scale) {
		this.scale = scale;
	}

	public void setGrouping(PlotDataGrouping grouping) {
		this.grouping = grouping;
	}

	/** Keeps the data file summaries shown in the DATA_SET_STATS mode. */
	public void setSummaries(Collection<DataFileStatisticalSummary> summaries) {
		// Stores a copy, so later changes to the caller's collection do not show here; null
		// becomes an empty list.
		this.summaries = summaries == null ? new ArrayList<>() : new ArrayList<>(summaries);
	}

	public Collection<DataFileStatisticalSummary> getSummaries() {
		return summaries;
	}

	public void setFeatures(Collection<MsFeature> features, ExperimentDesignSubset subset, DataScale scale,
			PlotDataGrouping grouping) {
		// The features are copied, and a null collection would throw here.
		this.features = new ArrayList<>(features);
		this.subset = subset;
		this.scale = scale;
		this.grouping = grouping;
		redrawChart();
	}

	/** Draws the kept features again with the current chart type, order and subset. */
	public void redrawChart() {
		// Clearing first means that no features, or no subset, leave an empty plot instead of the
		// previous one.
		plot.setDataset(null);
		if (features.isEmpty() || subset == null) {
			return;
		}
		// Bars need the per-group boxes to average, so BARCHART builds a BOXPLOT_BY_GROUP dataset;
		// every other type is passed on unchanged.
		ChartType boxType = chartType == ChartType.BARCHART ? ChartType.BOXPLOT_BY_GROUP : chartType;
		FeatureBoxPlotDataset boxes = new FeatureBoxPlotDataset(features, boxType, sortingOrder, scale, subset, grouping,
				null, null, false);
		if (chartType == ChartType.BARCHART) {
			plot.setDataset(meansOf(boxes));
			// Bars get one color per row of the box dataset, the same colors the box plots would
			// use.
			plot.setRenderer(colored(new BarRenderer(), boxes.getRowCount()));
		} else {
			plot.setDataset(boxes);
			BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();
			// Draws each box's mean marker in addition to the median.
			renderer.setMeanVisible(true);
			plot.setRenderer(colored(renderer, boxes.getRowCount()));
		}
	}

	/** Fits the value axis to the data again. */
	public void refreshChart() {
		plot.getRangeAxis().setAutoRange(true);
		if (plot.getDataset() != null) {
			// configure recomputes the auto range from the current dataset; it is skipped while
			// the plot is empty.
			plot.getRangeAxis().configure();
		}
	}

	/** The mean of each box, for the bar chart. */
	static DefaultCategoryDataset meansOf(BoxAndWhiskerCategoryDataset boxes) {
		DefaultCategoryDataset means = new DefaultCategoryDataset();
		for (int row = 0; row < boxes.getRowCount(); row++) {
			for (int column = 0; column < boxes.getColumnCount(); column++) {
				Number mean = boxes.getMeanValue(row, column);
				// Null or NaN means are skipped, so a group whose box mean is NaN gets no bar
				// rather than a zero bar.
				if (mean != null && !Double.isNaN(mean.doubleValue())) {
					means.addValue(mean, boxes.getRowKey(row), boxes.getColumnKey(column));
				}
			}
		}
		return means;
	}

	private static <R extends CategoryItemRenderer> R colored(R renderer, int seriesCount) {
		for (int i = 0; i < seriesCount; i++) {
			// Series 0 to seriesCount minus 1 take PlotModel.seriesColor(i); a count of zero
			// leaves the renderer's default paints.
			renderer.setSeriesPaint(i, PlotModel.seriesColor(i));
		}
		return renderer;
	}
}
