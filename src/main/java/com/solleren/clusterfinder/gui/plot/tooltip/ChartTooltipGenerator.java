package com.solleren.clusterfinder.gui.plot.tooltip;

import org.jfree.chart.labels.XYToolTipGenerator;

public class ChartTooltipGenerator implements XYToolTipGenerator {
}
