package com.solleren.clusterfinder.gui.dialogs;

import java.awt.GridLayout;

/**
 * Lays components out left to right in a fixed number of equally wide columns, starting a new row
 * when a row is full; unused slots of the last row stay empty.
 */
public class ColumnLayout extends GridLayout {

	private static final long serialVersionUID = -1524939067013498612L;

	public ColumnLayout(int columns) {
		// Zero rows lets the row count grow with the components. Zero columns throws
		// IllegalArgumentException.
		super(0, columns);
	}
}
