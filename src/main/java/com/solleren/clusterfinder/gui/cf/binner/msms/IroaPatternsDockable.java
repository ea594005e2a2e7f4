package com.solleren.clusterfinder.gui.cf.binner.msms;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Dockable table with MSMS IROA patterns
 */
public class IroaPatternsDockable extends DefaultSingleCDockable {

	private IroaPatternTable patternTable;
	private static final Icon tableIcon = SwingComponents.loadSizedIcon("table", 16);
	
	/**
	 * Pinned dockable. It cannot be closed and may only be minimized, maximized or stacked. All
	 * show and clear calls pass through to the one IroaPatternTable made here, which
	 * getPatternTable also exposes.
	 */
	public IroaPatternsDockable() {
		super("MSMS IROA patterns",  tableIcon, "DIA fragment list", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		patternTable = new IroaPatternTable();
		add(new JScrollPane(patternTable));
	}
	
	/**
	 * Returns the same table instance for the life of this dockable.
	 */
	public IroaPatternTable getPatternTable() {
		return patternTable;
	}
	/**
	 * Show bin patterns in the table
	 * @param bin	IROA feature bin
	 */
	public void showPatternBin(IROAFeatureBin bin){
		patternTable.showBin(bin);
	}
	/**
	 * Show patterns for the feature
	 * @param feature	MS2 feature
	 */
	public void showFeature(IROAFeature feature){
		patternTable.showFeature(feature);
	}
	/**
	 * Show patterns for the library feature
	 * @param feature	Library feature
	 */
	public void showLibraryFeature(LibraryMsFeature feature){
		patternTable.showLibraryFeature(feature);
	}
	/**
	 * Clear patterns table
	 */
	public void clearTable(){
		patternTable.clearTable();
	}
}
