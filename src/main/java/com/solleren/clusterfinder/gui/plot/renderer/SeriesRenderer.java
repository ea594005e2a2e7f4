package com.solleren.clusterfinder.gui.plot.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYDataset;

/**
 * Renderer for plot series in one colour and line width. For spectra every item is drawn as a
 * stick from the zero intensity line up to its value (centroid style); for chromatograms the items
 * are joined into a trace. Data point markers are off until switched on with
 * setDefaultShapesVisible; item labels use whatever label generator is set.
 */
public class SeriesRenderer extends XYLineAndShapeRenderer {

	private static final long serialVersionUID = 4208463318357294213L;
	private static final double MARKER_SIZE = 5.0;

	private final boolean sticks;

	/** Stick (spectrum) renderer in the given colour and line width. */
	public SeriesRenderer(Color color, float lineWidth) {
		this(color, lineWidth, true);
	}

	/**
	 * @param sticks true draws each item as a stick from zero, false joins the items into a line
	 */
	public SeriesRenderer(Color color, float lineWidth, boolean sticks) {
		// Lines on and shapes off, so data point markers stay hidden until
		// setDefaultShapesVisible(true) is called.
		super(true, false);
		this.sticks = sticks;
		// Auto-population is off, so every series takes the default paint, stroke and shape set
		// below rather than the plot's supplied colours and shapes.
		setAutoPopulateSeriesPaint(false);
		setAutoPopulateSeriesStroke(false);
		setAutoPopulateSeriesShape(false);
		setDefaultPaint(color);
		setDefaultFillPaint(color);
		setDefaultStroke(new BasicStroke(lineWidth));
		setDefaultShape(new Ellipse2D.Double(-MARKER_SIZE / 2, -MARKER_SIZE / 2, MARKER_SIZE, MARKER_SIZE));
		setDefaultItemLabelPaint(color);
	}

	public boolean isSticks() {
		return sticks;
	}

	@Override
	protected void drawPrimaryLine(XYItemRendererState state, Graphics2D g2, XYPlot plot, XYDataset dataset, int pass,
			int series, int item, ValueAxis domainAxis, ValueAxis rangeAxis, Rectangle2D dataArea) {
		if (!sticks) {
			// In trace mode each item is joined to the previous one in the usual
			// XYLineAndShapeRenderer way.
			super.drawPrimaryLine(state, g2, plot, dataset, pass, series, item, domainAxis, rangeAxis, dataArea);
			return;
		}
		double x = dataset.getXValue(series, item);
		double y = dataset.getYValue(series, item);
		// An item with no x or no y draws no stick.
		if (Double.isNaN(x) || Double.isNaN(y)) {
			return;
		}
		RectangleEdge xEdge = plot.getDomainAxisEdge();
		RectangleEdge yEdge = plot.getRangeAxisEdge();
		double transX = domainAxis.valueToJava2D(x, dataArea, xEdge);
		double transY = rangeAxis.valueToJava2D(y, dataArea, yEdge);
		// The stick starts at zero intensity, not at the bottom of the data area, so it still
		// starts at zero when the range axis does not.
		double transZero = rangeAxis.valueToJava2D(0.0, dataArea, yEdge);
		if (plot.getOrientation() == PlotOrientation.VERTICAL) {
			state.workingLine.setLine(transX, transZero, transX, transY);
		} else {
			// With horizontal orientation the range axis runs along x, so the coordinates swap.
			state.workingLine.setLine(transZero, transX, transY, transX);
		}
		// A stick wholly outside the visible area, for example after zooming, is not drawn.
		if (state.workingLine.intersects(dataArea)) {
			drawFirstPassShape(g2, pass, series, item, state.workingLine);
		}
	}
}
