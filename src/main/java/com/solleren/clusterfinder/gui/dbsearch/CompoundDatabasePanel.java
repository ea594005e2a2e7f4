/*
 * Shows a docked search tab: a criteria panel, a result table, a structure view and a property
 * table, laid out on the grid and control that DockablePanel provides. Each search request, from
 * the search button through actionPerformed or from searchByAccession, searchByMass or
 * searchByFormula, goes through runSearch. runSearch checks the criteria, clears the views and
 * queues a CompoundSearchTask on the main task manager with this panel as listener. statusChanged
 * puts the finished task's results into the table on the event thread, and valueChanged fills the
 * structure and property views for the selected row. The dock layout is kept in a file in the
 * configuration directory.
 */
package com.solleren.clusterfinder.gui.dbsearch;

import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.synonyms.CompoundPropertyTable;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.pubchem.search.CompoundSearchTask;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.Range;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Tab of the library panel for looking compounds up in the local compound database: the search
 * criteria, the results, the structure and the properties of the selected compound. The library
 * panel also starts searches here for the accession, mass or formula of a library entry.
 */
public class CompoundDatabasePanel extends DockablePanel {

	private static final Icon DATABASE_ICON = SwingComponents.loadSizedIcon("dbLookup", 16);

	private final File layoutFile;
	private CompoundSearchPanel searchPanel;
	private DatabaseSearchResultsDockable resultsPanel;
	private StructureView molStructurePanel;
	private CompoundPropertyTable propertyTable;
	/**
	 * The most recently started search; statusChanged compares incoming tasks against it.
	 */
	private CompoundSearchTask runningSearch;

	public CompoundDatabasePanel(Path configDir) {
		super("COMPOUND_DATABASE", DATABASE_ICON, "Compound database", DefaultCDockable.Permissions.MIN_MAX_STACK);

		layoutFile = configDir.resolve("CompoundDatabasePanel.layout").toFile();

		searchPanel = new CompoundSearchPanel(this);
		resultsPanel = new DatabaseSearchResultsDockable();
		// Result selection goes to valueChanged below.
		resultsPanel.getTable().getSelectionModel().addListSelectionListener(this);
		molStructurePanel = new StructureView();
		propertyTable = new CompoundPropertyTable();

		// The search panel takes the left quarter and the results the middle half. Structure and
		// properties share the right quarter, each at half height.
		grid.add(0, 0, 25, 100, searchPanel);
		grid.add(25, 0, 50, 100, resultsPanel);
		grid.add(75, 0, 25, 50, molStructurePanel);
		grid.add(75, 50, 25, 50, propertyTable);
		control.getContentArea().deploy(grid);
		// Applied after deploy, so a saved layout rearranges the dockables already on the grid.
		setTemplateFile(layoutFile);

		createDockActions();
		populatePanelsMenu();
	}

	public void searchByAccession(String accession) {
		// setId clears the other criteria first, so the search runs on the accession alone; the
		// mass and formula variants behave the same way.
		searchPanel.setId(accession);
		runSearch();
	}

	public void searchByMass(double neutralMass) {
		searchPanel.setMass(neutralMass);
		runSearch();
	}

	public void searchByFormula(String formula) {
		searchPanel.setFormula(formula);
		runSearch();
	}

	/**
	 * Starts a database search with the criteria of the search panel; at least one criterion is
	 * needed, and a formula must parse. The results arrive through statusChanged.
	 */
	private void runSearch() {
		// The getters return trimmed text, and an empty string means the criterion is unused.
		String name = searchPanel.getCompoundName();
		String formula = searchPanel.getFormula();
		String id = searchPanel.getId();
		String inchiKey = searchPanel.getInChi();
		// Null when the mass field is empty or does not parse.
		Range massRange = searchPanel.getMassRange();

		if (name.isEmpty() && formula.isEmpty() && id.isEmpty() && inchiKey.isEmpty() && massRange == null) {
			MessageDialogs.showError("No search parameters specified!", getContentPane());
			return;
		}
		if (!formula.isEmpty()) {
			try {
				// The formula is parsed only to check it and the result is discarded; any
				// exception from the parser counts as invalid.
				MolecularFormulaManipulator.getMolecularFormula(formula, DefaultChemObjectBuilder.getInstance());
			} catch (Exception e) {
				MessageDialogs.showError("Formula not valid!", getContentPane());
				return;
			}
		}
		// Old results are cleared before the new task is queued, so they never show next to the
		// new criteria.
		clear();

		runningSearch = new CompoundSearchTask(name, formula, id, inchiKey, massRange,
				searchPanel.isExactNameMatch(), searchPanel.isSynonymSearch(), 0);
		// The listener is attached before the task is handed to the task manager, so it is already
		// in place when the task runs.
		runningSearch.addListener(this);
		MainWindow.getTaskManager().addTask(runningSearch);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Every other action command is ignored.
		if (e.getActionCommand().equals(ClusterFinderCommand.SEARCH_DATABASE_COMMAND.getName()))
			runSearch();
	}

	@Override
	public void statusChanged(TaskStatusEvent event) {
		// Only final states matter; a task that ends in ERROR is unregistered and shows nothing,
		// so the table stays empty after clear.
		if (event.getState() != TaskState.FINISHED && event.getState() != TaskState.ERROR)
			return;

		((BaseTask) event.getTask()).removeListener(this);
		// Only the latest search is shown, so an earlier one that finishes late is dropped.
		if (event.getState() == TaskState.FINISHED && event.getTask() == runningSearch) {
			// Copied to a local so the queued lambda uses this task even if runningSearch is
			// replaced before it runs.
			CompoundSearchTask task = runningSearch;
			// invokeLater puts the table update on the Swing event thread.
			SwingUtilities.invokeLater(() -> resultsPanel.setCompounds(task.getResults()));
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate selection events are skipped; only the settled selection updates the views.
		if (e.getValueIsAdjusting())
			return;

		CompoundIdentity compound = resultsPanel.getSelectedCompound();
		if (compound == null) {
			molStructurePanel.clearStructure();
			propertyTable.clearTable();
			return;
		}
		// The structure is drawn from the compound's SMILES string.
		molStructurePanel.depictSmiles(compound.getSmiles());
		propertyTable.showCompound(compound);
	}

	@Override
	public void clear() {
		resultsPanel.clearTable();
		molStructurePanel.clearStructure();
		propertyTable.clearTable();
	}

	/**
	 * Toolbar item events and experiment design events have no effect on this tab.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent event) {
	}

	@Override
	public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {
	}

	/**
	 * The compound database does not depend on the open project.
	 */
	@Override
	public void onProjectChanged(ClusterFinderProject project, AssayMethod assay) {
	}

	@Override
	public void setTemplateFile(File templateFile) {
		// The saved layout is restored when there is one; the first run writes the default
		// layout so later runs can read it.
		if (layoutFile.exists()) {
			try {
				// A failed read is only printed, and the default grid stays in place.
				control.readXML(templateFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				control.writeXML(templateFile);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void setProjectFile(File projectFile) {
		try {
			// Write errors are only printed.
			control.writeXML(projectFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}
}
