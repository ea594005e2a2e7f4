/*
 * Non-closable docking panel that puts one table in a scroll pane and forwards every call to it.
 * Library and instrument features are handed to the table, the table's chosen modifications are
 * read back as a set, and clearing empties it. The panel holds no data of its own besides that
 * table.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class AdductDockable extends DefaultSingleCDockable {
	private SpectrumTable adductList;
	private static final Icon ICON = SwingComponents.loadSizedIcon("table", 16);
	
	public AdductDockable(String title) {
		// The title is passed both as the dockable's id and as its shown text, so two panels built
		// with the same title share an id. The permissions allow minimizing, maximizing and
		// stacking.
		super(title, ICON, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		adductList = new SpectrumTable();
		add(new JScrollPane(adductList));
	}
	
	public HashSet<ChemicalModification> getSelectedAdducts() {
		return adductList.getModifications();
	}
	
	public void setLibraryFeature(LibraryMsFeature feature) {
		adductList.setLibraryFeature(feature);
	}
	    
    public void setFeature(MsFeature feature) {
        adductList.setInstrumentFeature(feature);
    }
    
	public void clearTable() {
        adductList.clearTable();
    }
}
