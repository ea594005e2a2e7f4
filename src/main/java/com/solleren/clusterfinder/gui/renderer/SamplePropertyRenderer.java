/*
 * Renders ExperimentalSample table cells through an ExperimentalSampleFormat built for the
 * SortProperty given to the constructor; other values use the default renderer's text.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.format.ExperimentalSampleFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a sample by its id (SortProperty.ID) or its name (SortProperty.Name).
 */
public class SamplePropertyRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final ExperimentalSampleFormat format;

	public SamplePropertyRenderer(SortProperty property) {
		super();
		// The format is built once per renderer, so every sample cell in that column shows the
		// same property.
		format = new ExperimentalSampleFormat(property);
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof ExperimentalSample)
			setText(format.format(value));
		else
			super.setValue(value);
	}
}
