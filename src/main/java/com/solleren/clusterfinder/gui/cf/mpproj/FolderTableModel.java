/*
 * Table model for the migration dialog, with one row per version folder: a checkbox, the folder
 * name, the result count and a readable size. setFolders keeps the given list and adds rows in the
 * same order, so model row i matches list element i. getSummaryAt relies on that match to map a
 * row back to its summary. The select and deselect methods and the read of chosen names all work
 * on the editable Boolean column, which they find by its name.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.persistence.io.jackson.VersionFolderSummary;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Table model for version folder selection via MigrationDialog
 */
public class FolderTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 1L;

	public static final String COLUMN_SELECT = "";
	public static final String COLUMN_VERSION = "Version";
	public static final String COLUMN_RESULTS = "Results";
	public static final String COLUMN_SIZE = "Size";

	private List<VersionFolderSummary> summaries;

	public FolderTableModel() {
		super();
		this.columnArray = new ColumnInfo[] { 
				new ColumnInfo(COLUMN_SELECT, Boolean.class, true),
                new ColumnInfo(COLUMN_VERSION, String .class, false),
                new ColumnInfo(COLUMN_RESULTS, Integer .class, false),
                new ColumnInfo(COLUMN_SIZE   , String.class, false) 
                };
	}

	/**
	 * Populate the table with version folder summaries.
	 */
	public void setFolders(List<VersionFolderSummary> folders) {
		this.summaries = folders;
		// Clears the old rows first, so a second call replaces the content instead of appending to
		// it.
		this.setRowCount(0);
		for (VersionFolderSummary folder : folders) {
			// Every new row starts ticked. The size is formatted by Commons IO, which rounds down
			// to whole units: 1536 bytes shows as "1 KB".
			super.addRow(new Object[] { 
					true,
					folder.folderName(),
					folder.resultCount(),
					FileUtils.byteCountToDisplaySize(folder.totalSizeBytes()) 
					});
		}
	}

	public void selectAll() {
		setAllSelected(true);
	}

	public void deselectAll() {
		setAllSelected(false);
	}

	private void setAllSelected(boolean value) {
		int col = this.getColumnIndex(COLUMN_SELECT);
		for (int i = 0; i < this.getRowCount(); i++) {
			this.setValueAt(value, i, col);
		}
	}

	/**
	 * @return set of folder names for all selected rows
	 */
	public Set<String> getSelectedFolderNames() {
		int selectCol = this.getColumnIndex(COLUMN_SELECT);
		int folderCol = this.getColumnIndex(COLUMN_VERSION);

		// A LinkedHashSet keeps the names in model row order and holds a repeated folder name only
		// once.
		Set<String> selected = new LinkedHashSet<>();
		for (int i = 0; i < this.getRowCount(); i++) {
			if ((boolean) this.getValueAt(i, selectCol)) {
				selected.add((String) this.getValueAt(i, folderCol));
			}
		}
		return selected;
	}

	/**
	 * @return the VersionFolderSummary at a given model row, or null if out of range
	 */
	public VersionFolderSummary getSummaryAt(int modelRow) {
		// Returns null when setFolders has not been called or the row is outside the list. A
		// sorted view must convert its view row to a model row before calling this.
		if (summaries != null && modelRow >= 0 && modelRow < summaries.size()) {
			return summaries.get(modelRow);
		}
		return null;
	}
}
