/*
 * Toolbar for the raw data files panel, with add and remove buttons. Each button sends the command
 * name that RawDataFilesDockable's actionPerformed compares against, through the listener
 * inherited from ProjectToolBar. The toolbar holds no project state.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class RawDataFilesToolbar extends ProjectToolBar {
	
	private static final long serialVersionUID = 8951995743538384254L;
	
	//buttons
	private JButton addRawFilesButton = SwingComponents.createSizedButton(this, null, addIcon,
    		commandListener, ClusterFinderCommand.ADD_RAW_DATA_FILES.getName(), 
    		ClusterFinderCommand.ADD_RAW_DATA_FILES.getName(), buttonSize3);
    /**
     * Instance initializers run after the ProjectToolBar constructor, and static fields are set
     * before any instance exists, so the icons and the size declared below are already available
     * here.
     */
    private JButton removeRawFilesButton = SwingComponents.createSizedButton(this, null, removeIcon,
    		commandListener, ClusterFinderCommand.REMOVE_RAW_DATA_FILES.getName(), 
    		ClusterFinderCommand.REMOVE_RAW_DATA_FILES.getName(), buttonSize3);
    
    //button icons
    private static final Icon addIcon = SwingComponents.loadSizedIcon("addRawFile",24);
	private static final Icon removeIcon = SwingComponents.loadSizedIcon("removeRawFile",24);
	private static final Dimension buttonSize3 = new Dimension(26,26);
	
	public RawDataFilesToolbar(ActionListener listener) {
		super(listener);
	 }

	/**
	 * The buttons do not depend on the project or the active assay, so there is nothing to
	 * refresh.
	 */
	@Override
	public void refresh(ClusterFinderProject currentProject,
			AssayMethod activeAssay) {
		// nothing changes in this toolbar
	}
	
	 
	 
}
