/*
 * Wraps a LibraryFeatureTable in a scroll pane inside a non-closable dockable and forwards
 * loading, clearing and selection queries to that table.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Content panel of the LTRS feature list dockable.
 */
public class LtrsFeatureListDockable extends DefaultSingleCDockable {

	/**
	 * Loaded once and shared by every instance.
	 */
	private static final Icon icon = SwingComponents.loadSizedIcon("cpdFeature", 16); 
	
	private LibraryFeatureTable table;
	
	/**
	 * Create the panel.
	 */
	
	public LtrsFeatureListDockable() {		
		// The first argument is the dockable's unique id and the third is its title; MIN_MAX_STACK
		// allows the dockable to be minimized, maximized and stacked.
		super("DockableLTRSFeatureListPanel", icon, "Reference LTRS features", null, Permissions.MIN_MAX_STACK);
		setCloseable(false);
				
		setLayout(new BorderLayout(0, 0));	
		table = new LibraryFeatureTable();
		// The scroll pane is what displays the table's column header above the rows.
		JScrollPane scrollPane = new JScrollPane(table);		
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
	}
	
	public void clearTable() {		
		table.clearTable();
	}
	
	public void setFeatures(LibraryMsFeature[] lteFeatures) {
		// Wraps the array as a list and takes the same path as setFeatureCollection.
		setFeatureCollection(Arrays.asList(lteFeatures));
	}
	
	public void setFeatureCollection(Collection<LibraryMsFeature> features) {
		table.setFeatureCollection(features);
	}
	
	public LibraryFeatureTable getTable() {
		return table;
	}
	
	/**
	 * Returns null when no row is selected.
	 */
	public LibraryMsFeature getSelectedFeature() {
		return table.getSelectedFeature();
	}
	
}
