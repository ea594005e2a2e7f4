/*
 * Collects options for a semi-targeted TruQuant search in a modal dialog: a checkbox that opts in
 * to compound libraries, and a LibrariesTable loaded for the active assay's polarity. Only the
 * checkbox state is persisted, under the user preferences node PREFERENCES_NODE; it is restored in
 * the constructor and saved whenever the dialog is disposed. The table selection is instead seeded
 * from the current project's libraries for the active assay. The start button passes the caller's
 * listener a RUN_TARGETED_TRU_QUANT_SEARCH event, and the caller then reads getCompoundLibraries,
 * getLabelType and getResultSource. The checkbox decides both whether the table is enabled and
 * whether its selection is returned.
 */
package com.solleren.clusterfinder.gui.cf.binner.dialogs;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.C13LabelType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.assaymethod.LibrariesTable;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SemiTargetedTQSearchDialog extends JDialog implements PreferencesHandler, ActionListener{
	private static final long serialVersionUID = -8956339504001061305L;

	private Preferences preferences;
	public static final String PREFERENCES_NODE = "com.solleren.clusterfinder.gui.SemiTargetedTQSearchSetupDialog";
	/**
	 * Key of the boolean holding the checkbox state; reads default to false when it is absent.
	 */
	public static final String USE_LIBS = "USE_LIBS";

	private static final Icon searchIcon = SwingComponents.loadSizedIcon("targetSearch", 24);
	
	
	private JButton  startSearchButton;
	private JCheckBox useCompoundLibsCheckBox;
	private LibrariesTable librarySelectorTable;
	
	
	
	public SemiTargetedTQSearchDialog(ActionListener startSearchActionListener) {
		setTitle("Semi-Targeted TruQuant search setup");
		setIconImage(((ImageIcon) searchIcon).getImage());
		setPreferredSize(new Dimension(640, 480));
		setSize(new Dimension(640, 480));
		setModalityType(ModalityType.APPLICATION_MODAL);
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Column 0 takes all extra width and row 1, which holds the table, takes all extra height,
		// so resizing the dialog grows the table.
		gbl_panel.columnWidths = new int[]{0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0};
		gbl_panel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		useCompoundLibsCheckBox = new JCheckBox("Augment targeted search using selected compound libraries (double-click to select/deselect)");
		useCompoundLibsCheckBox.setActionCommand(ClusterFinderCommand.USE_COMPOUND_LIBRARIES_FOR_TARGETD_SEARCH.getName());
		// Routed to this dialog's actionPerformed, which enables or disables the table to match
		// the checkbox.
		useCompoundLibsCheckBox.addActionListener(this);
		GridBagConstraints gbc_chckbxNewCheckBox = new GridBagConstraints();
		gbc_chckbxNewCheckBox.anchor = GridBagConstraints.WEST;
		gbc_chckbxNewCheckBox.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxNewCheckBox.gridx = 0;
		gbc_chckbxNewCheckBox.gridy = 0;
		panel.add(useCompoundLibsCheckBox, gbc_chckbxNewCheckBox);	
		
		JPanel libraryPanel = new JPanel();
		GridBagConstraints gbc_libraryPanel = new GridBagConstraints();
		// Spans both columns and fills its cell, so the table panel uses the full width below the
		// checkbox.
		gbc_libraryPanel.gridwidth = 2;
		gbc_libraryPanel.fill = GridBagConstraints.BOTH;
		gbc_libraryPanel.gridx = 0;
		gbc_libraryPanel.gridy = 1;
		panel.add(libraryPanel, gbc_libraryPanel);
		libraryPanel.setLayout(new BorderLayout(0, 0));
		
		librarySelectorTable = new LibrariesTable();
		librarySelectorTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// A double-click toggles a library only while the checkbox is ticked; single
				// clicks, and any click with the checkbox cleared, change nothing here.
				if (event.getClickCount() == 2 && useCompoundLibsCheckBox.isSelected())
					librarySelectorTable.toggleSelectedLibrary();
			}
		});
		
		// Loads libraries only when a project with an active assay exists; otherwise no load call
		// is made.
		if (ClusterFinderCore.getCurrentProject() != null && ClusterFinderCore.getCurrentProject().getActiveAssay() != null)
			librarySelectorTable.loadLibrariesByPolarity(ClusterFinderCore.getCurrentProject().getActiveAssay().getPolarity());
		
		final JScrollPane scrollPane = new JScrollPane(librarySelectorTable);
		libraryPanel.add(scrollPane);

		
		JPanel buttonPane = new JPanel();
		FlowLayout wlflowLayout = (FlowLayout) buttonPane.getLayout();
		wlflowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		ButtonGroup buttonGroup = new ButtonGroup();		
		
		JButton cancelButton = new JButton("Cancel");
		buttonPane.add(cancelButton);
		final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        final ActionListener escapeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        };	
		cancelButton.addActionListener(escapeListener);
		
		// The label and the action command are the same command name, which lets the listener
		// identify the button by its command.
		startSearchButton = new JButton(ClusterFinderCommand.RUN_TARGETED_TRU_QUANT_SEARCH.getName());
		startSearchButton.setActionCommand(ClusterFinderCommand.RUN_TARGETED_TRU_QUANT_SEARCH.getName());
		startSearchButton.addActionListener(startSearchActionListener);
		buttonPane.add(startSearchButton);			
		
		JRootPane rootPane = SwingUtilities.getRootPane(startSearchButton);
		rootPane.registerKeyboardAction(escapeListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);			
		rootPane.setDefaultButton(startSearchButton);
		
		// Order matters: this restores the checkbox first, and because setSelected fires no
		// ActionEvent, the table's enabled state has to be synced by hand on the next line.
		loadPreferences();
		librarySelectorTable.setEnabled(useCompoundLibsCheckBox.isSelected());

		pack();
	}
	
	/**
	 * Cancel, Escape and the window close button (through DISPOSE_ON_CLOSE) all end here, so the
	 * checkbox state is saved however the dialog closes.
	 */
	@Override
	public void dispose(){
		savePreferences();
		super.dispose();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the checkbox's command is handled; other commands are ignored.
		if(e.getActionCommand().equals(ClusterFinderCommand.USE_COMPOUND_LIBRARIES_FOR_TARGETD_SEARCH.getName()))
			updateLibrarySelectorState();
	}
	
	private void updateLibrarySelectorState(){
		librarySelectorTable.setEnabled(useCompoundLibsCheckBox.isSelected());
	}	

	
	/**
	 * Always reports UNTARGETED_SEARCH_RESULTS, whatever the user chose.
	 */
	public SearchResultSource getResultSource(){
		return SearchResultSource.UNTARGETED_SEARCH_RESULTS;
	}
	
	
	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		loadPreferences();
	}

	@Override
	public void loadPreferences() {
		preferences = Preferences.userRoot().node(PREFERENCES_NODE);
		
		useCompoundLibsCheckBox.setSelected(preferences.getBoolean(USE_LIBS, false));
		
		// Without a project or an active assay, or when the assay has no libraries, the table
		// selection is left unchanged and only the checkbox is restored.
		ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
		if (project == null) return;
		AssayMethod assay = project.getActiveAssay();
		if (assay == null) return;
		Collection<CompoundLibrary> selectedLibs = project.getCompoundLibrariesForMethod(assay);
		if (!selectedLibs.isEmpty()) librarySelectorTable.setSelectedLibraries(selectedLibs);
	}

	@Override
	public void savePreferences() {
		// Only the checkbox is written; this dialog stores the table selection nowhere.
		preferences = Preferences.userRoot().node(PREFERENCES_NODE);

		preferences.putBoolean(USE_LIBS, useCompoundLibsCheckBox.isSelected());
	}
	
	
	/**
	 * With the checkbox cleared, each call returns a new empty list, so callers get no libraries
	 * even if rows are selected.
	 */
	public Collection<CompoundLibrary> getCompoundLibraries(){
		if(useCompoundLibsCheckBox.isSelected())
			return librarySelectorTable.getSelectedLibraries();
		
		return new ArrayList<CompoundLibrary>();
	}
	
	/**
	 * Always NATURAL; the dialog offers no choice of label type.
	 */
	public C13LabelType getLabelType(){
		return C13LabelType.NATURAL;
	}
	
    
}
