/*
 * Shows a ClusterDataset as a block heatmap with a colour legend on the right. The renderer and
 * the legend share one paint scale, rebuilt whenever the colour scheme or scale type changes, so
 * the legend matches the cells. The chosen cluster selection is kept apart from the dataset and
 * pushed into each dataset set later, after which the axes are relabelled from that dataset's
 * feature lists. clear drops only the dataset, so scheme, scale and selection carry over to the
 * next one.
 */
package com.solleren.clusterfinder.gui.corr.vis.heatmap;

import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.gui.chartdata.ClusterDataset;
import com.solleren.clusterfinder.gui.plot.ClusterSelection;
import com.solleren.clusterfinder.gui.plot.ColorScheme;
import com.solleren.clusterfinder.gui.plot.ScaleType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;

/**
 * Heatmap of the chromatogram correlations within a feature cluster: one cell per feature pair,
 * coloured from the scheme's low colour (correlation 0 or less) to its high colour (correlation
 * 1). The scale type bends the colour ramp: the position along it is the correlation raised to the
 * scale's factor, so the logarithmic scale (0.3) spreads low correlations and the exponential
 * scale (3.0) spreads high ones.
 */
public class HeatmapChart extends ChartPanel {

	private static final long serialVersionUID = -2315790283619432264L;
	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 9);

	private final XYPlot plot;
	private final XYBlockRenderer renderer;
	private final PaintScaleLegend legend;
	private ColorScheme colorScheme = ColorScheme.YELLOW_RED;
	private ScaleType scaleType = ScaleType.LINEAR;
	private ClusterSelection clusterSelection = ClusterSelection.ALL_FEATURES;
	private ClusterDataset dataset;

	/** Colour ramp over correlations 0 to 1 for a scheme and a scale factor. */
	static class CorrelationPaintScale implements PaintScale {

		private final Color low;
		private final Color high;
		private final double exponent;

		CorrelationPaintScale(ColorScheme scheme, double exponent) {
			this.low = scheme.getLowValueColor();
			this.high = scheme.getHighValueColor();
			this.exponent = exponent;
		}

		@Override
		public double getLowerBound() {
			return 0.0;
		}

		@Override
		public double getUpperBound() {
			return 1.0;
		}

		@Override
		public Paint getPaint(double value) {
			// NaN values paint white instead of a colour on the ramp.
			if (Double.isNaN(value)) {
				return Color.WHITE;
			}
			// Clamped to 0..1, then bent by the exponent: 0.5 with exponent 3 gives 0.125, and
			// with 0.3 about 0.81. Each channel then moves that fraction from low to high; for
			// example, green 200 to 0 at 0.125 gives 175.
			double f = Math.pow(Math.max(0.0, Math.min(1.0, value)), exponent);
			return new Color((int) Math.round(low.getRed() + f * (high.getRed() - low.getRed())),
					(int) Math.round(low.getGreen() + f * (high.getGreen() - low.getGreen())),
					(int) Math.round(low.getBlue() + f * (high.getBlue() - low.getBlue())));
		}
	}

	public HeatmapChart() {
		super(null, true);
		renderer = new XYBlockRenderer();
		plot = new XYPlot(null, new SymbolAxis(null, new String[0]), new SymbolAxis(null, new String[0]), renderer);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(false);
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBackgroundPaint(Color.WHITE);

		NumberAxis scaleAxis = new NumberAxis("Correlation");
		scaleAxis.setRange(0.0, 1.0);
		// Built with the renderer's default scale; applyPaintScale below replaces it in both
		// places with the correlation scale.
		legend = new PaintScaleLegend(renderer.getPaintScale(), scaleAxis);
		legend.setPosition(RectangleEdge.RIGHT);
		legend.setMargin(new RectangleInsets(5, 5, 5, 5));
		chart.addSubtitle(legend);
		setChart(chart);
		applyPaintScale();
	}

	private void applyPaintScale() {
		// A new scale for each change, with the same instance given to the renderer and the
		// legend.
		PaintScale scale = new CorrelationPaintScale(colorScheme, scaleType.getValue());
		renderer.setPaintScale(scale);
		legend.setScale(scale);
	}

	public void setColorScheme(ColorScheme colorScheme) {
		this.colorScheme = colorScheme;
		applyPaintScale();
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		applyPaintScale();
	}

	public void setClusterSelection(ClusterSelection clusterSelection) {
		this.clusterSelection = clusterSelection;
		// Without a dataset the selection is only stored, and setDataset applies it later.
		if (dataset != null) {
			dataset.setSelection(clusterSelection);
			labelAxes();
		}
	}

	public void setDataset(ClusterDataset dataset) {
		this.dataset = dataset;
		// Needs a non-null dataset. The selection goes in before the plot receives the dataset, so
		// the plot gets it with the current selection applied, and the axes are labelled last
		// because their names come from the dataset.
		dataset.setSelection(clusterSelection);
		plot.setDataset(dataset);
		labelAxes();
	}

	public void clear() {
		dataset = null;
		plot.setDataset(null);
		plot.setDomainAxis(new SymbolAxis(null, new String[0]));
		plot.setRangeAxis(new SymbolAxis(null, new String[0]));
	}

	/** Names the rows and columns after the features shown. */
	private void labelAxes() {
		// Column features name the x ticks and row features the y ticks, tick i naming value i;
		// only the x labels are turned vertical.
		SymbolAxis xAxis = new SymbolAxis(null, names(dataset.getColumnFeatures()));
		xAxis.setVerticalTickLabels(true);
		xAxis.setTickLabelFont(LABEL_FONT);
		xAxis.setGridBandsVisible(false);
		SymbolAxis yAxis = new SymbolAxis(null, names(dataset.getRowFeatures()));
		yAxis.setTickLabelFont(LABEL_FONT);
		yAxis.setGridBandsVisible(false);
		plot.setDomainAxis(xAxis);
		plot.setRangeAxis(yAxis);
	}

	private static String[] names(List<LCMSFeature> features) {
		return features.stream().map(LCMSFeature::getName).toArray(String[]::new);
	}
}
