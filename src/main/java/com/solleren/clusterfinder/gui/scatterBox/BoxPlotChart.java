package com.solleren.clusterfinder.gui.scatterBox;

import org.jfree.chart.ChartPanel;

public class BoxPlotChart extends ChartPanel {
}
