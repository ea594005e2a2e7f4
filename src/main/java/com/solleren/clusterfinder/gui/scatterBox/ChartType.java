/*
 * Chart kinds BoxPlotControls offers; it preselects BARCHART.
 */
package com.solleren.clusterfinder.gui.scatterBox;

public enum ChartType {

	BARCHART,
	BOXPLOT_BY_FEATURE,
	BOXPLOT_BY_GROUP;
}
