/*
 * A non-closeable docking panel that shows a FragmentTable inside a scroll pane. showFeature and
 * clearTable pass straight through to that table, so all display logic lives in FragmentTable.
 * getMassDifferenceTable gives callers direct access to the same instance.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class MassDifferencesDockable extends DefaultSingleCDockable {

	private FragmentTable massDifferenceTable;
	private static final Icon tableIcon = SwingComponents.loadSizedIcon("table", 16);
	
	public MassDifferencesDockable() {
		super("MSMS IROA pattern mass differences",  tableIcon, "MSMS IROA pattern mass differences", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// With closing turned off, the panel can only be minimized, maximized or stacked, which
		// matches the MIN_MAX_STACK permissions passed above.
		setCloseable(false);
		massDifferenceTable = new FragmentTable();
		add(new JScrollPane(massDifferenceTable));
	}

	public FragmentTable getMassDifferenceTable() {
		return massDifferenceTable;
	}
    
	/**
	 * Show mass differences for specified feature
	 * @param feature	MSMS feature
	 */
	public void showFeature(IROAFeature feature){
		massDifferenceTable.setFeature(feature);
	}
	/**
	 * Clear mass differences table
	 */
	public void clearTable(){
		massDifferenceTable.clearTable();
	}
}
