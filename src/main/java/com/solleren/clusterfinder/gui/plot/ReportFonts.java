package com.solleren.clusterfinder.gui.plot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;

/**
 * Base of the report and analysis charts: the fonts used for legends in reports and on screen, and
 * a chart panel built in steps by its subclass (createChart, setupChartPanel, setLegend,
 * configurePlot, configureAxes). It carries out the toolbar's legend and label toggles and its
 * save commands; zoom, copy and print are left to the chart panel.
 */
public abstract class ReportFonts extends ChartPanel {

	private static final long serialVersionUID = -7466893416245281731L;

	/** Legend item font of charts written into reports. */
	public static final Font LEGEND_FONT = new Font("SansSerif", Font.PLAIN, 12);
	/** Legend item font of charts shown on screen. */
	public static final Font LEGEND_ITEM_FONT = new Font("SansSerif", Font.PLAIN, 11);

	/** Panels up to this size are drawn at their size rather than scaled up from a smaller image. */
	private static final int MAXIMUM_DRAW_SIZE = 8000;

	protected JFreeChart chart;
	protected XYPlot plot;
	/** Factor by which one zoom step shrinks or widens the visible range. */
	protected double zoomFactor = 1.5;
	protected boolean legendVisible = true;
	protected boolean labelsVisible = true;
	protected Paint gridlinePaint = Color.LIGHT_GRAY;
	protected Shape markerShape = new Ellipse2D.Double(-4, -4, 8, 8);
	protected RectangleInsets axisOffset = new RectangleInsets(4, 4, 4, 4);
	protected int numberOfDataSets;
	protected BaseToolBar toolBar;

	public ReportFonts() {
		// chart and plot stay null until the subclass runs createChart and configurePlot.
		super(null, true);
	}

	/** Builds the chart, sets chart and calls setChart. */
	protected abstract void createChart();

	/** Sets plot from the chart and styles it. */
	protected abstract void configurePlot();

	protected abstract void configureAxes();

	/** Removes the plotted data. */
	public abstract void clearChart();

	public XYPlot getPlot() {
		return plot;
	}

	/**
	 * Panel behaviour: zoom by dragging, tooltips, and drawing at full size on large screens
	 * instead of scaling up a small image.
	 */
	protected void setupChartPanel() {
		setBackground(Color.WHITE);
		setMouseZoomable(true, false);
		setFillZoomRectangle(true);
		setDisplayToolTips(true);
		setMaximumDrawWidth(MAXIMUM_DRAW_SIZE);
		setMaximumDrawHeight(MAXIMUM_DRAW_SIZE);
	}

	/** A double click with the left button fits both axes to the data again. */
	protected void initMouseListeners() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a double click with the left button refits; single clicks are handled as
				// usual.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					restoreAutoBounds();
				}
			}
		});
	}

	/** Puts the legend at the given edge and shows or hides it; a removed legend is added back. */
	public void setLegend(RectangleEdge position, boolean visible) {
		legendVisible = visible;
		// Before createChart only the flag is kept; the constructor applies it once the chart
		// exists.
		if (chart == null) {
			return;
		}
		LegendTitle legend = chart.getLegend();
		if (legend == null) {
			// A hidden legend is not created; one is made only when it has to be shown.
			if (!visible) {
				return;
			}
			// The new legend lists the items of the chart's plot.
			legend = new LegendTitle(chart.getPlot());
			chart.addLegend(legend);
		}
		legend.setPosition(position);
		legend.setItemFont(LEGEND_ITEM_FONT);
		legend.setVisible(visible);
		if (toolBar != null) {
			toolBar.updateLegendToggle(visible);
		}
	}

	public boolean isLegendVisible() {
		return legendVisible;
	}

	public boolean areLabelsVisible() {
		return labelsVisible;
	}

	public void setToolBar(BaseToolBar toolBar) {
		this.toolBar = toolBar;
	}

	protected void setLabelsVisible(boolean visible) {
		labelsVisible = visible;
		// plot is null until configurePlot has run; then only the flag changes.
		if (plot != null) {
			for (int i = 0; i < plot.getRendererCount(); i++) {
				if (plot.getRenderer(i) != null) {
					plot.getRenderer(i).setDefaultItemLabelsVisible(visible);
				}
			}
		}
		if (toolBar != null) {
			toolBar.updateLabelsToggle(visible);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		if (BaseToolBar.TOGGLE_LEGEND.equals(command)) {
			LegendTitle legend = chart == null ? null : chart.getLegend();
			// Keeps the legend's current edge, or uses the bottom when there is no legend.
			setLegend(legend == null ? RectangleEdge.BOTTOM : legend.getPosition(), !legendVisible);
		} else if (BaseToolBar.TOGGLE_ANNOTATIONS.equals(command)) {
			setLabelsVisible(!labelsVisible);
		} else if (PlotModel.isSaveCommand(command)) {
			PlotModel.saveChart(this, getChart(), command);
		} else {
			super.actionPerformed(event);
		}
	}
}
