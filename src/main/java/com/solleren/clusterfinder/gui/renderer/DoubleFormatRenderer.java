package com.solleren.clusterfinder.gui.renderer;

import java.text.NumberFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows numbers in the given format. Null and NaN show as blank cells, and so does zero when
 * blankZero is set (a zero score or area there means the value was not found).
 */
public class DoubleFormatRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final NumberFormat format;
	private final boolean blankZero;

	public DoubleFormatRenderer(NumberFormat format) {
		this(format, false);
	}

	public DoubleFormatRenderer(NumberFormat format, boolean blankZero) {
		super();
		this.format = format;
		this.blankZero = blankZero;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			// NaN, and 0.0 or -0.0 when blankZero is set, show as "". With blankZero, 0.0 is blank
			// but 0.001 is formatted.
			setText(Double.isNaN(number) || (blankZero && number == 0.0) ? "" : format.format(number));
		} else {
			// Non-numbers, null included, get the default text.
			super.setValue(value);
		}
	}
}
