/*
 * Renders list and combo box entries that are ExperimentalSample as the sample id followed by its
 * name in parentheses. Colors and other values come from the default list renderer. label is
 * shared with SampleTextFieldRenderer, so table cells read the same.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.ExperimentalSample;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the samples of a combo box or list as "id (name)".
 */
public class SampleLabelRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The super call sets colors and a toString text first; the sample branch then overwrites
		// only the text.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ExperimentalSample)
			setText(label((ExperimentalSample) value));
		return this;
	}

	static String label(ExperimentalSample sample) {
		return sample.getSampleId() + " (" + sample.getName() + ")";
	}
}
