package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.ExperimentalSample;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a sample as "id (name)", the form of the "Sample ID (Name)" columns.
 */
public class SampleTextFieldRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		// Uses SampleLabelRenderer's label, so table cells and lists read alike.
		if (value instanceof ExperimentalSample)
			setText(SampleLabelRenderer.label((ExperimentalSample) value));
		else
			super.setValue(value);
	}
}
