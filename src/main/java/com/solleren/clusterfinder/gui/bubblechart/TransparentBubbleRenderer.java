/*
 * Bubble renderer that sets an alpha composite on the graphics context before drawing each item,
 * so overlapping bubbles show through each other. Bubble size scales on the range axis.
 */
package com.solleren.clusterfinder.gui.bubblechart;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

public class TransparentBubbleRenderer extends XYBubbleRenderer {

    private static final long serialVersionUID = 3843322188195152808L;
    /**
     * Alpha from 0, invisible, to 1, opaque, defaulting to 1; AlphaComposite throws
     * IllegalArgumentException for values outside that range when an item is drawn.
     */
    private double transparency = 1;

    public TransparentBubbleRenderer() {
        super(XYBubbleRenderer.SCALE_ON_RANGE_AXIS);
    }

    private AlphaComposite createComposite(double alpha) {
        return (AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha));
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {

        // Set per item and not restored afterwards, so whatever is drawn next on this Graphics2D
        // keeps the same alpha.
        g2.setComposite(createComposite(this.transparency));

        super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset,
                series, item, crosshairState, pass);
    }

    public double getTransparency() {
        return transparency;
    }

    public void setTransparency(double transparency) {
        this.transparency = transparency;
    }
}
