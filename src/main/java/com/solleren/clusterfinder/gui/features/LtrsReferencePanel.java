/*
 * Lets the user manage LTRS reference features in a dockable panel. Toolbar commands reach
 * actionPerformed, which sends them to the load, add, edit, save and delete handlers, and
 * selecting a table row fills the structure view, the pattern table and the spectrum plot. Loading
 * runs as a background LoadLibraryTask, and its FINISHED event fills the shared features list and
 * sets libraryLoaded. Adds and deletes change that list along with the LtrsReferenceLibrary call.
 * Each table refresh first detaches this panel's selection listener so that rebuilding the rows
 * does not redraw the details.
 */
package com.solleren.clusterfinder.gui.features;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.LtrsReferenceLibrary;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.mslib.adduct.AdductDockable;
import com.solleren.clusterfinder.gui.msTable.SpectrumPanel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.identification.LoadLibraryTask;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;

public class LtrsReferencePanel extends DockablePanel {

	/**
	 * A 16-pixel icon shared by all instances and passed to the dock constructor.
	 */
	private static final Icon ltrsIcon = SwingComponents.loadSizedIcon("ltrsLibrary", 16);
	/**
	 * Holds the dock arrangement; it is read at construction if it exists, otherwise written, and
	 * getProjectFile returns it.
	 */
	private final File layoutFile;
	private LtrsToolBar topToolBar;
	private FeatureTablePanel featureTable;
	private StructureView molStructurePanel;
	/**
	 * The most recently opened add or edit dialog; saveFeature reads its compound and adduct
	 * selections and disposes it, so a dialog must have been opened first.
	 */
	private FeatureEditDialog editDialog;
	private AdductDockable patternTable;
	private SpectrumPanel msPlot;
	/**
	 * In-memory copy of the table rows; the duplicate checks in saveFeature and addFeature search
	 * this list, so it must stay in step with the table.
	 */
	private List<LibraryMsFeature> features;
	/**
	 * False from the start of loadFeatures until onLoadFinished runs; openNewFeatureDialog checks
	 * it.
	 */
	private boolean libraryLoaded;
	private final Path basePath;

	public LtrsReferencePanel (final Path basePath) {
		
		super(CFPanels.LTRS_REFERENCE_MANAGEMENT.name(), 
				CFPanels.LTRS_REFERENCE_MANAGEMENT.getName(), 
				ltrsIcon);
		
		this.basePath = basePath;
		layoutFile = basePath.resolve("LTRESReferenceManagerPanel.layout").toFile();		
		
		// toolbar
		topToolBar = new LtrsToolBar(this);
		add(topToolBar, BorderLayout.NORTH);
		
		// MAIN
		// table
		featureTable = new FeatureTablePanel("LTRS reference features", this);
		// The panel listens to row selection itself; valueChanged turns each selection into a
		// details update.
		featureTable.getTable().getSelectionModel().addListSelectionListener(this);

		// structure
		molStructurePanel = new StructureView();
		
		patternTable = new AdductDockable("IROA pattern table");
		
		// msPlot
		msPlot = new SpectrumPanel("IROA pattern plot");
		
		//FINAL
		// add components to the workspace
		grid.add(0, 0, 75, 40, 
				featureTable,  
				molStructurePanel,
				patternTable,  
				msPlot);
		control.getContentArea().deploy(grid);
		// Runs after the grid is deployed, so a saved layout can rearrange the docks that now
		// exist.
		setTemplateFile(layoutFile);
		
		features = new ArrayList<>();
		
		createDockActions();		
		populatePanelsMenu();		
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		
		String command = e.getActionCommand();
		
		// These strings are the same ClusterFinderCommand names that LtrsToolBar sets as its
		// buttons' action commands.
		if (command.equals(ClusterFinderCommand.LOAD_LTRS_REFERENCE_FEATURES_COMMAND.getName()))
			loadFeatures();
		if (command.equals(ClusterFinderCommand.ADD_LTRS_REFERENCE_FEATURE_COMMAND.getName()))
			openNewFeatureDialog();
		if (command.equals(ClusterFinderCommand.EDIT_LTRS_REFERENCE_FEATURE_COMMAND.getName()))
			openEditDialog();
		if (command.equals(ClusterFinderCommand.SAVE_LTRS_REFERENCE_FEATURE_COMMAND.getName()))
			saveFeature();
		if (command.equals(ClusterFinderCommand.DELETE_LTRS_REFERENCE_FEATURE_COMMAND.getName()))
			deleteFeature();
	}
	
	private void loadFeatures() {

		// Clearing before the task starts matters because onLoadFinished appends with addAll;
		// without it a reload would duplicate every row.
		features.clear();
		libraryLoaded = false;
		featureTable.clearTable();
		
		LoadLibraryTask loadTask = new LoadLibraryTask();
		loadTask.addTaskListener(this);
		// The task runs under the task controller, and its completion arrives later in
		// statusChanged.
		MainWindow.getTaskController().addTask(loadTask);
	}
	

	private void deleteFeature() {

		if(features.isEmpty())
			return;

		LibraryMsFeature toDelete = featureTable.getSelectedFeature();
		if(toDelete == null)
			return;

		// The delete goes ahead only after a Yes answer; any other answer leaves the library and
		// table unchanged.
		int answer = MessageDialogs.showYesNoDialog(
				"Do you want to delete LTRS reference feature\n\"" +
						toDelete.getName() + "\"?" + 
						"\nThis will also delete all the associated data" +
						"\n(library features and search results)", 
				getContentPane());

		if(answer == JOptionPane.YES_OPTION){

			try {
				// The database row is found by the primary identity's LTRS reference id; an
				// exception is only printed.
				LtrsReferenceLibrary.deleteReferenceFeature(toDelete.getPrimaryIdentity().getLtrsReferenceId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			features.remove(toDelete);			
			// Detaching the listener keeps the table rebuild from firing valueChanged for the
			// transient selection changes.
			featureTable.getTable().getSelectionModel().removeListSelectionListener(this);
			featureTable.setFeatures(features);
			featureTable.getTable().getSelectionModel().addListSelectionListener(this);
		}
	}
	
	private void saveFeature() {
		
		CompoundIdentity cid = editDialog.getCid();
		ChemicalModification cm = editDialog.getSelectedModification();
		
		if(cid == null || cm == null) {
			MessageDialogs.showErrorMessage("Both compound and adduct must be specified", editDialog);
			return;
		}
		// A feature is a duplicate when both its compound identity and its primary adduct are
		// equal; for example, with compound X plus adduct A already listed, X plus A is refused
		// while X plus B goes on to creation.
		LibraryMsFeature existing = 
				features.stream().
				filter(f -> f.getPrimaryIdentity().getCompoundIdentity().equals(cid)).
				filter(f -> f.getPrimaryAdduct().equals(cm)).
				findFirst().orElse(null);
		
		if(existing != null) {
			MessageDialogs.showErrorMessage("The entry for compound \"" + cid.getName() + 
					"\" with addudct " + cm.getName() + "\nalready exists ("
					+ existing.getPrimaryIdentity().getLtrsReferenceId() + ")", editDialog);
			return;
		}
		LibraryMsFeature newFeature = null;
		try {
			// If creation throws, newFeature stays null and the list and table are left unchanged.
			newFeature = LtrsReferenceLibrary.createReferenceFeature(cid, cm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(newFeature != null) {

			featureTable.getTable().getSelectionModel().removeListSelectionListener(this);
			features.add(newFeature);
			featureTable.setFeatures(features);
			featureTable.getTable().getSelectionModel().addListSelectionListener(this);
			// Selecting after the listener is reattached makes valueChanged show the new feature's
			// details.
			featureTable.selectFeature(newFeature);
		}
		// The dialog closes whether or not creation succeeded; only missing input or a duplicate
		// keeps it open.
		editDialog.dispose();
	}
	
	/**
	 * Same checks and insertion as saveFeature, but it takes the compound and adduct as arguments
	 * and does not close a dialog.
	 */
	public void addFeature(final CompoundIdentity cid, final ChemicalModification cm) {
		
		if(cid == null || cm == null) {
			MessageDialogs.showErrorMessage("Both compound and adduct must be specified", editDialog);
			return;
		}
		LibraryMsFeature existing = 
				features.stream().
				filter(f -> f.getPrimaryIdentity().getCompoundIdentity().equals(cid)).
				filter(f -> f.getPrimaryAdduct().equals(cm)).
				findFirst().orElse(null);
		
		if(existing != null) {
			MessageDialogs.showErrorMessage("The entry for compound \"" + cid.getName() + 
					"\" with addudct " + cm.getName() + "\nalready exists ("
					+ existing.getPrimaryIdentity().getLtrsReferenceId() + ")", editDialog);
			return;
		}
		LibraryMsFeature newFeature = null;
		try {
			newFeature = LtrsReferenceLibrary.createReferenceFeature(cid, cm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(newFeature != null) {

			featureTable.getTable().getSelectionModel().removeListSelectionListener(this);
			features.add(newFeature);
			featureTable.setFeatures(features);
			featureTable.getTable().getSelectionModel().addListSelectionListener(this);
			featureTable.selectFeature(newFeature);
		}
	}
		
	private void openEditDialog() {
		
		if(features.isEmpty())
			return;

		LibraryMsFeature toEdit = featureTable.getSelectedFeature();
		if(toEdit == null)
			return;
		
		// The selected feature is passed so the dialog opens on that entry.
		editDialog = new FeatureEditDialog(toEdit, this, basePath);
		editDialog.setLocationRelativeTo(getContentPane());
		editDialog.setVisible(true);
	}
		
	private void openNewFeatureDialog() {
		
		// Adding is refused until the library load has finished, so the library must be
		// loaded first; an empty library still allows adding.
		if(!libraryLoaded)
			return;

		// A null feature opens the dialog for a new entry.
		editDialog = new FeatureEditDialog(null, this, basePath);
		editDialog.setLocationRelativeTo(getContentPane());
		editDialog.setVisible(true);
	}

	@Override
	public void statusChanged(final TaskStatusEvent e) {

		// Only FINISHED is handled; removing the listener stops further events from that task
		// reaching this panel.
		if (e.getStatus() == TaskState.FINISHED) {
			
			((BaseTask) e.getTask()).removeTaskListener(this);
				
				// An exact class match, so a subclass of LoadLibraryTask would not be handled
				// here.
				if (e.getTask().getClass().equals(LoadLibraryTask.class))
					onLoadFinished((LoadLibraryTask) e.getTask());
			}		
	}

	private void onLoadFinished(final LoadLibraryTask task) {	

		featureTable.getTable().getSelectionModel().removeListSelectionListener(this);
		features.addAll(task.getReferenceFeatures());
		libraryLoaded = true;
		featureTable.setFeatures(features);
		featureTable.getTable().getSelectionModel().addListSelectionListener(this);
	
	}

	@Override
	public void itemStateChanged(final ItemEvent arg0) {
		
	}

	@Override
	public void valueChanged(final ListSelectionEvent e) {
		
		// A null selection, such as after the table is cleared, empties all three detail views.
		LibraryMsFeature feature = featureTable.getSelectedFeature();
		if(feature != null)
			showFeatureDetails(feature);
		else
			clearDetails();		
	}
	
	private void clearDetails() {
		
		molStructurePanel.clearStructure();
		msPlot.clearAll();
		patternTable.clearTable();
	}
	
	private void showFeatureDetails(LibraryMsFeature feature) {
		
		// The structure is drawn from the SMILES of the feature's primary compound identity.
		molStructurePanel.depictSmiles(feature.getPrimaryIdentity().
				getCompoundIdentity().getSmiles());

		msPlot.showLibraryFeature(feature, true);
		patternTable.setLibraryFeature(feature);
	}

	@Override
	public void setTemplateFile(File file) {
		
		// restore the saved layout, or save the current one if none exists yet
		if (layoutFile.exists()) {
			try {
				control.readXML(file);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else
			try {
				control.writeXML(file);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
	}
	/**
	 * Writes the current dock layout to the given file.
	 */
	@Override
	public void setProjectFile(File file) {
		
		try {
			control.writeXML(file);
		} catch (IOException ex) {
			ex.printStackTrace();
		}		
	}
	/**
	 * Always the panel's own layout file, whatever file was last passed to setProjectFile.
	 */
	@Override
	public File getProjectFile() {
		
		return layoutFile;
	}
	/**
	 * This panel does not react to experiment-design changes, selection clearing or project
	 * updates; these overrides do nothing.
	 */
	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent event) {
		
		
	}
	@Override
	public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {
		
		
	}
	@Override
	public void clearSelection() {
		
		
	}
	@Override
	public void updateForProject(ClusterFinderProject selectedProject, AssayMethod method) {
		
		
	}
}
