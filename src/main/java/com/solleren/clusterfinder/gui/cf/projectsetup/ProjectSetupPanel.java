package com.solleren.clusterfinder.gui.cf.projectsetup;

import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.cf.binner.TargetedAnalysisPanel;
import com.solleren.clusterfinder.gui.cf.binner.UntargetedAnalysisPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.experimentdesign.ExperimentDesignPanel;
import com.solleren.clusterfinder.gui.libraryselection.ProjectDetailsPanel;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.rawfiles.RawDataFilesDockable;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;

/**
 * Dockable tab for project setup: project details and raw data files on the left, the experiment
 * design on the right, with a toolbar that launches the untargeted search or the targeted library
 * setup.
 */
public class ProjectSetupPanel extends DockablePanel
{

	private static final Icon projectSetupIcon = SwingComponents.loadSizedIcon( "projectSetup", 16 );
	// dock controls
	private final File layoutFile;

	// icons

	private final static Icon createLibraryIcon = SwingComponents.loadSizedIcon( "createLibrary", 24 );
	private final static Icon targetSearchIcon = SwingComponents.loadSizedIcon( "targetSearch", 24 );
	private final static Icon submitForAnalysisIcon = SwingComponents.loadSizedIcon( "submitForAnalysis", 24 );
	protected final static Icon reintegrationSearchIcon = SwingComponents.loadSizedIcon( "seachWithReintegration", 24 );


	// actions
	private SimpleButtonAction runUntargetedSearchButton;
	private SimpleButtonAction runUntargetedSearchWithReintegrationButton;
	private SimpleButtonAction showTargetedLibrarySetupButton;

	private SimpleButtonAction submitForAnalysisAction;

	private ProjectSetupToolbar toolbar;

	// widgets to display
	private ProjectDetailsPanel projectDataPanel;
	private RawDataFilesDockable assayPanel;
	private ExperimentDesignPanel libraryPanel;

	public ProjectSetupPanel( Path layoutPath )
	{
		super( CFPanels.IROA_PROJECT_SETUP.name(), CFPanels.IROA_PROJECT_SETUP.getName(), projectSetupIcon );
		// The layout file sits in the given directory and is shared by setTemplateFile and
		// getProjectFile, so both read and write the same file.
		layoutFile = layoutPath.resolve( "ProjectSetupPanel.layout" ).toFile();

		toolbar = new ProjectSetupToolbar( this );
		// toolbar at the top
		add( toolbar, BorderLayout.NORTH );

		// create a grid so can have sub-components with different sizes
		projectDataPanel = new ProjectDetailsPanel();
		assayPanel = new RawDataFilesDockable();
		libraryPanel = new ExperimentDesignPanel( layoutPath );

		// left pane is split in 2: top = project details, bottom = raw data files
		grid.add( 0, 0, 25, 30, projectDataPanel );
		grid.add( 0, 30, 25, 70, assayPanel );
		// experiment design panel spans from top to bottom, width = remaining three quarters
		grid.add( 25, 0, 75, 100, libraryPanel );
		// The grid must be deployed before the divider size is set and before setTemplateFile,
		// because reading the saved layout needs the dockables to be present.
		control.getContentArea().deploy( grid );
		control.getContentArea().getCenter().setDividerSize( 8 );
		// deploy onto panel
		add( control.getContentArea(), BorderLayout.CENTER );
		// load or create the layout template
		setTemplateFile( layoutFile );

		// Actions are created only after the sub-panels exist, and before updateProject, which
		// relies on every sub-panel being built.
		createDockActions();
		populatePanelsMenu();

		// populate the fields
		updateProject( null, null );

	}

	// ////////////////////////////////////
	// ACTIONS

	/**
	 * Create dock actions
	 */
	@Override
	protected void createDockActions()
	{
		super.createDockActions();

		runUntargetedSearchButton = SwingComponents.createButtonAction( ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName(),
				ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName(), createLibraryIcon, this );
		// used tool bar
		commandActions.add( runUntargetedSearchButton );

		runUntargetedSearchWithReintegrationButton = SwingComponents.createButtonAction( ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(),
				ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(), reintegrationSearchIcon, this );
		commandActions.add( runUntargetedSearchWithReintegrationButton );

		showTargetedLibrarySetupButton = SwingComponents.createButtonAction( ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(),
				ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(), targetSearchIcon, this );
		commandActions.add( showTargetedLibrarySetupButton );

	}

	/**
	 * Shows the analysis panel for the chosen command; does nothing without a project and assay.
	 * 
	 * @see DockablePanel#actionPerformed(ActionEvent)
	 */
	@Override
	public void actionPerformed( ActionEvent evt )
	{
		// Without a project and an active assay every command is ignored, so the analysis panels
		// never start work with nothing loaded.
		if ( currentProject == null || activeAssay == null )
			return;
		// The command strings match the names used for both the dock actions and the toolbar
		// buttons, so either source lands here.
		final String method = evt.getActionCommand();

		// run untargeted search WITHOUT re-integration
		if ( method.equals( ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName() ) )
		{
			// show the analysis panel
			ClusterFinderCore.getMainWindow().showPanel( CFPanels.UNTARGETED_ANALYSIS );

			// then tell it to run search without re-integration
			UntargetedAnalysisPanel analysisPanel = (UntargetedAnalysisPanel) ClusterFinderCore.getMainWindow().getPanel( CFPanels.UNTARGETED_ANALYSIS );
			// The panel is shown before it is fetched and cast; getPanel must return an
			// UntargetedAnalysisPanel for this key or the cast fails.
			analysisPanel.runUntargetedSearch( false );
		}

		// run untargeted search WITH re-integration
		if ( method.equals( ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName() ) )
		{
			// show the analysis panel
			ClusterFinderCore.getMainWindow().showPanel( CFPanels.UNTARGETED_ANALYSIS );

			// then tell it to run search with re-integration
			UntargetedAnalysisPanel analysisPanel = (UntargetedAnalysisPanel) ClusterFinderCore.getMainWindow().getPanel( CFPanels.UNTARGETED_ANALYSIS );
			analysisPanel.runUntargetedSearch( true );
		}

		// launch IROA library setup
		if ( method.equals( ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName() ) )
		{
			// first show the Analysis panel
			ClusterFinderCore.getMainWindow().showPanel( CFPanels.TARGETED_ANALYSIS );

			// then show the library settings
			TargetedAnalysisPanel analysisPanel = (TargetedAnalysisPanel) ClusterFinderCore.getMainWindow().getPanel( CFPanels.TARGETED_ANALYSIS );
			analysisPanel.showLibrarySetup();
		}
	}

	/**
	 * Task status changes are not used by this panel
	 */
	@Override
	public void statusChanged( TaskStatusEvent e )
	{
	}

	/**
	 * Clear all widget content
	 * 
	 * @see DockablePanel#clear()
	 */
	@Override
	public void clear()
	{
		// reset all data fields
		projectDataPanel.clear();
		assayPanel.clearAssayPanels();
		libraryPanel.clear();
	}

	/**
	 * Sets the current project and assay and updates the sub-panels; clears them when the project changes
	 */
	@Override
	public void updateProject( ClusterFinderProject p, AssayMethod m )
	{
		// Any project other than the current one, or null, wipes the sub-panels first; re-sending
		// the same project keeps what they show and only updates the assay.
		if ( p == null || !p.equals( this.currentProject ) )
		{
			clear();
		}
		this.currentProject = p;
		this.activeAssay = m;

		// update the interfaces without any specific events
		projectDataPanel.setProject( currentProject, activeAssay );
		// The design panel is updated before the raw file list, in the same order handleAssayEvent
		// uses.
		libraryPanel.onProjectChanged( currentProject, activeAssay );
		assayPanel.updateProject( currentProject, activeAssay );
	}

	// ////////////////////////////////////
	// ITEM CHANGES
	@Override
	public void itemStateChanged( ItemEvent evt )
	{
	}

	// ////////////////////////////////////
	// SELECTION CHANGES
	@Override
	public void valueChanged( ListSelectionEvent e )
	{
	}


	/**
	 * Whether to read or write is decided by whether layoutFile exists, but the file read or
	 * written is f; the constructor passes layoutFile, so both are the same there.
	 */
	@Override
	/**
	 * Loads the docks from a config file or uses default if absent
	 */
	public void setTemplateFile( File f )
	{
		// if already defined, use it
		if ( layoutFile.exists() )
		{
			try
			{
				// A layout that cannot be read only prints its trace, so the default grid stays in
				// place.
				control.readXML( f );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		// else create a template
		else
		{
			try
			{
				// When no layout exists yet the current default layout is written, so the next
				// start reads it back.
				control.writeXML( f );
			}
			catch ( IOException ex )
			{
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void setProjectFile( File f )
	{
		// The design panel gets back its own project file before this panel's dock layout is saved
		// to f.
		libraryPanel.setProjectFile( libraryPanel.getProjectFile() );
		try
		{
			control.writeXML( f );
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
	}

	@Override
	public File getProjectFile()
	{
		return layoutFile;
	}

	@Override
	public void experimentDesignChanged( ExperimentDesignChangeEvent evt )
	{
		// pass this change on the relevant sub-components
		libraryPanel.experimentDesignChanged( evt );
		// The assay list and the details panel are refreshed after the design panel has taken in
		// the change.
		assayPanel.experimentDesignChanged( evt );
		projectDataPanel.setProject( currentProject, activeAssay );

	}

	@Override
	public void experimentDesignSubsetChanged( ExperimentDesignSubsetChangeEvent evt )
	{
		// not required for tab
	}


}
