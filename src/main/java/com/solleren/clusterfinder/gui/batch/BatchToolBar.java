/*
 * Toolbar for the batch analysis window, with buttons for project files, configuration, run
 * control and merging results. Each button gets its icon, the shared listener and a
 * ClusterFinderCommand name, so the listener tells clicks apart by that name. Separators split the
 * buttons into four groups in creation order. The toolbar keeps no project state, and its refresh
 * hook does nothing.
 */
package com.solleren.clusterfinder.gui.batch;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.*;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class BatchToolBar extends ProjectToolBar
{
	private static final long serialVersionUID = -8051413263747764791L;
	
	/**
	 * Icons are static, so they are loaded once when the class is initialised and shared by every
	 * toolbar instance, all at 32 pixels.
	 */
	private static final Icon newIcon = SwingComponents.loadSizedIcon("newBatchProcessing", 32);
	private static final Icon openIcon = SwingComponents.loadSizedIcon("openBatchProcessing", 32);
	private static final Icon saveIcon = SwingComponents.loadSizedIcon("saveBatchProcessing", 32);
	private static final Icon closeIcon = SwingComponents.loadSizedIcon("close", 32);

	private static final Icon addFilesIcon = SwingComponents.loadSizedIcon("addRawFile", 32);	

	private static final Icon preferencesIcon = SwingComponents.loadSizedIcon("preferences", 32);
	private static final Icon methodIcon = SwingComponents.loadSizedIcon("methodManager", 32);
	private static final Icon libraryIcon = SwingComponents.loadSizedIcon("openLibrary", 32);	
	
	private static final Icon runIcon = SwingComponents.loadSizedIcon("run", 32);
	private static final Icon pauseIcon = SwingComponents.loadSizedIcon("pause", 32);
	private static final Icon resumeIcon = SwingComponents.loadSizedIcon("resume", 32);
	private static final Icon rerunIcon = SwingComponents.loadSizedIcon("rerun", 32);
	private static final Icon stopIcon = SwingComponents.loadSizedIcon("stop", 32);
	
	private static final Icon mergeIcon = SwingComponents.loadSizedIcon("mergeReport", 32);	
	
	/**
	 * Button references are kept as fields, but this class only changes the pause button's state
	 * after creation.
	 */
	private JButton runButton;
	private JButton pauseButton;
	private JButton rerunButton;
	private JButton stopRunButton;
	
	private JButton newBatchButton;
	private JButton openBatchButton;
	private JButton saveBatchButton;
	private JButton closeBatchButton;

	private JButton addFilesButton;
	private JButton prefsButton;
	private JButton setLibraryButton;
	private JButton setAssayButton;

	private JButton mergeButton;
	
	public BatchToolBar(ActionListener listener)
	{
		// The superclass receives the listener first; buttonSize, used by every button below, is
		// not declared here and comes from ProjectToolBar.
		super(listener);
 		
		// Every createSizedButton call gets this toolbar as its first argument. The command name
		// is passed in both text positions, so the same string serves the listener and the
		// button's second text slot.
		newBatchButton = SwingComponents.createSizedButton(this, null, newIcon,  listener, NEW_BATCH_ANALYSIS_PROJECT_SETUP_COMMAND.getName(), 
				NEW_BATCH_ANALYSIS_PROJECT_SETUP_COMMAND.getName(), buttonSize);

		openBatchButton = SwingComponents.createSizedButton(this, null, openIcon,  listener, OPEN_BATCH_ANALYSIS_PROJECT_COMMAND.getName(), 
				OPEN_BATCH_ANALYSIS_PROJECT_COMMAND.getName(), buttonSize);

		saveBatchButton = SwingComponents.createSizedButton(this, null, saveIcon,  listener, SAVE_BATCH_ANALYSIS_PROJECT_COMMAND.getName(), 
				SAVE_BATCH_ANALYSIS_PROJECT_COMMAND.getName(), buttonSize);

		closeBatchButton = SwingComponents.createSizedButton(this, null, closeIcon,  listener, CLOSE_BATCH_ANALYSIS_PROJECT_COMMAND.getName(), 
				CLOSE_BATCH_ANALYSIS_PROJECT_COMMAND.getName(), buttonSize);
		
		// Closes the first group: new, open, save and close project.
		addSeparator(buttonSize);
		
		// The second group covers preferences, assay method, library and adding input files.
		prefsButton = SwingComponents.createSizedButton(this, null, preferencesIcon,  listener, EDIT_BATCH_ANALYSIS_PREFERENCES_COMMAND.getName(), 
				EDIT_BATCH_ANALYSIS_PREFERENCES_COMMAND.getName(), buttonSize);

		setAssayButton = SwingComponents.createSizedButton(this, null, methodIcon,  listener, SELECT_ASSAY_FOR_BATCH_ANALYSIS_COMMAND.getName(), 
				SELECT_ASSAY_FOR_BATCH_ANALYSIS_COMMAND.getName(), buttonSize);		
		
		setLibraryButton = SwingComponents.createSizedButton(this, null, libraryIcon, listener, SELECT_LIBRARY_FOR_BATCH_ANALYSIS_COMMAND.getName(), 
				SELECT_LIBRARY_FOR_BATCH_ANALYSIS_COMMAND.getName(), buttonSize);
		
		addFilesButton = SwingComponents.createSizedButton(this, null, addFilesIcon, listener, ADD_FILES_TO_BATCH_ANALYSIS_COMMAND.getName(), 
				ADD_FILES_TO_BATCH_ANALYSIS_COMMAND.getName(), buttonSize);	
	
		// The third group controls the run: run, pause and stop.
		addSeparator(buttonSize);
		
		runButton = SwingComponents.createSizedButton(this, null, runIcon,  listener, RUN_BATCH_ANALYSIS_COMMAND.getName(),
				RUN_BATCH_ANALYSIS_COMMAND.getName(), buttonSize);

		pauseButton = SwingComponents.createSizedButton(this, null, pauseIcon,  listener, PAUSE_BATCH_ANALYSIS_COMMAND.getName(),
				PAUSE_BATCH_ANALYSIS_COMMAND.getName(), buttonSize);
		// Pause starts disabled, and nothing in this class enables it later.
		pauseButton.setEnabled(false);
		
		stopRunButton = SwingComponents.createSizedButton(this, null, stopIcon,  listener, STOP_BATCH_ANALYSIS_COMMAND.getName(),
				STOP_BATCH_ANALYSIS_COMMAND.getName(), buttonSize);
		
		// The final group holds only the merge-results button.
		addSeparator(buttonSize);
		
		mergeButton = SwingComponents.createSizedButton(this, null, mergeIcon,  listener, MERGE_BATCH_ANALYSIS_RESULTS_COMMAND.getName(),
				MERGE_BATCH_ANALYSIS_RESULTS_COMMAND.getName(), buttonSize);		
		
	}

	/**
	 * Left empty, so project or assay changes never alter this toolbar's buttons.
	 */
	@Override
	public void refresh(ClusterFinderProject project, AssayMethod assayMethod)
	{
	}
}
