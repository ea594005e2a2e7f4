/*
 * A tool bar, built on ProjectToolBar, with three buttons: add compounds to a sample, remove
 * compounds from it, and remove all of its compounds. Each button is tied to its own
 * ClusterFinderCommand name and reports to the ActionListener passed to the constructor. In
 * CompoundAssignmentPanel that listener is the MlsProjectSetupPanel controller.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class CompoundToolBar extends ProjectToolBar{

	private static final long serialVersionUID = 4516797531948892176L;
	
	/**
	 * Static icons, loaded once at size 24 and shared by every tool bar instance.
	 */
	private static final Icon addIcon = SwingComponents.loadSizedIcon("addCompound", 24);
	private static final Icon removeIcon = SwingComponents.loadSizedIcon("removeCompound", 24);
	private static final Icon removeAllIcon = SwingComponents.loadSizedIcon("removeAllCompounds", 24);
	
	private JButton btnAddCompound;
	private JButton btnRemoveCompound;
	private JButton btnRemoveAllCompounds;

	/**
	 * The listener must handle the command names of all three commands below.
	 */
	public CompoundToolBar(ActionListener l) {
		super(l);

		// Each button gets its own command name, which is how the listener tells the three actions
		// apart.
		btnAddCompound = SwingComponents.createSizedButton(this, null, addIcon, l, 
				ClusterFinderCommand.ADD_COMPOUNDS_TO_SAMPLE.getName(), 
				ClusterFinderCommand.ADD_COMPOUNDS_TO_SAMPLE.getName(), buttonSize);
		
		btnRemoveCompound = SwingComponents.createSizedButton(this, null, removeIcon, l, 
				ClusterFinderCommand.REMOVE_COMPOUNDS_FROM_SAMPLE.getName(), 
				ClusterFinderCommand.REMOVE_COMPOUNDS_FROM_SAMPLE.getName(), buttonSize);
		
		btnRemoveAllCompounds = SwingComponents.createSizedButton(this, null, removeAllIcon, l, 
				ClusterFinderCommand.REMOVE_ALL_COMPOUNDS_FROM_SAMPLE.getName(), 
				ClusterFinderCommand.REMOVE_ALL_COMPOUNDS_FROM_SAMPLE.getName(), buttonSize);				
	}

	@Override
	public void refresh(ClusterFinderProject project, AssayMethod method) {}

}
