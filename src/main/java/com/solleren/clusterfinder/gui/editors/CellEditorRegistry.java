package com.solleren.clusterfinder.gui.editors;

import java.util.Hashtable;

import javax.swing.table.TableCellEditor;

/**
 * This is an utility class to keep track of the editors you
 * tie to your table rows.
 */
public class CellEditorRegistry {
	
	/**
	 * Maps a row index to its editor; indices are not shifted when rows are added or removed.
	 */
	private Hashtable entries;
	
	public CellEditorRegistry(){
		entries = new Hashtable(); 
	}
	
	// registers the editor to the given index
	public void setEditor(int index, TableCellEditor editor){
		this.entries.put(index, editor);
	}
	
	public TableCellEditor getEditor(int index){
		// Returns null when no editor has been registered for the index.
		return (TableCellEditor) entries.get(index);
	}
	
	public void removeEditor(int index){
		entries.remove(index);
	}

}
