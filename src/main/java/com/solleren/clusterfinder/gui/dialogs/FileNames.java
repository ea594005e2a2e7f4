package com.solleren.clusterfinder.gui.dialogs;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * File name helpers for files chosen in dialogs.
 */
public class FileNames {

	/**
	 * Returns the file in the same folder with its last extension replaced by the given one, or the
	 * extension added if the name has none: "design.csv" and "design" both become "design.txt" for
	 * "txt".
	 */
	public static File changeExtension(File file, String extension) {
		// Only the last extension goes: "data.tar.gz" becomes "data.tar.txt". A name with no
		// folder gives a relative file.
		String baseName = FilenameUtils.removeExtension(file.getName());
		return new File(file.getParentFile(), baseName + "." + extension);
	}
}
