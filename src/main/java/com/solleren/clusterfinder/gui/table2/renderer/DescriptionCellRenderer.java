package com.solleren.clusterfinder.gui.table2.renderer;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a description on one line; the tooltip gives the whole text wrapped to a readable width.
 */
public class DescriptionCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		super.setValue(value);
		// The & is escaped before < so the ampersand of each &lt; is not escaped again; the
		// paragraph width wraps the tooltip.
		setToolTipText(value == null || value.toString().isEmpty() ? null
				: "<html><p width=\"400\">" + value.toString().replace("&", "&amp;").replace("<", "&lt;") + "</p></html>");
	}
}
