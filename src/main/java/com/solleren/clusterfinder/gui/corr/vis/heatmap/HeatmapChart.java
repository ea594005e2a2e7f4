package com.solleren.clusterfinder.gui.corr.vis.heatmap;

import org.jfree.chart.ChartPanel;

public class HeatmapChart extends ChartPanel {
}
