/*
 * Table model with two columns: an Active flag followed by the library itself. The flag for each
 * added row is true when the current project's MLS library list contains that library's dataset
 * ID.
 */
package com.solleren.clusterfinder.gui.mlslibrary;

import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.Collection;

/**
 * Table model for listing MLS Libraries
 */
public class LibraryTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -8602221895674047485L;
	public static final String ACTIVE_COLUMN = "Active";
	public static final String LIBRARY_NAME_COLUMN = "Library name";
	
	/**
	 * Create new LibraryTableModel
	 */
	public LibraryTableModel() {
		columnArray = new ColumnInfo[]{ 
				new ColumnInfo(ACTIVE_COLUMN, Boolean.class, false),
				new ColumnInfo(LIBRARY_NAME_COLUMN, StandardLibrary.class, false)
		};	
	}

	/**
	 * Add multiple libraries to the table model
	 * @param libraries - Collection of StandardLibrary objects
	 */
	public void addLibraries(Collection<StandardLibrary> libraries) {
		// Looks up the current project for every library, so a project must be current whenever
		// libraries are added.
		for(StandardLibrary library:libraries){
			super.addRow(new Object[]{
					ClusterFinderCore.getCurrentProject().getMlsLibraries().contains(library.getDatasetId()), 
					library
			});
		}
	}

}
