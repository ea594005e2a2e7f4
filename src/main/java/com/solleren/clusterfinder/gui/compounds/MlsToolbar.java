/*
 * Toolbar for the MLS setup panel. It extends the base project toolbar with two 24-pixel icon
 * buttons: one creates a library from standard compounds, the other finds library compounds in
 * samples. Each button is handed the listener and its command name, which the listener compares in
 * actionPerformed to pick the matching handler.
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

public class MlsToolbar extends ProjectToolBar
{
    private static final long serialVersionUID = 6033931302817233862L;  
    private static final Icon createLibraryIcon = SwingComponents.loadSizedIcon("createLibrary", 24);
    private static final Icon targetSearchIcon = SwingComponents.loadSizedIcon("targetSearch", 24);
    
    private JButton createLibraryButton, targetSearchButton;
        
    /**
     * The listener should dispatch on ClusterFinderCommand names, since that is all the buttons
     * pass on.
     */
    public MlsToolbar(ActionListener listener) 
    {               
        super(listener);

        // The command name is passed in both text slots, and the label argument is null, so the
        // button shows only its icon.
        createLibraryButton = SwingComponents.createSizedButton(this, null, createLibraryIcon, 
                        listener, ClusterFinderCommand.CREATE_MLS_LIBRARY_FROM_STANDARD_COMPOUNDS.getName(), 
                        ClusterFinderCommand.CREATE_MLS_LIBRARY_FROM_STANDARD_COMPOUNDS.getName(), buttonSize);
        targetSearchButton = SwingComponents.createSizedButton(this, null, targetSearchIcon, 
                        listener, ClusterFinderCommand.FIND_MLS_LIBRARY_COMPOUNDS_IN_SAMPLES.getName(), 
                        ClusterFinderCommand.FIND_MLS_LIBRARY_COMPOUNDS_IN_SAMPLES.getName(), buttonSize);
    }

    @Override
    public void refresh(ClusterFinderProject project, AssayMethod activeAssay) 
    {

    }        
}
