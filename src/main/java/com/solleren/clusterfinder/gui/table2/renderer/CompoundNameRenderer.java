package com.solleren.clusterfinder.gui.table2.renderer;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a compound name; the tooltip gives the whole name when the column cuts it off.
 */
public class CompoundNameRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		super.setValue(value);
		// A null or empty value clears the tooltip, so blank cells show none.
		setToolTipText(value == null || value.toString().isEmpty() ? null : value.toString());
	}
}
