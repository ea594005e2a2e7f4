package com.solleren.clusterfinder.gui.scatterBox;

import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.gui.plot.BaseToolBar;
import com.solleren.clusterfinder.gui.plot.PlotModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Scatter plot of two LC-MS features against each other: one point per scan both features were
 * measured in, the first feature's intensity on x and the second's on y. Points on a line mean
 * the two chromatograms rise and fall together. getDataMatrix gives the same pairs (one row per
 * scan, columns first and second feature) for computing correlation coefficients.
 */
public class CorrelationMatrixPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 5305519564914522931L;

	private final ChartPanel chartPanel;
	private final XYPlot plot;
	private RealMatrix dataMatrix;
	private ScatterToolBar toolBar;
	private boolean legendVisible = true;

	public CorrelationMatrixPanel() {
		super(new BorderLayout());
		// Lines are off and shapes on, so only the points are drawn.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
		renderer.setSeriesPaint(0, PlotModel.seriesColor(0));
		// The shape's offset centres each 6-pixel circle on its data point.
		renderer.setSeriesShape(0, new Ellipse2D.Double(-3, -3, 6, 6));
		NumberAxis xAxis = new NumberAxis("First feature intensity");
		NumberAxis yAxis = new NumberAxis("Second feature intensity");
		plot = new XYPlot(null, xAxis, yAxis, renderer);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		// The true argument creates the legend, so getLegend below and in actionPerformed is never
		// null.
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint(Color.WHITE);
		chart.getLegend().setPosition(RectangleEdge.BOTTOM);
		chartPanel = new ChartPanel(chart);
		add(chartPanel, BorderLayout.CENTER);
	}

	public void setToolBar(ScatterToolBar toolBar) {
		this.toolBar = toolBar;
	}

	public BaseToolBar.DisplaySettings getDisplaySettings() {
		return new BaseToolBar.DisplaySettings(legendVisible, false, true);
	}

	/** The intensity pairs now plotted, or null when nothing is plotted. */
	public RealMatrix getDataMatrix() {
		return dataMatrix;
	}

	public void clear() {
		dataMatrix = null;
		plot.setDataset(null);
	}

	public void setFeatures(MsFeature first, MsFeature second) {
		// Clearing first means features that cannot be paired leave an empty plot, and
		// getDataMatrix returns null.
		clear();
		dataMatrix = pairedIntensities(first, second);
		if (dataMatrix == null) {
			return;
		}
		// With autoSort off the series keeps scan order. Duplicate x values are allowed, so scans
		// with equal first intensity stay separate points.
		XYSeries series = new XYSeries(first.getName() + " vs " + second.getName(), false, true);
		for (int row = 0; row < dataMatrix.getRowDimension(); row++) {
			series.add(dataMatrix.getEntry(row, 0), dataMatrix.getEntry(row, 1));
		}
		// The axes keep these feature names after clear(); the generic labels come back only with
		// a new panel.
		plot.getDomainAxis().setLabel(first.getName());
		plot.getRangeAxis().setLabel(second.getName());
		plot.setDataset(new XYSeriesCollection(series));
	}

	/**
	 * The intensities of both features in every scan they share, in scan order; null unless both
	 * are LC-MS features sharing at least one scan.
	 */
	static RealMatrix pairedIntensities(MsFeature first, MsFeature second) {
		if (!(first instanceof LCMSFeature) || !(second instanceof LCMSFeature)) {
			return null;
		}
		Map<Integer, Double> firstByScan = ((LCMSFeature) first).getAreaByScan();
		Map<Integer, Double> secondByScan = ((LCMSFeature) second).getAreaByScan();
		List<double[]> rows = new ArrayList<>();
		// Scans are sorted and kept only when both maps have them. Example: first {3, 1, 2},
		// second {2, 3, 5} gives rows for scans 2 and 3.
		firstByScan.keySet().stream().sorted().filter(secondByScan::containsKey)
				.forEach(scan -> rows.add(new double[] { firstByScan.get(scan), secondByScan.get(scan) }));
		// Array2DRowRealMatrix refuses an empty array, so no shared scan yields null instead of a
		// matrix.
		return rows.isEmpty() ? null : new Array2DRowRealMatrix(rows.toArray(new double[0][]));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		if (BaseToolBar.TOGGLE_LEGEND.equals(command)) {
			legendVisible = !legendVisible;
			chartPanel.getChart().getLegend().setVisible(legendVisible);
			// The toolbar is optional; without one only the legend itself changes.
			if (toolBar != null) {
				toolBar.updateLegendToggle(legendVisible);
			}
		} else if (PlotModel.isSaveCommand(command)) {
			PlotModel.saveChart(this, chartPanel.getChart(), command);
		} else {
			// Zoom and the other chart commands go to ChartPanel's own handling.
			chartPanel.actionPerformed(event);
		}
	}
}
