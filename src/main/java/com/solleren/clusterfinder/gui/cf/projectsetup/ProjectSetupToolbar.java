/*
 * Holds two icon buttons whose action command is a ClusterFinderCommand name, so the listener
 * given to the constructor tells them apart by comparing getActionCommand with the same names, as
 * ProjectSetupPanel.actionPerformed does. There the re-integration button opens the untargeted
 * analysis panel and runs its search with re-integration, and the target button opens the targeted
 * analysis panel at its library setup.
 */
package com.solleren.clusterfinder.gui.cf.projectsetup;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Toolbar with buttons for the untargeted search with re-integration and the targeted library setup.
 * <p>
 * The buttons call the given listener.
 */
public class ProjectSetupToolbar extends ProjectToolBar
{


	private static final long serialVersionUID = -6691690503699337612L;

	private final static Icon createLibraryIcon = SwingComponents.loadSizedIcon( "createLibrary", 24 );
	private final static Icon reintegrationSearchIcon = SwingComponents.loadSizedIcon( "seachWithReintegration", 24 );
	private final static Icon targetSearchIcon = SwingComponents.loadSizedIcon( "targetSearch", 24 );
	private final static Icon submitForAnalysisIcon = SwingComponents.loadSizedIcon( "submitForAnalysis", 24 );

	private JButton createLibraryButton;
	private JButton runUntargetedSearchWithReintButton;
	private JButton untargetedSearchWithReintegrationButton;
	private JButton targetSearchButton;
	private JButton submitForAnalysisButton;

	public ProjectSetupToolbar( ActionListener listener )
	{
		super( listener );

		// The command name is passed twice, and the listener matches on it, so renaming the
		// command changes which branch of the listener runs.
		runUntargetedSearchWithReintButton = SwingComponents.createSizedButton( this, null, reintegrationSearchIcon,
				listener, ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(),
				ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(), buttonSize );

		targetSearchButton = SwingComponents.createSizedButton( this, null, targetSearchIcon, listener,
				ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(),
				ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(), buttonSize );

	}

	/**
	 * Empty, so the buttons stay the same whatever project or assay is set; ProjectSetupPanel
	 * ignores their clicks while either is null.
	 */
	@Override
	public void refresh( ClusterFinderProject p, AssayMethod a )
	{
	}

}
