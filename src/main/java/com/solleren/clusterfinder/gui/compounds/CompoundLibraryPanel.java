/*
 * A dockable panel that lists the compounds of a set of MLS libraries in a multi-selection
 * CompoundTable, with a LibraryToolBar wired to the controller. The controller listens to the
 * table's selection. setLibraries refills the table while that listener is detached, so the refill
 * itself does not reach the controller as selection changes. The remaining methods pass selection,
 * lookup and clearing calls through to the table.
 */
package com.solleren.clusterfinder.gui.compounds;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.ProjectListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class CompoundLibraryPanel extends DefaultSingleCDockable implements ProjectListener, ActionListener{

	private static final Icon libraryIcon = SwingComponents.loadSizedIcon("analysisMode", 16);
	
	private LibraryToolBar toolBar;
	private CompoundTable libraryTable;

	/**
	 * Receives this table's selection events and the tool bar's actions.
	 */
	private MlsProjectSetupPanel controller;
	
	public CompoundLibraryPanel(MlsProjectSetupPanel controller) {
		super("MLS library listing", libraryIcon, "MLS library listing", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		this.controller = controller;
		
		toolBar = new LibraryToolBar(controller);
		add(toolBar, BorderLayout.NORTH);

		libraryTable = new CompoundTable();
		libraryTable.getSelectionModel().addListSelectionListener(this.controller);
		add(new JScrollPane(libraryTable), BorderLayout.CENTER);
	}

	public void setLibraries(Collection<StandardLibrary> libraries){
		// This is done in order: detach, refill, reattach. Rows are removed and re-added while the
		// listener is detached, so the controller never sees the selection changes that result.
		libraryTable.getSelectionModel().removeListSelectionListener(controller);
		libraryTable.setLibraries(libraries);
		libraryTable.getSelectionModel().addListSelectionListener(controller);
	}
	
	/**
	 * Returns true only when the compound is among the table's visible rows. Otherwise the
	 * selection is cleared and false is returned.
	 */
	public boolean selectCompound(MLSCompoundIdentity compound){
		return libraryTable.selectCompound(compound);
	}
	
	/**
	 * Rebuilt from the rows, so a library that contributed no compounds is absent from the result
	 * even if it was passed to setLibraries.
	 */
	public Collection<StandardLibrary> getLibraries(){
		return libraryTable.getLibraries();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	public MLSCompoundIdentity getSelectedCompound() {
		return libraryTable.getSelectedCompound();
	}
	
	/**
	 * Returns null rather than an empty collection when no row is selected.
	 */
	public Collection<MLSCompoundIdentity> getSelectedCompounds() {
		return libraryTable.getSelectedCompounds();
	}
	
	@Override
	public void clearView(){
		libraryTable.clearTable();
	}
	
	@Override
	public void onProjectLoaded(ClusterFinderProject project,
			AssayMethod assayMethod) {}	

	public CompoundTable getLibraryTable(){
		return libraryTable;
	}
	
}
