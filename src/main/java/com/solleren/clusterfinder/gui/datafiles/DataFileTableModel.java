/*
 * Holds one row per file, with the File object and its absolute path as two columns.
 */
package com.solleren.clusterfinder.gui.datafiles;

import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.io.File;
import java.util.Collection;
import java.util.TreeSet;

public class DataFileTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -707103850490099320L;

	public static final String dataFileColumn = "Data file";
	public static final String fullPathColumn = "Full path";

	public DataFileTableModel() {
		super();

		columnArray = new ColumnInfo[]
				{ new ColumnInfo(dataFileColumn, File.class, false),
						new ColumnInfo(fullPathColumn, String.class, false) };
	}

	/**
	 * With clearExisting true the rows are removed before the null or empty check, so replacing
	 * with an empty collection leaves no rows. The TreeSet also drops duplicates within the given
	 * collection, but it does not check rows that are already present when appending.
	 */
	public void addFiles(Collection<File> files, boolean clearExisting) {
		if (clearExisting)
			setRowCount(0);

		if (files == null || files.isEmpty())
			return;

		// the TreeSet orders the files by their path names
		for (File file : new TreeSet<File>(files))
			super.addRow(new Object[] { file, file.getAbsolutePath() });
	}
}
