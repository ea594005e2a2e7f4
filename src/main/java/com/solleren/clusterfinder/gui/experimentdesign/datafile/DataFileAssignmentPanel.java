/*
 * Edits how data files are assigned within a project's experiment design, with a toolbar above a
 * table of data files and a Commands menu in the dock title for enable, disable, invert,
 * filter-reset and delete actions. The menu actions are created with this panel as their listener,
 * and the toolbar and popup menu are also built with it. actionPerformed matches the command
 * string and calls the private handler for it. The current project and assay are held in fields
 * set by setProject or reloadDesign; with no project, every command is ignored. Deleting data
 * files also releases their loaded data and fires a design change event.
 */
package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Data file editor table
 * 
 *
 */
public class DataFileAssignmentPanel extends DefaultSingleCDockable  implements ActionListener {

	// icons
	private static final Icon linkIcon = SwingComponents.loadSizedIcon("link", 16);
	
	private AssignmentToolbar toolbar;
	private ExperimentTable fileTable;
	
	// Responsible for providing the data for the samples editor
	private ClusterFinderProject currentProject;
	/**
	 * This assay is passed to the table and the toolbar; while it is null the menu actions stay
	 * disabled, even if a project is loaded.
	 */
	private AssayMethod activeAssay;
	
	private static final Icon actionsIcon = SwingComponents.loadSizedIcon("actions", 16);
	/**
	 * Holds the command buttons that appear inside the Commands menu; it is assigned in
	 * createActions.
	 */
	private DefaultDockActionSource actionSource;

	private SimpleButtonAction enableSelectedButton;
	private SimpleButtonAction disableSelectedButton;
	private SimpleButtonAction enableAllButton;
	private SimpleButtonAction disableAllButton;
	private SimpleButtonAction invertButton;
	private SimpleButtonAction clearFilterButton;
	private SimpleButtonAction deleteButton;

	private static final Icon checkboxFullIcon = SwingComponents.loadSizedIcon("checkboxFull", 24);
	private static final Icon checkboxEmptyIcon = SwingComponents.loadSizedIcon("checkboxEmpty", 24);
	private static final Icon enableAllIcon = SwingComponents.loadSizedIcon("enableAll", 24);
	private static final Icon disableAllIcon = SwingComponents.loadSizedIcon("disableAll", 24);
	private static final Icon invertSelectionIcon = SwingComponents.loadSizedIcon("invertSelection", 24);
	private static final Icon resetFilterIcon = SwingComponents.loadSizedIcon("resetFilterClusters", 24);
	private static final Icon deleteDataFileIcon = SwingComponents.loadSizedIcon("deleteDataFile", 24);
	
	public DataFileAssignmentPanel() {
		super("Data file assignment", linkIcon, "Data file assignment", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		// add assignment toolbar panel
		toolbar = new AssignmentToolbar(this);
		add(toolbar, BorderLayout.NORTH);
		
		// add sample table
		fileTable = new ExperimentTable();
		fileTable.addTablePopupMenu(new DataFilePopupMenu(this));
		// The popup menu is attached here but set disabled.
		fileTable.setTablePopupEnabled(false);
		
		add(new JScrollPane(fileTable), BorderLayout.CENTER);

		// createActions must run before setProject, because setProject calls setEnabled on the
		// action fields that createActions assigns; in the reverse order those fields would still
		// be null.
		createActions();
		
		// Starting with no project clears the table and disables all seven menu actions.
		setProject(null, null);
	}
	
	private void createActions() {
		// create and add the actions for this dockable:
		DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

		actionSource = new DefaultDockActionSource();
		SimpleMenuAction menu = new SimpleMenuAction( actionSource );
		menu.setIcon( actionsIcon);
		menu.setText("Commands");
		source.add(menu);
		intern().setActionOffers( source );
		
		// Each button's action command is the command name, and actionPerformed compares against
		// that name to choose the handler.
		enableSelectedButton = SwingComponents.createButtonAction(ClusterFinderCommand.ENABLE_SELECTED_SAMPLES_COMMAND.getName(),
				ClusterFinderCommand.ENABLE_SELECTED_SAMPLES_COMMAND.getName(), checkboxFullIcon, this);
		actionSource.add(enableSelectedButton);
		disableSelectedButton = SwingComponents.createButtonAction(ClusterFinderCommand.DISABLE_SELECTED_SAMPLES_COMMAND.getName(),
				ClusterFinderCommand.DISABLE_SELECTED_SAMPLES_COMMAND.getName(), checkboxEmptyIcon, this);
		actionSource.add(disableSelectedButton);
		enableAllButton = SwingComponents.createButtonAction(ClusterFinderCommand.ENABLE_ALL_SAMPLES_COMMAND.getName(),
				ClusterFinderCommand.ENABLE_ALL_SAMPLES_COMMAND.getName(), enableAllIcon, this);
		actionSource.add(enableAllButton);
		disableAllButton = SwingComponents.createButtonAction(ClusterFinderCommand.DISABLE_ALL_SAMPLES_COMMAND.getName(),
				ClusterFinderCommand.DISABLE_ALL_SAMPLES_COMMAND.getName(), disableAllIcon, this);
		actionSource.add(disableAllButton);
		invertButton = SwingComponents.createButtonAction(ClusterFinderCommand.INVERT_ENABLED_SAMPLES_COMMAND.getName(),
				ClusterFinderCommand.INVERT_ENABLED_SAMPLES_COMMAND.getName(), invertSelectionIcon, this);
		actionSource.add(invertButton);
		clearFilterButton = SwingComponents.createButtonAction(ClusterFinderCommand.CLEAR_SAMPLES_FILTER_COMMAND.getName(),
				ClusterFinderCommand.CLEAR_SAMPLES_FILTER_COMMAND.getName(), resetFilterIcon, this);
		actionSource.add(clearFilterButton);
		// The separator sets the delete action apart from the enable, invert and filter commands.
		actionSource.addSeparator();
		deleteButton = SwingComponents.createButtonAction(ClusterFinderCommand.DELETE_DATA_FILES_COMMAND.getName(),
				ClusterFinderCommand.DELETE_DATA_FILES_COMMAND.getName(), deleteDataFileIcon, this);
		actionSource.add(deleteButton);

	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Without a project every command is dropped, including any that come from the toolbar or
		// the popup menu.
		if (currentProject == null) return;
		
		String command = e.getActionCommand();
		// The checks are separate if statements rather than else-if, so every comparison runs, and
		// each handler fires only for the command name it matches.
		if (command.equals(ClusterFinderCommand.DELETE_DATA_FILES_COMMAND.getName())) {
			removeSelectedDataFiles();
		}
		if (command.equals(ClusterFinderCommand.ENABLE_SELECTED_SAMPLES_COMMAND.getName())) {
			setSamplesEnabled(true, true);
		}
		if (command.equals(ClusterFinderCommand.DISABLE_SELECTED_SAMPLES_COMMAND.getName())) {
			setSamplesEnabled(false, true);
		}
		if (command.equals(ClusterFinderCommand.ENABLE_ALL_SAMPLES_COMMAND.getName())) {
			setSamplesEnabled(true, false);
		}
		if (command.equals(ClusterFinderCommand.DISABLE_ALL_SAMPLES_COMMAND.getName())) {
			setSamplesEnabled(false, false);
		}
		if (command.equals(ClusterFinderCommand.INVERT_ENABLED_SAMPLES_COMMAND.getName())) {
			invertEnabledSamples();
		}
		if (command.equals(ClusterFinderCommand.CLEAR_SAMPLES_FILTER_COMMAND.getName())) {
			clearFilter();
		}
		
		// The batch and reassign commands are not among the menu actions built in createActions,
		// so they reach this method from other components built with this panel.
		if (command.equals(ClusterFinderCommand.ASSIGN_BATCH_FOR_SELECTED_DATA_FILES_COMMAND.getName())) {
			openBatchAssignDialog();
		}
		
		if (command.equals(ClusterFinderCommand.REASSIGN_SAMPLE_FOR_SELECTED_DATA_FILES_COMMAND.getName())) {
			openReassignDialog();
		}
	
	}
	
	/**
	 * Open the dialog for assigning a new sample to the selected data files
	 */
	private void openReassignDialog() {
		// Passing true asks the table for the selected data files only; if none are selected, no
		// dialog opens.
		Collection<DataFile> selectedDataFiles = this.fileTable.getDataFiles(true);
		if (selectedDataFiles.isEmpty()) return;
		
		// create the reassign dialog for the selected values
		ReassignSampleDialog reassignDialog = new ReassignSampleDialog(selectedDataFiles);
		// open the dialog
		reassignDialog.setLocationRelativeTo(getContentPane());
		reassignDialog.setVisible(true);
	}
	
	/**
	 * Open the dialog for assigning a batch to the selected data files
	 */
	private void openBatchAssignDialog() {
		Collection<DataFile> selectedDataFiles = this.fileTable.getDataFiles(true);
		if (selectedDataFiles.isEmpty()) return;
		
		// create the batch assign dialog for the selected values
		BatchAssignDialog batchAssignDialog = new BatchAssignDialog(selectedDataFiles);
		// open the dialog
		batchAssignDialog.setLocationRelativeTo(getContentPane());
		batchAssignDialog.setVisible(true);
	}
	
	/**
	 * Reload the current ExperimentDesign from the project
	 */
	public void reloadDesign() {
		// Unlike setProject, this method fetches the project from ClusterFinderCore itself and
		// leaves the toolbar and the actions' enabled states unchanged.
		this.currentProject = ClusterFinderCore.getCurrentProject();
		// The assay is reset first so that one from a previous project is not kept when no project
		// is loaded.
		this.activeAssay = null;
		
		if (currentProject != null) {
			this.activeAssay = currentProject.getActiveAssay();
			this.fileTable.setProject(currentProject, activeAssay);
		}
		else { 
			clear();
		}
	}


	public void refresh() {
		// Refreshes the table from the project it already holds; the fields here are not reread.
		fileTable.refreshProject();
		
	}
	
	public void setProject(ClusterFinderProject project, AssayMethod assay) {
		this.currentProject = project;
		this.activeAssay = assay;
		
		if (this.currentProject != null) {
			this.fileTable.setProject(currentProject, activeAssay);
		}
		else { 
			clear();
		}
		
		
		// The toolbar is updated in both cases, including with a null project.
		this.toolbar.setProject(currentProject, activeAssay);
		
		
		// The seven actions are enabled together only when both a project and an active assay are
		// set; a project without an assay disables them just as no project does.
		if (currentProject == null) {
			enableSelectedButton.setEnabled(false);
			disableSelectedButton.setEnabled(false);
			enableAllButton.setEnabled(false);
			disableAllButton.setEnabled(false);
			invertButton.setEnabled(false);
			clearFilterButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
		else if (activeAssay != null) {
			enableSelectedButton.setEnabled(true);
			disableSelectedButton.setEnabled(true);
			enableAllButton.setEnabled(true);
			disableAllButton.setEnabled(true);
			invertButton.setEnabled(true);
			clearFilterButton.setEnabled(true);
			deleteButton.setEnabled(true);
		}
		else{
			enableSelectedButton.setEnabled(false);
			disableSelectedButton.setEnabled(false);
			enableAllButton.setEnabled(false);
			disableAllButton.setEnabled(false);
			invertButton.setEnabled(false);
			clearFilterButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
	}
	
	public void clear() {
		// Empties the table only; the project and assay fields keep their values.
		fileTable.clearTable();
	}

	private void removeSelectedDataFiles() {
		// With nothing selected there is no confirmation dialog and nothing changes.
		if (fileTable.getSelectedRowCount() <= 0)
			return;

		if (MessageDialogs.showConfirmDialog("Remove selected data file(s) from the project?\n(NO UNDO!)") == JOptionPane.YES_OPTION) {

			// find all selected datafiles
			Collection<DataFile> removedDataFiles = new HashSet<DataFile>();
			// The file object is read from the column named Data file, so this name must match the
			// table's column header.
			int fileColumn = fileTable.getColumnIndex("Data file");
			for (int row : this.fileTable.getSelectedRows()) {
				DataFile selectedFile = (DataFile) fileTable.getValueAt(row, fileColumn);
				removedDataFiles.add(selectedFile);
			}
			// remove all selected data files
			currentProject.removeDataFiles(removedDataFiles);
			removedDataFiles.stream().forEach(f -> ClusterFinderCore.removeLcmsData(f));

			// now fire the event on the properties
			currentProject.getExperimentDesign().setSuppressEvents(false);
			currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
		}
	}
	
	private void clearFilter() {
		this.fileTable.resetFilter();

	}

	private void invertEnabledSamples() {
		// Passing false takes every data file in the table, not only the selection. An enabled
		// file becomes disabled, and a disabled one becomes enabled.
		for (DataFile dataFile : this.fileTable.getDataFiles(false)) {
			dataFile.setEnabled(!dataFile.isEnabled());
		}
		// Setting the project again rebuilds the table so that it shows the flipped states.
		this.fileTable.setProject(currentProject, activeAssay);

	}

	private void setSamplesEnabled(boolean enable, boolean selected) {
		// With selected set to true the change applies to the selected rows only, and with false
		// to all rows. For example, the disable-all command arrives here as (false, false).
		this.fileTable.setFilesEnabled(enable, selected);
	}
}
