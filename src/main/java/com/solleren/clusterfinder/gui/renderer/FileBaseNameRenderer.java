package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.format.FileBaseNameFormat;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a file by its name without the extension (data/run01.mzML as "run01").
 */
public class FileBaseNameRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final FileBaseNameFormat format = new FileBaseNameFormat();

	@Override
	protected void setValue(Object value) {
		// Only File values go through the base-name format; other values and null get the default
		// text.
		if (value instanceof File)
			setText(format.format(value));
		else
			super.setValue(value);
	}
}
