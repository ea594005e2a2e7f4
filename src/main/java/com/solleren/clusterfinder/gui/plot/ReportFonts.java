package com.solleren.clusterfinder.gui.plot;

import org.jfree.chart.ChartPanel;

public abstract class ReportFonts extends ChartPanel {
}
