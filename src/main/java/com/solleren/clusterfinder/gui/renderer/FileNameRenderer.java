package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.DataFile;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a file or a data file by its file name, without the folder.
 */
public class FileNameRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		// File is tested before DataFile; anything else, null included, shows the default text of
		// the value.
		if (value instanceof File)
			setText(((File) value).getName());
		else if (value instanceof DataFile)
			setText(((DataFile) value).getFileName());
		else
			super.setValue(value);
	}
}
