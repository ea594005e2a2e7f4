package com.solleren.clusterfinder.gui.cf.binner;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

/**
 * Mouse listener of the bin chromatogram plot. A right click on the plot opens the manual
 * integration menu, whose REINTEGRATE_ACTIVE_BIN_PARAMETERS command goes to the bin panel; that
 * panel then reintegrates the selected bin over the range marked with Shift and drag.
 */
public class ChromatogramActionListener implements ChartMouseListener {

	/**
	 * One menu is built per listener and reused for every right click.
	 */
	private final ManualIntegrationPopupMenu popupMenu;

	public ChromatogramActionListener(BinSelectionHandler binSelectionHandler) {
		popupMenu = new ManualIntegrationPopupMenu(binSelectionHandler);
	}

	@Override
	public void chartMouseClicked(ChartMouseEvent event) {
		MouseEvent trigger = event.getTrigger();
		// Only right clicks open the menu; other clicks and drags stay with the chart, including
		// the Shift and drag range selection.
		if (SwingUtilities.isRightMouseButton(trigger)) {
			// Shown at the click point, in the coordinates of the component that got the click.
			popupMenu.show(trigger.getComponent(), trigger.getX(), trigger.getY());
		}
	}

	/**
	 * Mouse moves are ignored.
	 */
	@Override
	public void chartMouseMoved(ChartMouseEvent event) {
	}
}
