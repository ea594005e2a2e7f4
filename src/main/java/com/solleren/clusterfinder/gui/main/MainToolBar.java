package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Dimension;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Main window toolbar: the project buttons and the assay selector. Buttons send their command
 * names to the main window; choosing another assay reaches the main window's itemStateChanged.
 */
public class MainToolBar extends ProjectToolBar {

	private static final long serialVersionUID = 6716358427130596414L;

	private static final Icon newProjectIcon = SwingComponents.loadSizedIcon("newProject", 24);
	private static final Icon openProjectIcon = SwingComponents.loadSizedIcon("openAsMultipart", 24);
	private static final Icon saveIcon = SwingComponents.loadSizedIcon("save", 24);
	private static final Icon goToFolderIcon = SwingComponents.loadSizedIcon("goToFolder", 24);
	private static final Icon closeIcon = SwingComponents.loadSizedIcon("close", 24);

	private final MainWindow mainWindow;
	private final JButton saveProjectButton;
	private final JButton goToFolderButton;
	private final JButton closeProjectButton;
	private final JComboBox<AssayMethod> assaySelector;

	public MainToolBar(MainWindow mainWindow) {
		super(mainWindow);
		this.mainWindow = mainWindow;

		createButton(ClusterFinderCommand.NEW_PROJECT_COMMAND, newProjectIcon);
		createButton(ClusterFinderCommand.OPEN_PROJECT_WITH_SELECTED_RESULTS_DIALOG_COMMAND, openProjectIcon);
		saveProjectButton = createButton(ClusterFinderCommand.SAVE_PROJECT_COMMAND, saveIcon);
		goToFolderButton = createButton(ClusterFinderCommand.GO_TO_PROJECT_FOLDER_COMMAND, goToFolderIcon);
		closeProjectButton = createButton(ClusterFinderCommand.CLOSE_PROJECT_COMMAND, closeIcon);

		addSeparator(buttonSize);
		add(new JLabel("Assay: "));
		assaySelector = new JComboBox<>();
		// The maximum keeps the toolbar from stretching the selector over the spare width.
		assaySelector.setMaximumSize(new Dimension(300, 30));
		assaySelector.setPreferredSize(new Dimension(250, 30));
		// The main window hears assay changes; updateProject takes it off while refilling the
		// selector.
		assaySelector.addItemListener(mainWindow);
		add(assaySelector);
		// Glue takes the spare width, so the controls stay at the left.
		add(Box.createHorizontalGlue());
	}

	private JButton createButton(ClusterFinderCommand command, Icon icon) {
		JButton button = SwingComponents.createSizedButton(this, null, icon, commandListener, command.getName(),
				command.getName(), buttonSize);
		// The maximum keeps the toolbar from stretching the button past its set size.
		button.setMaximumSize(buttonSize);
		return button;
	}

	/** Returns the toolbar to its no-project state. */
	public void refresh() {
		// Same as a call with no project and no assay: empty selector, project buttons off.
		updateProject(null, null);
	}

	@Override
	public void refresh(ClusterFinderProject activeProject, AssayMethod activePanelMethod) {
		updateProject(activeProject, activePanelMethod);
	}

	/**
	 * Lists the project's assays by name with the active one selected, and enables the project
	 * buttons only while a project is open. The selector is filled without notifying the main
	 * window, so only a choice made by the user switches the assay.
	 */
	public void updateProject(ClusterFinderProject project, AssayMethod activeAssay) {
		// setModel and setSelectedItem fire item events; with the listener off they do not switch
		// the assay. Every path must reach the re-add at the end.
		assaySelector.removeItemListener(mainWindow);

		DefaultComboBoxModel<AssayMethod> model = new DefaultComboBoxModel<>();
		if (project != null) {
			// Sorted by method name, with null names last instead of throwing.
			project.getAssays().stream()
					.sorted(Comparator.comparing(AssayMethod::getMethodName, Comparator.nullsLast(Comparator.naturalOrder())))
					.forEach(model::addElement);
		}
		assaySelector.setModel(model);
		assaySelector.setSelectedItem(project != null ? activeAssay : null);
		// With a single assay there is nothing to switch to, so the selector needs at least two.
		assaySelector.setEnabled(project != null && model.getSize() > 1);

		saveProjectButton.setEnabled(project != null);
		goToFolderButton.setEnabled(project != null);
		closeProjectButton.setEnabled(project != null);

		assaySelector.addItemListener(mainWindow);
	}
}
