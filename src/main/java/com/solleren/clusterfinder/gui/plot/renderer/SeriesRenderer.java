package com.solleren.clusterfinder.gui.plot.renderer;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class SeriesRenderer extends XYLineAndShapeRenderer {
}
