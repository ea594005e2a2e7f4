/*
 * Toolbar for the bin bubble chart that adds a label toggle, a zoom reset and the inherited zoom
 * and display buttons, then syncs the label and legend buttons with the chart's current state and
 * registers itself with the chart.
 */
package com.solleren.clusterfinder.gui.bubblechart;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.plot.BaseToolBar;

public class BinChartToolBar  extends BaseToolBar {

	private static final long serialVersionUID = 2213151599695112048L;

	public BinChartToolBar(
			final BinBubbleChart plotPanel) {
		super(plotPanel);

		// Toggle label visibility
		toggleLabelsButton = SwingComponents.createSizedButton(this, null, toggleLabelsIcon, commandListener, "TOGGLE_ANNOTATIONS", "Hide labels", buttonDimension);
		addSeparator(buttonDimension);
		
		// Reset zoom
		SwingComponents.createSizedButton(this, null, zoomResetIcon, commandListener, "ZOOM_RESET_BOTH", "Fit to  m/z and retention time rangess", buttonDimension);
		addZoomButtons();
		
		addSeparator(buttonDimension);
		addDisplayButtons();
		
		// Runs after the buttons exist so their first look matches the chart.
		updateLabelsButton(plotPanel.areLabelsVisible());
		updateLegendButton(plotPanel.isLegendVisible());

		plotPanel.setToolBar(this);
	}

}
