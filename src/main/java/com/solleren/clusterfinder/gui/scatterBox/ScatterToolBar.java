/*
 * Builds the correlation matrix toolbar: zoom and export button groups separated by a gap, x-axis
 * units set to "design", then the panel's display settings applied.
 */
package com.solleren.clusterfinder.gui.scatterBox;

import com.solleren.clusterfinder.gui.plot.BaseToolBar;

public class ScatterToolBar extends BaseToolBar {

    private static final long serialVersionUID = -6819822104414120884L;

    public ScatterToolBar(CorrelationMatrixPanel scatterPlot) {

        super(scatterPlot);
        xAxisUnits = "design";

        createZoomControls();
        addSeparator(buttonDimension);
        createExportControls();

        applyDisplaySettings(scatterPlot.getDisplaySettings());

    }

}
