/*
 * Replaces the text of design level cells with the level's name; any other value, null included,
 * goes to the default renderer's text handling.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.ExperimentDesignLevel;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an experiment design level by its name.
 */
public class DesignLevelRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		if (value instanceof ExperimentDesignLevel)
			setText(((ExperimentDesignLevel) value).getName());
		else
			super.setValue(value);
	}
}
