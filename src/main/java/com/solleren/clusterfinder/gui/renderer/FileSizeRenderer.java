package com.solleren.clusterfinder.gui.renderer;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.io.FileUtils;

/**
 * Shows the size of a file in readable units ("12 MB"); a file that does not exist shows blank.
 */
public class FileSizeRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		// Existence is checked first because File.length() returns 0 for a missing file, which
		// would show as "0 bytes".
		if (value instanceof File)
			setText(((File) value).exists() ? FileUtils.byteCountToDisplaySize(((File) value).length()) : "");
		else
			super.setValue(value);
	}
}
