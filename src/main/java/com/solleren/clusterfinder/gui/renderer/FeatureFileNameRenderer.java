package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.IROAFeature;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a feature by the name of the data file it was found in.
 */
public class FeatureFileNameRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		// Anything other than a feature, null included, falls back to the default text of the
		// value.
		if (value instanceof IROAFeature)
			setText(((IROAFeature) value).getFileName());
		else
			super.setValue(value);
	}
}
