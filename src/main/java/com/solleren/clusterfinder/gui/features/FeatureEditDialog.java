/*
 * Modal dialog for choosing a compound identity for an LTRS library feature by searching a
 * compound database. A docking control holds four panels: feature data, search parameters, search
 * results and a structure view. The search flow is: runSearch checks the inputs and queues a
 * CompoundSearchTask, then statusChanged receives the finished task and fills the results table.
 * Selecting a result draws its structure and loads it into the data panel, where the user picks a
 * modification. Saving is left to the caller's listener, which can read getCid and
 * getSelectedModification. The dock layout is read from, or written to, a layout file in the
 * config directory.
 */
package com.solleren.clusterfinder.gui.features;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;

import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dbsearch.CompoundSearchPanel;
import com.solleren.clusterfinder.gui.dbsearch.DatabaseSearchResultsDockable;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.pubchem.search.CompoundSearchTask;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class FeatureEditDialog extends JDialog implements TaskListener, ProjectFileHandler, ActionListener, ListSelectionListener {

	private static final long serialVersionUID = 5923731189573423805L;

	private static final Icon dialogIcon = SwingComponents.loadSizedIcon("ltrsLibrary", 32);

	/**
	 * Feature being edited; null means a new feature is being added, as updateTitle shows.
	 */
	private LibraryMsFeature feature;
	/**
	 * Holds the dock layout for this dialog, kept as a file in the given config directory.
	 */
	private final File layoutConfigFile;

	private StructureView molStructurePanel;

	private DatabaseSearchResultsDockable compoundTable;

	private CompoundSearchPanel compoundDatabaseSearchPanel;

	private LtrsFeatureDataDockable ltrsFeatureDataPanel;

	private CControl control;

	private CGrid grid;

	/**
	 * Returned by getNewIdentity.
	 */
	private MsFeatureIdentity newIdentity;

	/**
	 * Create the dialog.
	 */
	public FeatureEditDialog(LibraryMsFeature feature, ActionListener listener, Path configDir) {
		layoutConfigFile = configDir.resolve("LTRSReferenceFeatureEditorDialog.layout").toFile();

		setPreferredSize(new Dimension(1200, 1000));

		setTitle("Edit compound identity");
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// The cast needs loadSizedIcon to return an ImageIcon for this icon.
		setIconImage(((ImageIcon) dialogIcon).getImage());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		this.feature = feature;

		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);

		getContentPane().add(control.getContentArea(), BorderLayout.CENTER);
		grid = new CGrid(control);

		compoundTable = new DatabaseSearchResultsDockable();
		compoundTable.getTable().addActionListener(this);
		compoundTable.getTable().getSelectionModel().addListSelectionListener(this);

		molStructurePanel = new StructureView("Compound structure");

		compoundDatabaseSearchPanel = new CompoundSearchPanel(this);

		ltrsFeatureDataPanel = new LtrsFeatureDataDockable();

		// All four dockables are added to the same grid cell at (0, 0) with size 75 by 40. This is
		// the default arrangement, used when no saved layout exists.
		grid.add(0, 0, 75, 40, ltrsFeatureDataPanel, compoundDatabaseSearchPanel, compoundTable, molStructurePanel);

		control.getContentArea().deploy(grid);

		final JPanel buttonPane = new JPanel();
		final FlowLayout flowLayout = (FlowLayout) buttonPane.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		KeyStroke ESCkey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Cancel and Escape only hide the dialog. The layout is saved in dispose, which the
		// window's close operation triggers.
		ActionListener CANCEL_ACTION_LISTENER = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(CANCEL_ACTION_LISTENER);
		buttonPane.add(cancelButton);

		JButton saveButton = new JButton(ClusterFinderCommand.SAVE_LTRS_REFERENCE_FEATURE_COMMAND.getName());
		saveButton.setActionCommand(ClusterFinderCommand.SAVE_LTRS_REFERENCE_FEATURE_COMMAND.getName());
		// Save goes to the caller's listener, not to this dialog. The action command lets that
		// listener recognise the event.
		saveButton.addActionListener(listener);
		buttonPane.add(saveButton);
		SwingUtilities.getRootPane(saveButton).registerKeyboardAction(CANCEL_ACTION_LISTENER, ESCkey,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Runs after deploy, so a saved layout read here replaces the default grid. If no file
		// exists, the default is written out instead.
		setTemplateFile(layoutConfigFile);

		updateTitle();

		pack();
	}
	
	private void updateTitle() {
		if (feature == null) {
			setTitle("Add new LTRS reference feature");
		} else {
			setTitle("Edit LTRS reference feature \"" + feature.getName() + "\"");
		}
	}

	public CompoundIdentity getCid() {
		return ltrsFeatureDataPanel.getCid();
	}

	public ChemicalModification getSelectedModification() {
		return ltrsFeatureDataPanel.getSelectedModification();
	}

	/**
	 * Receives action events from the results table and from other sources that register this
	 * dialog. Only the database-search command is handled; every other command is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (command.equals(ClusterFinderCommand.SEARCH_DATABASE_COMMAND.getName())) {
			runSearch();
		}
	}

	/**
	 * Run a compound search. Will check if search parameters are filled correctly
	 * and run search task afterwards
	 */
	public void runSearch() {
		String name = compoundDatabaseSearchPanel.getCompoundName(), formula = compoundDatabaseSearchPanel.getFormula(),
				id = compoundDatabaseSearchPanel.getId(), inChi = compoundDatabaseSearchPanel.getInChi();

		Range mzRange = compoundDatabaseSearchPanel.getMassRange();

		// At least one of the four text fields must be non-empty, or a mass range must be set.
		// With none, an error is shown and no task is queued.
		if (name.isEmpty() && formula.isEmpty() && id.isEmpty() && inChi.isEmpty() && mzRange == null) {
			MessageDialogs.showErrorMessage("No search parameters specified!", getContentPane());
		} else {

			// check molecular formula
			boolean validFormula = true;
			if (!formula.isEmpty()) {
				try {
					// The parsed formula is discarded. Parsing only checks the formula, and any
					// exception from the CDK parser counts as invalid.
					MolecularFormulaManipulator.getMolecularFormula(formula,
							DefaultChemObjectBuilder.getInstance());
				} catch (Exception e) {
					validFormula = false;
					MessageDialogs.showErrorMessage("Formula not valid!", getContentPane());
				}
			}

			if (validFormula == true) {
				// Old results and structure are cleared before the task is queued, so they are not
				// shown alongside a pending search.
				clearResults();

				CompoundSearchTask searchTask = new CompoundSearchTask(name, formula, id, inChi, mzRange,
						compoundDatabaseSearchPanel.isExactNameMatch(), compoundDatabaseSearchPanel.isSynonymSearch(), 0);
				// Registered before the task is submitted, so the FINISHED event cannot be missed.
				searchTask.addTaskListener(this);

				MainWindow.getTaskRunner().addTask(searchTask);
			}
		}
	}

	public CompoundIdentity getSelectedIdentity() {
		return compoundTable.getSelectedCompound();
	}
	
	public void setSearchMass(double exactMass) {
		compoundDatabaseSearchPanel.setMass(exactMass);
	}
	
	public void setSearchFormula(String molecularFormula) {
		compoundDatabaseSearchPanel.setFormula(molecularFormula);
	}

	/**
	 * Clear GUI results
	 */
	public void clearResults() {
		molStructurePanel.clearStructure();
		compoundTable.clearTable();
	}

	private void showIdentity(CompoundIdentity ident) {
		molStructurePanel.depictSmiles(ident.getSmiles());
		ltrsFeatureDataPanel.setCompoundIdentity(ident);
	}

	@Override
	public void statusChanged(TaskStatusEvent e) {
		// Only FINISHED events are handled. The dialog then stops listening to that task, and
		// shows results only if the task's class is exactly CompoundSearchTask.
		if (e.getState() == TaskState.FINISHED) {
			((BaseTask) e.getTask()).removeTaskListener(this);

			if (e.getTask().getClass().equals(CompoundSearchTask.class)) {
				showSearchResults((CompoundSearchTask) e.getTask());
			}
		}
	}

	private synchronized void showSearchResults(CompoundSearchTask searchTask) {
		clearResults();
		compoundTable.setCompounds(searchTask.getResults());
	}

	@Override
	public void dispose() {
		setProjectFile(layoutConfigFile);
		super.dispose();
	}

	@Override
	public void setTemplateFile(File layoutFile) {
		if (layoutConfigFile.exists()) {
			try {
				control.readXML(layoutFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				control.writeXML(layoutFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProjectFile(File layoutFile) {
		try {
			control.writeXML(layoutFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutConfigFile;
	}
	
	public MsFeatureIdentity getNewIdentity() {
		return newIdentity;
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		// The selection can become empty when the table is cleared, so null is skipped. Showing a
		// compound also resets the modification selection in the data panel.
		if (compoundTable.getSelectedCompound() != null) {
			showIdentity(compoundTable.getSelectedCompound());
		}
	}
}
