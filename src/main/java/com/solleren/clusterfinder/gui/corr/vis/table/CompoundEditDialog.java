/*
 * Shows a modal dialog in which the user picks one compound identity from a list of candidates,
 * while a structure view draws the SMILES of the row currently selected. The constructor builds a
 * docking area holding the candidate table and the structure view, restores or creates the saved
 * layout, and then fills the table from the identities it is given. Each selection change reaches
 * valueChanged, which redraws or clears the structure. The save button only forwards an
 * assign-identities command to the owner listener, which can then call getSelectedCompound. The
 * close button, Escape and the window close box all end in dispose, which writes the current
 * layout back to the layout file.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.gui.dbsearch.DatabaseSearchResultsDockable;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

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
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for editing a compound identity, listing candidate compounds and
 * showing the structure of the selected one
 * 
 */
public class CompoundEditDialog extends JDialog implements
		ProjectFileHandler, ActionListener, ListSelectionListener {

	private static final long serialVersionUID = -2295478253474873985L;
	/**
	 * Loaded once for the class; the constructor casts it to ImageIcon to get the window image, so
	 * the loader must return an ImageIcon here.
	 */
	private static final Icon DIALOG_ICON = SwingComponents.loadSizedIcon(
			"dbLookup", 32);

	/**
	 * The constructor, dispose and getProjectFile all use this same file, so the layout read at
	 * start-up is the one saved on close.
	 */
	private final File layoutConfigFile;
	
	private StructureView molStructurePanel;
	private DatabaseSearchResultsDockable compoundTable;

	private CControl control;
	private CGrid grid;
	private JButton saveButton;

	public CompoundEditDialog(ActionListener owner,
			Collection<CompoundIdentity> defaultIdentities, Path configDir) {
		this.layoutConfigFile = configDir.resolve("DbLookupDialog.layout")
				.toFile();

		this.setPreferredSize(new Dimension(640, 800));
		this.setTitle("Edit compound identity");
		// Application modal, so while the dialog is visible the rest of the application gets no
		// input until it is disposed.
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		this.setIconImage(((ImageIcon) DIALOG_ICON).getImage());
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout(0, 0));

		// The docking control is created against the main application window rather than against
		// this dialog.
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);

		getContentPane().add(control.getContentArea(), BorderLayout.CENTER);

		grid = new CGrid(control);

		compoundTable = new DatabaseSearchResultsDockable();
		compoundTable.getTable().setActionListener(this);
		compoundTable.getTable().getSelectionModel()
				.addListSelectionListener(this);
		molStructurePanel = new StructureView("Current structure");

		// Both dockables go into the same grid cell spanning the whole 0 to 100 area, so the
		// docking framework stacks them until a saved layout arranges them otherwise.
		grid.add(0, 0, 100, 100, compoundTable, molStructurePanel);

		control.getContentArea().deploy(grid);

		JPanel buttonPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) buttonPanel.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		ActionListener escapeListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		// This button shares the Escape listener, so it disposes the dialog and so also saves the
		// layout.
		JButton cancelButton = new JButton("Close window");
		cancelButton.addActionListener(escapeListener);
		buttonPanel.add(cancelButton);
		
		saveButton = new JButton("Save changes");
		// The save button neither closes the dialog nor reads the selection; it only sends this
		// command to owner.
		saveButton.setActionCommand(ClusterFinderCommand.ASSIGN_BIN_PAIR_IDENTITIES.getName());
		saveButton.addActionListener(owner);
		buttonPanel.add(saveButton);
		
		JRootPane rootPane = SwingUtilities.getRootPane(saveButton);
	    // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child component has
	    // focus.
	    rootPane.registerKeyboardAction(escapeListener,escapeStroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
	    // Pressing Enter triggers the save button.
	    rootPane.setDefaultButton(saveButton);
		
		
		// Runs after the grid is deployed, so the layout that is read or written covers both
		// dockables; on a first run, with no layout file yet, this writes the default arrangement.
		setTemplateFile(layoutConfigFile);
		// Filled after the selection listener is attached, so any selection the table makes while
		// loading also reaches valueChanged.
		compoundTable.setCompounds(defaultIdentities);
		
		// pack sizes the dialog from the 640 by 800 preferred size set at the start.
		pack();

	}

	/**
	 * Can be null when no row is selected, which is why valueChanged checks for null.
	 */
	public CompoundIdentity getSelectedCompound() {
		return compoundTable.getSelectedCompound();
	}
	
	/**
	 * Empties the table and the structure view; the dock layout is left as it is.
	 */
	public void clearAll() {
		compoundTable.clearTable();
		molStructurePanel.clearStructure();
	}

	/**
	 * Redraws from the table's current selection on every selection event, so deselecting all rows
	 * clears the structure view.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Show selected molecule in the structure view panel
		if (compoundTable.getSelectedCompound() != null) {
			molStructurePanel.depictSmiles(compoundTable.getSelectedCompound()
					.getSmiles());
		}

		else {
			molStructurePanel.clearStructure();
		}
	}

	@Override
	public void setTemplateFile(File file) {
		// The choice between reading and writing depends on whether layoutConfigFile exists, not
		// on the file argument; the constructor passes that same file, so the two agree. Any read
		// failure is printed and ignored, and the dialog keeps the grid layout.
		if (layoutConfigFile.exists()) {
			try {
				control.readXML(file);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				control.writeXML(file);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void setProjectFile(File projectFile) {
		// Saves the current docking layout to the given file; an IOException is only printed.
		try {
			control.writeXML(projectFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutConfigFile;
	}

	@Override
	public void dispose() {
		// The layout is written before super.dispose releases the window.
		setProjectFile(layoutConfigFile);
		super.dispose();
	}

	/**
	 * The constructor registers this dialog for the compound table's actions, but it takes no
	 * action on them.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}
}
