/*
 * Renders Range cells as the range's own formatted string, using the NumberFormat passed to the
 * constructor; any other value falls back to the default table renderer.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.utils.Range;

import java.text.NumberFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a range as its two ends in the given format ("1.20 ~ 1.35").
 */
public class RangeRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final NumberFormat format;

	public RangeRenderer(NumberFormat format) {
		super();
		this.format = format;
	}

	@Override
	protected void setValue(Object value) {
		// Null and non-Range values go to super.setValue unchanged, so they still show as text.
		if (value instanceof Range)
			setText(((Range) value).getFormattedString(format));
		else
			super.setValue(value);
	}
}
