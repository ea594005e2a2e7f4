package com.solleren.clusterfinder.gui.plot;

import org.jfree.chart.ChartPanel;

public class ClusterChartPanel extends ChartPanel {
}
