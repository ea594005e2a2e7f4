package com.solleren.clusterfinder.gui.plot.renderer;

import org.jfree.chart.labels.XYItemLabelGenerator;

public class ValueListLabelGenerator implements XYItemLabelGenerator {
}
