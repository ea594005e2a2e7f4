/*
 * Builds the toolbar for the LTRS reference panel, with icon buttons to load, add, edit and delete
 * reference features. Each button sends its ClusterFinderCommand name as the action command to the
 * listener passed in, which LtrsReferencePanel matches in actionPerformed. Separators split the
 * buttons into three groups: loading, add and edit, and delete.
 */
package com.solleren.clusterfinder.gui.features;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class LtrsToolBar extends ProjectToolBar{

	private static final long serialVersionUID = 8314495610283942183L;
	
	/**
	 * 24-pixel icons, twice the size of the panel's 16-pixel dock icon.
	 */
	private static final Icon loadDbIcon = SwingComponents.loadSizedIcon("loadDbDump", 24);
	private static final Icon addIcon = SwingComponents.loadSizedIcon("addCompound", 24);
	private static final Icon editIcon = SwingComponents.loadSizedIcon("editLibraryFeature", 24);
	private static final Icon deleteIcon = SwingComponents.loadSizedIcon("deleteFeature", 24);

	private JButton loadDbDumpButton;
	private JButton addFeatureButton;
	private JButton editFeatureButton;
	private JButton deleteFeatureButton;

	public LtrsToolBar(final ActionListener listener) {

		// The superclass receives the listener before any button is created, so it is set up when
		// the buttons below are wired to the same listener.
		super(listener);
		
		loadDbDumpButton = SwingComponents.createSizedButton(this, null, 
				loadDbIcon, listener, 
				ClusterFinderCommand.LOAD_LTRS_REFERENCE_FEATURES_COMMAND.getName(), 
				ClusterFinderCommand.LOAD_LTRS_REFERENCE_FEATURES_COMMAND.getName(), 
				buttonSize);
		
		addSeparator(buttonSize);
		
		addFeatureButton = SwingComponents.createSizedButton(this, null, 
				addIcon, listener, ClusterFinderCommand.ADD_LTRS_REFERENCE_FEATURE_COMMAND.getName(), 
				ClusterFinderCommand.ADD_LTRS_REFERENCE_FEATURE_COMMAND.getName(), 
				buttonSize);
		
		editFeatureButton = SwingComponents.createSizedButton(this, null, 
				editIcon, listener, ClusterFinderCommand.EDIT_LTRS_REFERENCE_FEATURE_COMMAND.getName(), 
				ClusterFinderCommand.EDIT_LTRS_REFERENCE_FEATURE_COMMAND.getName(), 
				buttonSize);
		// The edit button starts disabled, while the load, add and delete buttons keep their
		// default state.
		editFeatureButton.setEnabled(false);

		addSeparator(buttonSize);
		
		deleteFeatureButton = SwingComponents.createSizedButton(this, null, 
				deleteIcon, listener, ClusterFinderCommand.DELETE_LTRS_REFERENCE_FEATURE_COMMAND.getName(), 
				ClusterFinderCommand.DELETE_LTRS_REFERENCE_FEATURE_COMMAND.getName(), 
				buttonSize);
	}
	
	/**
	 * The toolbar's buttons do not depend on the project or assay method, so a refresh changes
	 * nothing.
	 */
	@Override
	public void refresh(ClusterFinderProject project, final AssayMethod method) {
		
	}
}
