package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.format.IROAFeatureBinFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a bin by its identifier, the text the table filter uses for bins.
 */
public class BinCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final IROAFeatureBinFormat format = new IROAFeatureBinFormat();

	@Override
	protected void setValue(Object value) {
		// Anything that is not a bin, null included, gets the default text.
		if (value instanceof IROAFeatureBin)
			setText(format.format(value));
		else
			super.setValue(value);
	}
}
