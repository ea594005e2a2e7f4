package com.solleren.clusterfinder.gui.mlslibrary;

import com.solleren.clusterfinder.database.PlatesetQueries;
import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;

import java.util.Collection;
import java.util.TreeSet;

import javax.swing.ListSelectionModel;

/**
 * Table to display available libraries. Supports multi selection. The table 
 * loads libraries from database.
 */
public class LibrarySelectionTable extends BaseTable {

	private static final long serialVersionUID = -4355393749544221386L;
	
	private LibraryTableModel model;

	/**
	 * Create new LibrarySelectionTable
	 */
	public LibrarySelectionTable() {
		model = new LibraryTableModel();

		setModel(model);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// The renderer is attached before rows are loaded, so the Active column shows as a boolean
		// from the first paint.
		columnModel.getColumnByName(LibraryTableModel.ACTIVE_COLUMN)
		   .setCellRenderer(new BooleanCellRenderer());
    	
		//Load MLS libraries
    	try {
			// A failed database load only prints the stack trace, which leaves the table empty
			// rather than stopping the dialog from opening.
			model.addLibraries(PlatesetQueries.loadStandardLibraries());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// With no row sorter, view rows match model rows, so the row indexes used by getValueAt
    	// below need no conversion.
    	setRowSorter(null);
    	columnModel.getColumnByName(LibraryTableModel.ACTIVE_COLUMN).setMaxWidth(50);
	}
	
	/**
	 * Add libraries to model
	 * @param libraries - collection of StandardLibrary objects
	 */
	public void addLibraries(Collection<StandardLibrary> libraries){
		model.addLibraries(libraries);
	}

	/**
	 * List currently selected libraries in the table
	 * @return collection of StandardLibrary objects, or null if nothing is selected
	 */
	public Collection<StandardLibrary> getSelectedLibraries(){
		// Callers must handle null here, because an empty selection never returns an empty
		// collection.
		if(this.getSelectedRow() == -1){ //Nothing selected
			return null;
		}else{
			int columnIndex = getColumnIndex(LibraryTableModel.LIBRARY_NAME_COLUMN);
			
			// TreeSet drops libraries that compare as equal and orders the result by
			// StandardLibrary's natural ordering, not by row order.
			Collection<StandardLibrary> selectedLibraries = new TreeSet<>();
			int[] selectedRows = this.getSelectedRows();
			for(int selected : selectedRows){
				selectedLibraries.add((StandardLibrary) this.getValueAt(selected, columnIndex));
			}
			return selectedLibraries;
		}
	}

	/**
	 * Select the first library with given dataset ID and scroll to it.
	 * @param datasetId - Database ID of dataset
	 */
	public void selectDataset(int datasetId) {
		int columnIndex = getColumnIndex(LibraryTableModel.LIBRARY_NAME_COLUMN);
		// Only the first matching row is selected. If no row has the ID, the current selection is
		// left unchanged.
		for(int row=0; row < getRowCount(); row++){
			StandardLibrary library = (StandardLibrary) getValueAt(row, columnIndex);
			if(library.getDatasetId()==datasetId){
				setRowSelectionInterval(row, row);
				scrollToSelected();
				break;
			}
		}
	}
}
