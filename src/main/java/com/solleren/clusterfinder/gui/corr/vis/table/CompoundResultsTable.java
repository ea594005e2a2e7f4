/*
 * Builds a modal dialog that docks a compound table beside a structure view so the user can pick
 * one compound and assign it. Table selection drives the structure view. The assign button
 * forwards its event to the caller's listener, which reads the choice through
 * getSelectedCompoundIdentity while the dialog is still open. The dock layout is read from a
 * layout file during construction and written back in dispose. The close button, Escape and the
 * window's close box all end in dispose, so each of them saves the layout.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.gui.dbsearch.DatabaseSearchResultsDockable;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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

/**
 * Dialog listing the compounds found in the database for the neutral mass of a selected feature
 * pair, with the structure of the selected compound. The assign button (or a double click on a
 * compound) sends ASSIGN_BIN_PAIR_IDENTITIES to the listener, which reads the chosen compound
 * with getSelectedCompoundIdentity. The dock layout is kept in the given directory.
 */
public class CompoundResultsTable extends JDialog implements ProjectFileHandler {

	private static final long serialVersionUID = -8391826611403856122L;
	private static final Icon dbLookupIcon = SwingComponents.loadSizedIcon("searchDatabase", 32);

	private final File layoutConfigFile;
	private CControl control;
	private DatabaseSearchResultsDockable compoundTable;
	private StructureView structurePanel;

	public CompoundResultsTable(ActionListener listener, Collection<CompoundIdentity> compounds, Path dir) {
		super();
		// The file name is fixed, so every dialog opened with the same directory reads and writes
		// one shared layout.
		layoutConfigFile = dir.resolve("CompoundResultsTable.layout").toFile();

		setTitle("Compounds matching the neutral mass");
		setIconImage(((ImageIcon) dbLookupIcon).getImage());
		setPreferredSize(new Dimension(900, 500));
		// Application modal: the call that shows the dialog blocks until it is disposed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);
		getContentPane().add(control.getContentArea(), BorderLayout.CENTER);

		compoundTable = new DatabaseSearchResultsDockable();
		compoundTable.setCompounds(compounds);
		structurePanel = new StructureView("Compound structure");
		// Intermediate events are skipped, so the structure is drawn once per finished selection
		// change rather than for each step of a drag.
		compoundTable.getTable().getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting())
				return;
			CompoundIdentity selected = getSelectedCompoundIdentity();
			// Null when the selection is cleared, for example after the rows are replaced.
			if (selected == null)
				structurePanel.clearStructure();
			else
				structurePanel.showStructure(selected.getSmiles(), selected.getName());
		});

		CGrid grid = new CGrid(control);
		// The table takes 70% of the width and the structure 30%, both at full height; this is the
		// default layout written on first use.
		grid.add(0, 0, 70, 100, compoundTable);
		grid.add(70, 0, 30, 100, structurePanel);
		control.getContentArea().deploy(grid);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton closeButton = new JButton("Close");
		buttonPanel.add(closeButton);
		// The label and the action command share the command name, so the listener can match
		// getActionCommand against it.
		JButton assignButton = new JButton(ClusterFinderCommand.ASSIGN_BIN_PAIR_IDENTITIES.getName());
		SwingComponents.applyFontAndColor(assignButton, null, Font.BOLD);
		assignButton.setActionCommand(ClusterFinderCommand.ASSIGN_BIN_PAIR_IDENTITIES.getName());
		assignButton.addActionListener(listener);
		buttonPanel.add(assignButton);

		// The table's own assign command (double click, popup) assigns the pair as well.
		compoundTable.getTable().setActionListener(e -> assignButton.doClick());

		ActionListener closeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		closeButton.addActionListener(closeListener);
		// Registered WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog whichever component has
		// focus.
		JRootPane rootPane = SwingUtilities.getRootPane(assignButton);
		rootPane.registerKeyboardAction(closeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		setTemplateFile(layoutConfigFile);
		pack();
	}

	/**
	 * The selected compound, null when none is selected.
	 */
	public CompoundIdentity getSelectedCompoundIdentity() {
		return compoundTable.getSelectedCompound();
	}

	/**
	 * The layout is saved whenever the dialog is closed.
	 */
	@Override
	public void dispose() {
		// The layout is written before super.dispose, while the dock control still holds the
		// current arrangement.
		setProjectFile(layoutConfigFile);
		super.dispose();
	}

	@Override
	public void setTemplateFile(File file) {
		// A failed read is only printed, and the default grid stays in place.
		if (layoutConfigFile.exists()) {
			try {
				control.readXML(file);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// With no saved layout, the default grid is written so the next dialog has one to
			// read.
			setProjectFile(file);
		}
	}

	@Override
	public void setProjectFile(File file) {
		try {
			// Write errors are only printed; the dialog still closes.
			control.writeXML(file);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutConfigFile;
	}
}
